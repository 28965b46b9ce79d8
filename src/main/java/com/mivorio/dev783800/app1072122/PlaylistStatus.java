/*
 * Lists the states a playlist manager passes through while loading, expanding and saving its
 * playlist, each phase with its own outcome states.
 */
package com.mivorio.dev783800.app1072122;

/**
 * Where a PlaylistManager stands with its playlist. The managers persist it by name, so the names
 * must stay as they are.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    /** Loaded, and younger than the maximum age. */
    FRESH,
    /** The stored copy is older than the maximum age, so it was not loaded. */
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
