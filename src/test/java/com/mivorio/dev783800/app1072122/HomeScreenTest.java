/*
 * Checks the home screen and app-wide setup under Robolectric: the store entry launching a market
 * link or falling back to a web link, the mapping of market paths, the Glide configuration, and
 * the span count kept by the column grid layout manager. startHome builds and sets up the home
 * activity, and entry lays out its list at a fixed 1080 by 1920 size so that rows exist to be
 * searched by title. Each test stands alone and reads its results from Robolectric shadows or by
 * reflection.
 */
package com.mivorio.dev783800.app1072122;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    static Activity000 startHome() {
        return Robolectric.buildActivity(Activity000.class).setup().get();
    }

    /**
     * A RecyclerView creates no rows until it is measured and laid out, so the list is sized here
     * before its children are searched; only rows that fit in 1080 by 1920 can be found.
     */
    static View entry(Activity000 home, String title) {
        RecyclerView list = (RecyclerView) home.findViewById(R.id.list);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each row is cast to TextView and matched on its whole text; a child of another type
            // fails with a cast error rather than being skipped.
            android.widget.TextView row = (android.widget.TextView) list.getChildAt(i);
            if (row.getText().toString().equals(title)) {
                return row;
            }
        }
        throw new AssertionError("no entry " + title);
    }

    @Test
    public void storeEntryOpensTheMarketLink() {
        Activity000 home = startHome();
        entry(home, home.getString(R.string.Googleplay_1577596188_68585b1adc_activity_title)).performClick();
        // Under Robolectric the click only records the started intent, so the test reads it back
        // and checks that it views the app's market page.
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=com.mivorio.dev783800.app1072122", intent.getDataString());
    }

    @Test
    public void withNoMarketAppTheWebLinkOpens() {
        Application app = RuntimeEnvironment.getApplication();
        // checkActivities(true) makes starting an intent that nothing resolves fail, so only the
        // browser registered next can take the web link, as on a device with no market app.
        shadowOf(app).checkActivities(true);
        String web = "http://play.google.com/store/apps/details?id=com.mivorio.dev783800.app1072122";
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
        // runIntent is called with the application as the context, without any activity.
        new Googleplay_1577596188_68585b1adc().runIntent(app);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(web, intent.getDataString());
    }

    @Test
    public void amazonPathsMapOrGiveEmpty() {
        // A details path keeps its package id in another query form, and any other path maps to
        // the empty string.
        assertEquals("android?p=x.y", MarketLauncher.toAmazonPath("details?id=x.y"));
        assertEquals("", MarketLauncher.toAmazonPath("developer?id=Someone"));
    }

    @Test
    public void glideAppliesTheConfiguration() throws Exception {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // The decode format is a private Glide field, so it is read by reflection to confirm that
        // the app's configuration was applied.
        Field format = Glide.class.getDeclaredField("decodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(glide));
    }

    @Test
    public void gridKeepsTheSameCountForTheSameWidthOnReattach() {
        Activity000 home = startHome();
        FrameLayout root = new FrameLayout(home);
        home.setContentView(root);
        RecyclerView view = new RecyclerView(home);
        // Two is only the starting span count; after layout at 1080 pixels wide the manager
        // reports four, so the count follows the width.
        GridLayoutManager manager = new ColumnGridLayoutManager(home, 2);
        view.setLayoutManager(manager);
        root.addView(view, new FrameLayout.LayoutParams(1080, 500));
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 500);
        // Detaching and reattaching at the same width, twice, must leave the span count as it was
        // after the first layout.
        root.removeView(view);
        root.addView(view, new FrameLayout.LayoutParams(1080, 500));
        int first = manager.getSpanCount();
        root.removeView(view);
        root.addView(view, new FrameLayout.LayoutParams(1080, 500));
        assertEquals(4, first);
        assertEquals(first, manager.getSpanCount());
    }
}
