/*
 * Each request runs on the worker thread: the index it names is taken from AudioCacheService's
 * registry or read from its file, the uri's item is marked downloaded, and AudioCacheSaver.write
 * stores the index. The answer repeats the request's uri, path and autoplay extras.
 */
package com.mivorio.dev783800.app1072122;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks a finished download in a cache index that is not the current one (action
 * SET_DOWNLOADED, with EXTRA_AUDIO_CACHE_FILENAME, KEY = the uri and PATH = the file) and saves
 * that index. It answers with SAVED, CANCELLED or ERROR carrying KEY, PATH and the autoplay
 * extras of the request. It is started with startForegroundService, so it goes to the
 * foreground as soon as it is started.
 */
public class AudioCacheUpdater extends IntentService {

    public static final String BROADCAST_SAVED = "com.mivorio.dev783800.app1072122.AudioCacheUpdater.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev783800.app1072122.AudioCacheUpdater.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev783800.app1072122.AudioCacheUpdater.broadcast.ERROR";
    public static final String EXTRA_KEY = "com.mivorio.dev783800.app1072122.extra.KEY";
    public static final String EXTRA_PATH = "com.mivorio.dev783800.app1072122.extra.PATH";

    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Same notification content as the saver, under this service's own id.
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        String action = BROADCAST_ERROR;
        // Checked once, before any reading or writing.
        if (cancelled) {
            action = BROADCAST_CANCELLED;
        } else {
            try {
                // The index may still be registered in memory; else it is read from its file.
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                // A FileNotFoundException starts a fresh map with the default capacity, so the
                // first download for a never-saved index is still recorded; other read errors end
                // in ERROR.
                if (map == null) {
                    try {
                        map = AudioCacheLoader.read(this, filename);
                    } catch (FileNotFoundException e) {
                        map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                    }
                }
                // Only the file's name is kept; the map rebuilds full paths from its cache
                // directory, so the file must lie in that directory for getFilePath to find it.
                map.setItemFilename(key, new File(path).getName());
                map.setItemFlag(key, true);
                // On a registered map this also tells its statusListener; a map just read has
                // none.
                map.setItemState(key, CacheItem.CacheState.DOWNLOADED);
                // The map is saved even when it is the registered one, whose in-memory items were
                // already changed above.
                AudioCacheSaver.write(this, filename, map);
                action = BROADCAST_SAVED;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_KEY, key);
        result.putExtra(EXTRA_PATH, path);
        result.putExtra(AudioCacheService.EXTRA_AUTOPLAY, intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
        Parcelable autoplayIntent = intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
        // The autoplay intent is copied only when the request carries one; the flag is always
        // sent, false by default.
        if (autoplayIntent != null)
            result.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoplayIntent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
