/*
 * Runs each request on the IntentService worker thread: read parses the file, onHandleIntent
 * registers the map unless the service is being destroyed, and a local broadcast reports the
 * outcome. AudioCacheUpdater also calls read directly for an index that is not in memory.
 */
package com.mivorio.dev783800.app1072122;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads a cache index file from the app's private files, registers its map with
 * AudioCacheService under the file's name and answers with LOADED, FILE_NOT_FOUND, CANCELLED or
 * ERROR. Each answer carries the file name and echoes EXTRA_MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public static final String BROADCAST_LOADED = "com.mivorio.dev783800.app1072122.AudioCacheLoader.broadcast.LOADED";
    public static final String BROADCAST_FILE_NOT_FOUND = "com.mivorio.dev783800.app1072122.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev783800.app1072122.AudioCacheLoader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev783800.app1072122.AudioCacheLoader.broadcast.ERROR";

    /** Written first in each index file. */
    static final int FORMAT_VERSION = 1;

    /**
     * Set by onDestroy on the main thread and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String action;
        try {
            AudioCacheMap map = read(this, filename);
            // Checked only after the read, so a map read while the service was being destroyed is
            // dropped rather than registered.
            if (cancelled) {
                action = BROADCAST_CANCELLED;
            } else {
                AudioCacheService.registerCacheMap(filename, map);
                action = BROADCAST_LOADED;
            }
        } catch (FileNotFoundException e) {
            action = BROADCAST_FILE_NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            action = BROADCAST_ERROR;
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        result.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE,
                intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /** Reads the private file that AudioCacheSaver.write wrote. */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        // Layout, in the order AudioCacheSaver.write uses: version int, item count int, then per
        // item the uri, file name, cached flag, size and state name; changing one side needs the
        // same change on the other.
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            if (in.readInt() != FORMAT_VERSION)
                throw new IOException("Unknown cache index format: " + filename);
            // The map gets the default capacity and no listener; if the file holds more items than
            // that, each extra put evicts the earliest item read and deletes its downloaded file.
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            for (int count = in.readInt(); count > 0; count--) {
                String uri = in.readUTF();
                CacheItem item = new CacheItem();
                item.fileName = in.readUTF();
                item.cached = in.readBoolean();
                item.size = in.readInt();
                // States are stored by constant name, so renaming a CacheState constant makes
                // existing index files unreadable.
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                map.putItem(uri, item);
            }
            return map;
        } finally {
            in.close();
        }
    }
}
