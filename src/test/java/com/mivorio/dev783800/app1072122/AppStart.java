/*
 * Starts a content host and makes every Robolectric media player report a three-second duration.
 * It then builds the home activity, forces its list through one layout pass, prints the title and
 * each row's text, and stops the host.
 */
package com.mivorio.dev783800.app1072122;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The README's start command: starts the launcher activity under Robolectric and prints what the
 * home screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        // The host's part: the sample content's remote entries are served, and every data source
        // "plays" for three seconds.
        ContentHost host = ContentHost.start();
        // Every data source, whatever it names, gets a 3000 ms duration and a preparation delay of
        // 0.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        Activity000 home = Robolectric.buildActivity(Activity000.class).setup().get();
        RecyclerView list = (RecyclerView) home.findViewById(R.id.list);
        // RecyclerView creates its row views only while being laid out, so it is measured and laid
        // out at an exact 1080 by 1920 pixel size before its children are read.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        System.out.println(home.getTitle());
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each row is cast to TextView, so a row of any other view type would throw here.
            System.out.println("  " + ((TextView) list.getChildAt(i)).getText());
        }
        host.stop();
    }
}
