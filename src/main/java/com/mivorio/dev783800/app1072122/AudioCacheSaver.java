/*
 * Writes one index per request on the worker thread: onStartCommand first puts the service in the
 * foreground, onHandleIntent looks up the registered map and calls write, and a local broadcast
 * reports the result. write is also used by AudioCacheUpdater, and buildNotification is shared
 * with it.
 */
package com.mivorio.dev783800.app1072122;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Saves the map AudioCacheService registered under a file name into that private file and
 * answers with SAVED, CANCELLED or ERROR, carrying the file name. It is started with
 * startForegroundService, so it goes to the foreground as soon as it is started.
 */
public class AudioCacheSaver extends IntentService {

    public static final String BROADCAST_SAVED = "com.mivorio.dev783800.app1072122.AudioCacheSaver.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev783800.app1072122.AudioCacheSaver.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev783800.app1072122.AudioCacheSaver.broadcast.ERROR";

    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs for every start, before super queues the intent, so the foreground call comes right
        // after each startForegroundService.
        startForeground(R.id.audio_cache_saver_notification, buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // ERROR stays the answer when no map is registered under the name or the write throws.
        String action = BROADCAST_ERROR;
        // Checked once before writing; a write already under way runs to its end.
        if (cancelled) {
            action = BROADCAST_CANCELLED;
        } else if (map != null) {
            try {
                write(this, filename, map);
                action = BROADCAST_SAVED;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /** The notification the saver and the updater show while they work. */
    static Notification buildNotification(Context context) {
        return new NotificationCompat.Builder(context, AudioCacheService.AUDIO_CACHE_CHANNEL_ID)
                .setContentTitle(context.getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOngoing(true)
                .build();
    }

    /**
     * Writes the map into the private file: first into filename.tmp, which then replaces the
     * file, so a failed save leaves the last good one.
     */
    static void write(Context context, String filename, AudioCacheMap map) throws IOException {
        // Works from the snapshot list, taken under the map's lock, so that lock is not held
        // during the file writes.
        List<Map.Entry<String, CacheItem>> items = map.snapshot();
        String tempName = filename + ".tmp";
        // MODE_PRIVATE without append starts the temporary file empty, so a temp left by a failed
        // save is overwritten.
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(tempName, MODE_PRIVATE)));
        try {
            // Field order must match AudioCacheLoader.read; items go out oldest-used first, so a
            // later read rebuilds the same use order.
            out.writeInt(AudioCacheLoader.FORMAT_VERSION);
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items) {
                CacheItem item = entry.getValue();
                // writeUTF throws UTFDataFormatException, an IOException, for a string over 65535
                // encoded bytes, so one very long uri fails the whole save.
                out.writeUTF(entry.getKey());
                out.writeUTF(item.fileName);
                out.writeBoolean(item.cached);
                out.writeInt(item.size);
                out.writeUTF(item.state.name());
            }
        } finally {
            // Closing flushes the buffer, which has to happen before the rename.
            out.close();
        }
        // When the rename fails, the earlier index file remains.
        if (!context.getFileStreamPath(tempName).renameTo(context.getFileStreamPath(filename)))
            throw new IOException("Unable to write " + filename);
    }
}
