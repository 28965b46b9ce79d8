/*
 * Reads the chosen player type from the default shared preferences and falls back to STREAM when
 * nothing is stored.
 */
package com.mivorio.dev783800.app1072122;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's audio settings.
 */
public class PodcastPreferences {

    static final String PLAYER_TYPE = "player_type";

    /** The chosen player type; STREAM unless another is set. */
    public static PlayerType getPlayerType(Context context) {
        // valueOf throws IllegalArgumentException when the stored string names no PlayerType
        // constant, so only constant names may be stored under PLAYER_TYPE.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
