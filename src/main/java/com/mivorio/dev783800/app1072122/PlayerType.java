package com.mivorio.dev783800.app1072122;

/**
 * How audio is played. Its ordinal is what the intents pass as PLAYER_TYPE.
 */
public enum PlayerType {
    /** Played by AudioService, streamed or from the cache. */
    STREAM
}
