/*
 * Gives each screen a fixed start-up sequence: onCreate lays out the content through the subclass
 * hook and then installs the toolbar, and onPostCreate reports the toolbar colour and schedules
 * the ad load for after start-up. Subclasses opt in by overriding the boolean hooks, which all
 * default to off. The Up button returns to Activity000 and clears the screens above it.
 */
package com.mivorio.dev783800.app1072122;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Arrays;

/**
 * The base of every screen: sets the content through the no-argument {@link #setContentView()}
 * hook, installs the toolbar as the action bar and offers Up to the home screen.
 */
public class MivorioActivity extends AppCompatActivity {

    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before findViewById, because the toolbar is looked up in the layout that this
        // hook inflates.
        setContentView();
        if (isToolbarEnabled()) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            // A layout without R.id.toolbar leaves toolbar null, and the swatch then reports no
            // colour.
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
    }

    /**
     * Runs after the subclass's onCreate, so the views it inflated are there for the swatch.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Stays -1 unless the toolbar's background is a plain ColorDrawable; the icon colour is
        // always reported as -1.
        int backgroundColor = -1;
        if (toolbar != null) {
            Drawable background = toolbar.getBackground();
            if (background instanceof ColorDrawable) {
                backgroundColor = ((ColorDrawable) background).getColor();
            }
        }
        onToolbarSwatchReady(backgroundColor, -1);
        // Posting to the Handler delays the ad load until the current start-up message has
        // finished; the isFinishing check skips it for a screen that is already closing.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    /** Sets the layout; called from onCreate. */
    protected void setContentView() {
    }

    protected boolean isToolbarEnabled() {
        return false;
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /** Called once the toolbar colours are known; -1 means none. */
    protected void onToolbarSwatchReady(int backgroundColor, int iconColor) {
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected String getActivityTypeForAnalytics() {
        return "";
    }

    protected String getActivityTitleForAnalytics() {
        return "";
    }

    public void onDelayedAdLoad() {
    }

    /** The class names of the home screen's entries, each of which has the home as its parent. */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean isDetail) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up only navigates when the screen says it has a parent; otherwise the default handling
        // applies.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            // CLEAR_TOP reuses a home screen already on the back stack and removes the screens
            // above it; finish also closes this one.
            startActivity(new Intent(this, Activity000.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Decides whether a screen has the home screen as its parent.
     */
    public static class ParentChecker {
        public boolean isReachable(Activity activity, String style) {
            // Looks up the screen's simple class name in that screen's own list, so an activity
            // that is not a MivorioActivity is never reachable.
            return activity instanceof MivorioActivity && Arrays.asList(((MivorioActivity) activity)
                    .getParentClassNamesArray()).contains(activity.getClass().getSimpleName());
        }
    }
}
