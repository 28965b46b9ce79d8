/*
 * A given container is hidden and a null one skipped; onActivityRestart does nothing.
 */
package com.mivorio.dev783800.app1072122;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt: it shows no ad. The content-ad container is
 * hidden, so the screen lays out as if no ad were there.
 */
public class AdHelper {

    public static void loadContentAd(Activity activity, LinearLayout container) {
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }

    public static void onActivityRestart() {
    }
}
