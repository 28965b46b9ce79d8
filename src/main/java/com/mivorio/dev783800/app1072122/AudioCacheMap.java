/*
 * Keeps one index in an access-ordered LinkedHashMap: every get or put moves the uri to the newest
 * end, and removeEldestEntry trims the oldest once size passes capacity, deleting its file through
 * evicted. The setters create a missing item through obtain and, for state changes, tell
 * statusListener after the lock is released. snapshot and merge move items between maps, and
 * generateFilename names each download from its uri.
 */
package com.mivorio.dev783800.app1072122;

import android.net.Uri;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache items of one cache index, keyed by uri, with their files in the cache directory.
 * It holds at most capacity items: the least recently used one is dropped first, and its
 * downloaded file deleted. Every method is synchronized, as the loader, saver and updater work
 * on their own threads.
 */
public class AudioCacheMap {

    /** The shared "no map" placeholder. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Told of each file the map deletes itself.
     */
    public interface MapListener {
        void onFileDeleted(String fromUri, String toPath, boolean success);
    }

    /**
     * Static, so setCacheDir changes the directory of every map at once, including maps already
     * built.
     */
    private static String cacheDir = "";

    public CacheItemHolder.StatusListener statusListener;
    public MapListener mapListener;

    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int capacity, MapListener listener) {
        this.capacity = capacity;
        this.mapListener = listener;
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Called after each put that adds a new key, so at most one item goes per put:
                // with capacity 2, putting a, b, c evicts a. A capacity of 0, as in EMPTY, evicts
                // each new item at once, so EMPTY stays empty.
                if (size() <= AudioCacheMap.this.capacity)
                    return false;
                evicted(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    /** Sets the directory of every map's files. */
    static void setCacheDir(String path) {
        cacheDir = path;
    }

    public String getCacheDir() {
        return cacheDir;
    }

    /**
     * Runs inside put, so under the map's lock, and the listener is called while that lock is
     * held.
     */
    private void evicted(String uri, CacheItem item) {
        if (item.cached && item.fileName.length() > 0) {
            String path = getCacheDir() + "/" + item.fileName;
            boolean success = new File(path).delete();
            MapListener listener = mapListener;
            if (listener != null)
                listener.onFileDeleted(uri, path, success);
        }
    }

    /**
     * The get already counts as a use; a new item is put with CacheItem's defaults and may evict
     * another.
     */
    private CacheItem obtain(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    /**
     * Callers release the lock before calling this, so the listener runs without holding the map's
     * monitor.
     */
    private void changed(String uri, CacheItem.CacheState state) {
        CacheItemHolder.StatusListener listener = statusListener;
        if (listener != null)
            listener.onStatusChanged(uri, state);
    }

    /** Folds the other map's items into this one; on a clash the other map's item wins. */
    public void merge(AudioCacheMap other) {
        // The other map's lock is held only while it copies, and this map's lock only per put, so
        // the two are never held together. Items arrive oldest-used first, so they keep their
        // relative order here and may evict this map's least used items.
        for (Map.Entry<String, CacheItem> entry : other.snapshot())
            putItem(entry.getKey(), entry.getValue());
    }

    /**
     * Iterating entrySet is not a use, so the list stays in order from least to most recently
     * used; each value goes through CacheItem.copy.
     */
    synchronized List<Map.Entry<String, CacheItem>> snapshot() {
        List<Map.Entry<String, CacheItem>> list = new ArrayList<>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet())
            list.add(new AbstractMap.SimpleEntry<>(entry.getKey(), entry.getValue().copy()));
        return list;
    }

    synchronized void putItem(String uri, CacheItem item) {
        items.put(uri, item);
    }

    /** Creates the item if the uri has none. */
    public void setItemState(String uri, CacheItem.CacheState state) {
        synchronized (this) {
            obtain(uri).state = state;
        }
        changed(uri, state);
    }

    public synchronized void setItemFlag(String uri, boolean cached) {
        obtain(uri).cached = cached;
    }

    public synchronized void setItemSize(String uri, int size) {
        obtain(uri).size = size;
    }

    public void setItemSizeState(String uri, int size, CacheItem.CacheState state) {
        synchronized (this) {
            CacheItem item = obtain(uri);
            item.size = size;
            item.state = state;
        }
        changed(uri, state);
    }

    /** A file name for the uri: the same every time, with the extension of the uri's path. */
    public String generateFilename(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        String extension = "";
        if (name != null && name.matches(".+\\.[A-Za-z0-9]{1,5}"))
            extension = name.substring(name.lastIndexOf('.'));
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(uri.getBytes(Charset.forName("UTF-8")));
            // BigInteger drops leading zeros of the MD5 digest, so %032x pads the result back to
            // 32 hex digits.
            return String.format("%032x", new BigInteger(1, digest)) + extension;
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public synchronized void setItemFilename(String uri, String filename) {
        obtain(uri).fileName = filename;
    }

    /**
     * Gives a path as soon as a file name is set, whether or not the download has finished.
     */
    public synchronized String getFilePath(String uri) {
        CacheItem item = items.get(uri);
        if (item == null || item.fileName.length() == 0)
            return "";
        return getCacheDir() + "/" + item.fileName;
    }

    /** The item's path if its file has been downloaded, else "". */
    public synchronized String getLocalPath(String uri) {
        CacheItem item = items.get(uri);
        if (item == null || !item.cached)
            return "";
        return getFilePath(uri);
    }

    public synchronized boolean hasFile(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.fileName.length() > 0;
    }

    /** Whether the map has an item for the uri, downloaded or not. */
    public synchronized boolean isCached(String uri) {
        // containsKey does not count as a use, unlike the get in the other lookups.
        return items.containsKey(uri);
    }

    /** NONE for an unknown uri. */
    public synchronized CacheItem.CacheState getItemState(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    /** The item itself, or an empty one for an unknown uri. */
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }
}
