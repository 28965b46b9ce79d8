/*
 * Resolves the app name in two steps, a string resource id and then its text, so callers can keep
 * the id and look up the text later.
 */
package com.mivorio.dev783800.app1072122;

import android.content.Context;

/**
 * The app's name for texts shown or shared by the screens.
 */
public class Texting {

    /** The string resource id of the app's default name. */
    public static int getDefaultNameId(Context context) {
        // The context is not used, and the id is always R.string.app_name.
        return R.string.app_name;
    }

    /** The name behind a name id from getDefaultNameId. */
    public static String getName(Context context, int nameId) {
        return context.getString(nameId);
    }
}
