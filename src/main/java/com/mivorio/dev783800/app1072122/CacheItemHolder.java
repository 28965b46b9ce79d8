/*
 * Callers address items only by uri: the setters change one field or two together, the queries
 * read them back, and downloadFile fetches the file into the cache directory.
 */
package com.mivorio.dev783800.app1072122;

/**
 * Holds the cache items of the tracks, keyed by their uri, and downloads them into the cache.
 */
public interface CacheItemHolder {

    /**
     * Told of each state an item is set to.
     */
    interface StatusListener {
        /**
         * Called with the item's uri and each new state it is set to.
         */
        void onStatusChanged(String uri, CacheItem.CacheState state);
    }

    /** Sets the item's size, which the screens use as its saved playback position. */
    void setItemSize(String fromUri, int size);

    /**
     * Sets size and state in one call, as the audio service does when it saves a position with
     * PAUSED or STOPPED.
     */
    void setItemSizeState(String fromUri, int size, CacheItem.CacheState cacheState);

    /**
     * Sets only the state, leaving the size as it was.
     */
    void setItemState(String fromUri, CacheItem.CacheState cacheState);

    /** Sets whether the item's file has been downloaded into the cache. */
    void setItemFlag(String fromUri, boolean cached);

    /** Starts a download; true if it was started, is already pending or is already in the cache. */
    boolean downloadFile(String fromUri);

    /** The item, or an empty one for an unknown uri; never null. */
    CacheItem getItem(String fromUri);

    /** Whether there is an item for the uri, downloaded or not. */
    boolean isCached(String fromUri);

    /** Whether the item has a file name in the cache directory. */
    boolean hasFile(String fromUri);

    /** The path of the item's file in the cache directory, or "" if it has none. */
    String getFilePath(String fromUri);

    /** The path of the item's file if it has been downloaded, else "". */
    String getLocalPath(String fromUri);

    /** The cache directory's path. */
    String getCacheDirPath();
}
