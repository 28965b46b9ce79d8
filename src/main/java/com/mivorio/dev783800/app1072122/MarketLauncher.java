/*
 * Static settings pick the store in market and, for the alternate store, a base link. toAmazonPath
 * and getAlternateMarketLink turn a Play-style sublink into the other stores' forms, and
 * openMarketLink starts a view intent for the app link, falling back to the web link.
 */
package com.mivorio.dev783800.app1072122;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens store links for the store this build is for.
 */
public class MarketLauncher {

    /**
     * Values for market; only isAmazonMarket and isAlternateMarket compare against them, by
     * equals.
     */
    public static final String GOOGLE_PLAY = "google";
    public static final String AMAZON = "amazon";
    public static final String ALTERNATE = "alternate";

    /** The store this build is for. */
    public static String market = GOOGLE_PLAY;

    /** For the alternate store: the link its sublinks are appended to, or null for none. */
    public static String alternateMarketLink = null;

    public static boolean isAmazonMarket() {
        return AMAZON.equals(market);
    }

    public static boolean isAlternateMarket() {
        return ALTERNATE.equals(market);
    }

    /**
     * Maps a Play sublink to Amazon's path: details?id=X gives android?p=X and search?q=X gives
     * android?s=X. Anything else gives "".
     */
    public static String toAmazonPath(String sublink) {
        // For example, "details?id=x.y" gives "android?p=x.y" and "search?q=jazz" gives
        // "android?s=jazz"; the rest of the sublink, including any further parameters, is copied
        // as it is.
        if (sublink.startsWith("details?id=")) {
            return "android?p=" + sublink.substring("details?id=".length());
        }
        if (sublink.startsWith("search?q=")) {
            return "android?s=" + sublink.substring("search?q=".length());
        }
        return "";
    }

    public static String getAlternateMarketLink(Context context, String sublink) {
        // Null while no base link is set; otherwise the sublink is appended unchanged.
        return alternateMarketLink == null ? null : alternateMarketLink + sublink;
    }

    /** Views appUri, or webUri when no app handles appUri. */
    public static void openMarketLink(Context context, String appUri, String webUri) {
        try {
            context.startActivity(viewIntent(context, appUri));
        } catch (ActivityNotFoundException e) {
            // If no app handles webUri either, this call's ActivityNotFoundException reaches the
            // caller.
            context.startActivity(viewIntent(context, webUri));
        }
    }

    private static Intent viewIntent(Context context, String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        if (!(context instanceof Activity)) {
            // Starting an activity from a context that is not an Activity needs
            // FLAG_ACTIVITY_NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }
}
