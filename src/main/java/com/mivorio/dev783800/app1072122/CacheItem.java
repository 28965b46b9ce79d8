/*
 * A plain mutable record with no logic beyond copy(), which gives an independent item with the
 * same four fields.
 */
package com.mivorio.dev783800.app1072122;

/**
 * What the cache knows of one track: its file in the cache directory, whether that file has been
 * downloaded, its size (the screens keep the saved playback position there) and its state.
 */
public class CacheItem {

    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /** Bare file name inside the cache directory; "" if none was given yet. */
    public String fileName = "";
    /** Whether the file has been downloaded. */
    public boolean cached;
    /**
     * Besides a byte size, the audio service stores a playback position in ms here.
     */
    public int size;
    public CacheState state = CacheState.NONE;

    /** An item that is not in any cache. */
    public static CacheItem empty() {
        // A new instance on each call, so changing it affects no other item.
        return new CacheItem();
    }

    /**
     * All four fields are strings, primitives or enum constants, so the copy shares nothing
     * mutable with the original.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.fileName = fileName;
        item.cached = cached;
        item.size = size;
        item.state = state;
        return item;
    }
}
