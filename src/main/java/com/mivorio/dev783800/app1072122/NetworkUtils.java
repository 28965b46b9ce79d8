/*
 * Answers network and storage questions through static methods, using an application context that
 * init must store before isAvailable or isAutoDownloadEnabled is called.
 */
package com.mivorio.dev783800.app1072122;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * The state of the device's network, for the callers that have no Context at hand.
 */
public class NetworkUtils {

    private static Context appContext;

    /** Keeps the application context the other members read. */
    static void init(Context context) {
        // The application context is kept, not the context passed in, so a screen handed to init
        // is not held alive.
        appContext = context.getApplicationContext();
    }

    /** Whether a network is there to download over. */
    public static boolean isAvailable() {
        ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // With no active network the info is null, which counts as unavailable.
        return info != null && info.isAvailable();
    }

    /** Whether downloads can be kept: the external storage the cache lives on is mounted. */
    public static boolean isDownloadAllowed() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Whether queued downloads may start by themselves now: a network is there. */
    public static boolean isAutoDownloadEnabled() {
        return isAvailable();
    }
}
