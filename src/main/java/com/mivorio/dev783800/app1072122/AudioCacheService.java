/*
 * Runs an Android service that keeps an in-memory map of audio cache entries keyed by source URI.
 * It starts downloads into the cache folder, deletes cached files, and loads or saves the map
 * under named files by starting helper services and reacting to their local broadcasts. The
 * current map and its name (cacheMap, currentFilename) are the state every path works on, and a
 * static registry shares maps by file name with the helper services. Item status changes stamp
 * lastChangeTime and save confirmations stamp lastSaveTime; comparing the two decides whether a
 * save is due. download() moves the service to the foreground and raises a counter, and the
 * downloader's broadcasts lower it again; at zero the map is saved if modified and the
 * notification is removed.
 */
package com.mivorio.dev783800.app1072122;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements CacheItemHolder by handing each call to the current cacheMap, and returns a neutral
 * default (false, empty string or an empty item) once cacheMap has been cleared in onDestroy.
 */
public class AudioCacheService extends Service implements CacheItemHolder {
	/**
	 * Also used as the name of the SharedPreferences file that stores the per-file "not found"
	 * flags.
	 */
	private static final String TAG = "AudioCacheService";

	/**
	 * Actions dispatched in onStartCommand; SET_ITEM is accepted there but triggers no work.
	 */
	public static final String ACTION_SAVE_CACHE = "com.mivorio.dev783800.app1072122.AudioCache.action.SAVE_CACHE";
	public static final String ACTION_LOAD_CACHE = "com.mivorio.dev783800.app1072122.AudioCache.action.LOAD_CACHE";
	public static final String ACTION_SET_CACHE_ITEM = "com.mivorio.dev783800.app1072122.AudioCache.action.SET_ITEM";
	public static final String ACTION_DOWNLOAD = "com.mivorio.dev783800.app1072122.AudioCache.action.DOWNLOAD";
	public static final String ACTION_DELETE = "com.mivorio.dev783800.app1072122.AudioCache.action.DELETE";

	/**
	 * Keys put on the intent sent to FileDownloader; the downloader receiver reads the same keys
	 * back from its broadcasts.
	 */
	public static final String EXTRA_FROM_URI = "com.mivorio.dev783800.app1072122.extra.FROM_URI";
	public static final String EXTRA_TO_PATH = "com.mivorio.dev783800.app1072122.extra.TO_PATH";
	public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev783800.app1072122.extra.ACCEPT_HEADER";
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev783800.app1072122.extra.UNACCEPTABLE_MIME_TYPES";
	public static final String EXTRA_OVERWRITE = "com.mivorio.dev783800.app1072122.extra.OVERWRITE";

	/**
	 * Actions of the local broadcasts this service sends; every one is built with CATEGORY_DEFAULT
	 * so that filters declaring that category match.
	 */
	public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev783800.app1072122.AudioCache.broadcast.DOWNLOADING";
	public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev783800.app1072122.AudioCache.broadcast.DOWNLOADED";
	public static final String BROADCAST_ALREADY_IN_CACHE = "com.mivorio.dev783800.app1072122.AudioCache.broadcast.ALREADY_IN_CACHE";
	public static final String BROADCAST_ERROR = "com.mivorio.dev783800.app1072122.AudioCache.broadcast.ERROR";

	/**
	 * Present only on error broadcasts that carry a text; broadcastError sends the action without
	 * it.
	 */
	public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev783800.app1072122.extra.ERROR_MESSAGE";

	public static final String BROADCAST_LOADED = "com.mivorio.dev783800.app1072122.AudioCache.broadcast.LOADED";
	public static final String BROADCAST_CANCELLED = "com.mivorio.dev783800.app1072122.AudioCache.broadcast.CANCELLED";
	public static final String BROADCAST_DELETED = "com.mivorio.dev783800.app1072122.AudioCache.broadcast.DELETED";
	public static final String BROADCAST_STATUS_CHANGE = "com.mivorio.dev783800.app1072122.AudioCache.broadcast.STATUS_CHANGE";

	public static final String BROADCAST_SAVED = "com.mivorio.dev783800.app1072122.AudioCache.broadcast.SAVED";

	public static final String EXTRA_FILENAME = "com.mivorio.dev783800.app1072122.extra.FILENAME";
	/**
	 * Marks a load whose result is folded into the current map, after which the loaded file is
	 * deleted; the loader receiver reads this flag from incoming broadcasts to choose that path.
	 */
	public static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev783800.app1072122.extra.MERGE_AND_DELETE";

	public static final String EXTRA_FILE = "com.mivorio.dev783800.app1072122.extra.FILE";
	public static final String EXTRA_STATUS = "com.mivorio.dev783800.app1072122.extra.STATUS";

	/**
	 * The autoplay flag and PendingIntent travel with the download request and are read back from
	 * the DOWNLOADED or updater SAVED broadcast, where the PendingIntent is sent.
	 */
	public static final String EXTRA_AUTOPLAY = "com.mivorio.dev783800.app1072122.extra.AUTOPLAY";
	public static final String EXTRA_AUTOPLAY_INTENT = "com.mivorio.dev783800.app1072122.extra.AUTOPLAY_INTENT";

    public static final String EXTRA_ONLY_IF_CHANGED = "com.mivorio.dev783800.app1072122.extra.ONLY_IF_CHANGED";
    /**
     * Tags a download with the map file name that was current when it started, so the receivers
     * can tell whether a result still belongs to the current map.
     */
    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev783800.app1072122.extra.AUDIO_CACHE_FILENAME";

	/**
	 * Outside listener that statusListener forwards to after its own broadcast, if it is set.
	 */
	private CacheItemHolder.StatusListener listener;

    /**
     * Name under which cacheMap is registered and saved; the empty string means no file has been
     * selected yet.
     */
    private String currentFilename = "";
    /**
     * Name of the save in flight; startSave refuses another save of the same name until the saver
     * receiver clears this back to "".
     */
    private String savingFilename;
    /**
     * A file to load once the running save ends; any saver outcome starts it and clears it, and
     * loadFile also clears it when it starts that same file.
     */
    private String queuedFilename = "";
    /**
     * Name of the load in flight; loadFile skips a request for the same name, and the loader
     * receiver resets it to "" on a handled outcome.
     */
    private String loadingFilename;
    /**
     * Raised once for each download started and lowered once for each finished, cancelled or
     * failed one; it is clamped at 0, and reaching 0 triggers a save and stopForeground.
     */
    private int activeDownloadCount;
    /**
     * Set on every item status change and after merges or loads; a value above lastSaveTime means
     * unsaved changes.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * URIs whose downloads this service is tracking; created lazily and set back to null whenever
     * the last entry is removed, so every reader checks for null.
     */
    private Set<String> pendingDownloads;

    /**
     * Created and registered in onCreate and unregistered in onDestroy, so broadcasts are handled
     * only while the service exists.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Assigned in onCreate; every broadcast helper and receiver registration depends on it, so
     * none of them may run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Value passed as the first constructor argument of every AudioCacheMap this service creates.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Each call raises the counter, even when the service is already in the foreground. Reusing
     * the same notification id means repeated calls update a single notification rather than
     * adding new ones.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloadCount++;
	    startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Turns deletions reported by a map into DELETED or ERROR broadcasts; it is attached to every
     * map that becomes current.
     */
    private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener() {
        @Override
        public final void onFileDeleted(String fromUri, String toPath, boolean success) {
            if (success)
                broadcastDeleted(fromUri, toPath);
            else
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
        }
    };

    /**
     * Built when the object is constructed, before onCreate runs; onCreate then attaches
     * statusListener, which this initializer does not.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), mapListener);

    /**
     * Static, so the registry outlives any one service instance; the loader, saver and merge paths
     * look maps up here by file name.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Every item state change marks the map as modified by updating lastChangeTime. It then sends
     * STATUS_CHANGE with the state's enum name and the URI, and finally forwards to the outside
     * listener.
     */
    private CacheItemHolder.StatusListener statusListener = new CacheItemHolder.StatusListener() {
        @Override
        public final void onStatusChanged(String uri, CacheItem.CacheState state) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction(BROADCAST_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_STATUS, state.name());
            intent.putExtra(EXTRA_FILE, uri);
            localBroadcastManager.sendBroadcast(intent);

            if (listener != null)
                listener.onStatusChanged(uri, state);
        }
    };

    /**
     * Ignores a null or empty name. A non-null map adds or replaces the entry, and a null map
     * removes it; the concurrent map is created on first use.
     */
    public static void registerCacheMap(String filename, AudioCacheMap map) {
		if (filename != null && filename.length() > 0) {
			if (cacheMaps == null)
				cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
			if (cacheMaps != null) {
				// Add or remove filename to/from map
				if (map != null)
					cacheMaps.put(filename, map);
				else
					cacheMaps.remove(filename);
			}
		}
	}

	/**
	 * Returns null for a null or empty name, before any registration, or when the name is unknown.
	 */
	public static AudioCacheMap getCacheMap(String filename) {
		if (filename != null && filename.length() > 0) {
            if (cacheMaps != null)
                return cacheMaps.get(filename);
        }
		return null;
	}

    /**
     * Starts AudioCacheLoader for the name unless that same name is already loading.
     * loadingFilename is set before the start so that a second call in the meantime is skipped. A
     * matching queued load is cleared, since this call fulfils it.
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, filename);
                loadingFilename = filename;
                startService(intent);
                if (filename.equals(queuedFilename))
                    queuedFilename = "";
            }
        }
    }

    /**
     * Reads the persisted flag "notfound_" + filename and defaults to false; a null or empty name
     * yields false.
     */
    private static boolean isNotFound(Context context, String filename) {
        boolean result = false;
        if (filename != null && filename.length() > 0) {
            SharedPreferences options = context.getSharedPreferences(TAG, MODE_PRIVATE);
            if (options != null)
                result = options.getBoolean("notfound_"+filename, false);
        }
        return result;
    }

    /**
     * Persists the flag with apply(), which writes to disk asynchronously but updates the
     * in-memory preferences at once, so isNotFound sees it right away.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences options = context.getSharedPreferences(TAG, MODE_PRIVATE);
            if (options != null) {
                SharedPreferences.Editor editor = options.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_"+filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * With no map registered under the name, it installs and registers a fresh empty map and
     * starts loading the file. When the loader reports LOADED, this runs again with merge true.
     * Whatever map is registered under the name at that point takes over, after merge is called on
     * it with the current map if the two are different objects. In both branches the listeners are
     * attached so status and delete events reach this service.
     */
    private void setCurrentFile(String filename, boolean mergeWithCurrent) {
        AudioCacheMap map = getCacheMap(filename);
        if (map == null) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), mapListener);
            cacheMap.statusListener = statusListener;
            registerCacheMap(filename, cacheMap);

            loadFile(filename);
        } else {
            map.mapListener = mapListener;
            map.statusListener = statusListener;
            if (mergeWithCurrent && cacheMap != null && map != cacheMap)
                map.merge(cacheMap);
            cacheMap = map;
        }
        currentFilename = filename;
    }

    /**
     * Requests a load whose result is merged into the current map, skipping names already flagged
     * as not found and the current file itself. Unlike loadFile it does not record
     * loadingFilename.
     */
    public void loadAndMerge(String filename) {
        if (filename.length() > 0 && !isNotFound(this, filename) && !filename.equals(currentFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, true);
            startService(intent);
        }
    }

    /**
     * Selecting the current name again does nothing. Otherwise the current map is saved under its
     * old name before switching, so its entries are not lost when cacheMap is replaced.
     */
    public void selectFile(String filename) {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFilename))
                    return;
                if (currentFilename != null && currentFilename.length() > 0)
                    saveCurrent();
            }
            setCurrentFile(filename, false);
        }
    }

    /**
     * Registers the map under the current name before saving, so the registry entry points at the
     * exact map being written.
     */
    private void saveCurrent() {
        registerCacheMap(currentFilename, cacheMap);
        saveFile(currentFilename);
    }

    private void saveFile(String filename) {
        startSave(filename, cacheMap);
    }

    /**
     * Strictly greater: a last change at 1000 and a save confirmed at 1500 give false, and a
     * further change at 1600 gives true.
     */
    private boolean isModified() {
        return (lastChangeTime > lastSaveTime);
    }

    private void saveIfModified() {
        if (isModified()) {
            startSave(currentFilename, cacheMap);
        }
    }

    /**
     * These setters forward to the current map, and any resulting state change reaches
     * statusListener through it. They do nothing when cacheMap is null.
     */
    @Override
    public final void setItemSize(String fromUri, int size) {
        if (cacheMap != null)
            cacheMap.setItemSize(fromUri, size);
    }

    @Override
    public final void setItemSizeState(String fromUri, int size, CacheItem.CacheState cacheState) {
        if (cacheMap != null)
            cacheMap.setItemSizeState(fromUri, size, cacheState);
    }

    @Override
    public final void setItemState(String fromUri, CacheItem.CacheState cacheState) {
        if (cacheMap != null)
            cacheMap.setItemState(fromUri, cacheState);
    }

    @Override
    public final void setItemFlag(String fromUri, boolean cached) {
        if (cacheMap != null)
            cacheMap.setItemFlag(fromUri, cached);
    }

    /**
     * Plain download with no overwrite, no autoplay and no PendingIntent.
     */
    @Override
    public final boolean downloadFile(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Returns true if the URI is already pending, if its cached file exists (the item is set READY
     * and ALREADY_IN_CACHE is broadcast), or if a download was started. It returns false with no
     * map, with a null or empty URI, or when the network is unavailable.
     */
    public final boolean download(final String fromUri, boolean forceOverwrite, boolean startAfterDownload, PendingIntent pendingIntentAfterDownload) {
        if (isPending(fromUri))
            return true;
        if (cacheMap != null && (fromUri != null) && fromUri.length() > 0) {
            // A map entry whose file is gone from disk falls through and is downloaded again.
            if (!forceOverwrite && cacheMap.hasFile(fromUri)) {
                final String toPath = cacheMap.getFilePath(fromUri);
                File saveFile = new File(toPath);
                if (saveFile.exists()) {
                    cacheMap.setItemState(fromUri, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(fromUri, toPath);
                    return true;
                }
            }

            if (NetworkUtils.isAvailable()) {
                // Setting QUEUED goes through statusListener, which also marks the map as
                // modified.
                cacheMap.setItemState(fromUri, CacheItem.CacheState.QUEUED);

                File saveDir = new File(cacheMap.getCacheDir());
                // Creates the shared cache folder before the downloader writes to it; the boolean
                // result is not checked.
                saveDir.mkdirs(); // Make sure the cache folder exists

                // A new file name is stored on the item first, because getFilePath below builds
                // the target path from it.
                String filename = cacheMap.generateFilename(fromUri);
                cacheMap.setItemFilename(fromUri, filename);

                // Service-specific intent, called directly
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra(EXTRA_FROM_URI, fromUri);
                downloadIntent.putExtra(EXTRA_TO_PATH, cacheMap.getFilePath(fromUri));
                downloadIntent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
                downloadIntent.putExtra(EXTRA_AUTOPLAY, startAfterDownload);
                // Records which map file this download belongs to; the receivers compare it with
                // currentFilename when the result arrives.
                downloadIntent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
	            downloadIntent.putExtra("com.mivorio.dev783800.app1072122.extra.TIMESTAMP", System.currentTimeMillis());
                if (pendingIntentAfterDownload != null)
                    downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT, pendingIntentAfterDownload);
                downloadIntent.putExtra(EXTRA_OVERWRITE, false);
                // Gives the downloader a list of MIME types to treat as unacceptable, alongside
                // the audio Accept header.
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableMimeTypes);
                startService(downloadIntent);
                // Keep the service in the foreground while downloading
                showForegroundNotification(getNotificationBuilder().setContentText("").build());
                // Marked pending only after the start succeeds without exception; the isPending
                // check at the top stops a second request for the same URI from starting it twice.
                addPendingDownload(fromUri);
                return true;
            }
        }
        return false;
    }

	/**
	 * False when nothing is pending or the URI is null.
	 */
	final boolean isPending(String fromUri) {
        return ((pendingDownloads != null) && (fromUri != null) && pendingDownloads.contains(fromUri));
	}

	/**
	 * Creates the set on first use; adding an existing URI leaves the set unchanged, so repeated
	 * DOWNLOADING broadcasts are harmless.
	 */
	private void addPendingDownload(String fromUri) {
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<String>();
		}
		pendingDownloads.add(fromUri);
	}

	/**
	 * Sends a cancel request only for items in QUEUED or DOWNLOADING. The item becomes CANCELLED
	 * later, when the downloader's CANCELLED broadcast arrives.
	 */
	public final void cancelDownload(String fromUri) {
        if (cacheMap != null && (fromUri != null) && fromUri.length() > 0) {
            CacheItem.CacheState cacheState = cacheMap.getItemState(fromUri);
            if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING) {
                // An explicit component intent carrying an action, so FileDownloader can tell a
                // cancel request from a download request.
                Intent intent = new Intent("com.mivorio.dev783800.app1072122.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, fromUri);
	            intent.putExtra("com.mivorio.dev783800.app1072122.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
                startService(intent);
            }
        }
	}

	/**
	 * Requires the map, a non-empty URI, NetworkUtils.isDownloadAllowed() and an entry with a
	 * file. Once the entry has a file it returns true, even when the path is empty and nothing
	 * happens. The disk deletion runs asynchronously and reports its result by broadcast.
	 */
	public final boolean deleteCache(final String fromUri) {
        if (cacheMap != null && (fromUri != null) && fromUri.length() > 0) {
            if (NetworkUtils.isDownloadAllowed()) {
                if (cacheMap.hasFile(fromUri)) {
                    final String path = cacheMap.getFilePath(fromUri);
                    if ((path != null) && (path.length() > 0)) {
                        File file = new File(path);
                        if (file.exists()) {
                            // On success the item loses its cached flag and returns to READY, and
                            // DELETED is broadcast; a failure sends an error message that names
                            // the path.
                            FileDeleter task = new FileDeleter(new FileDeleter.DeleteCallback() {
                                @Override
                                public void onDeleted(boolean success) {
                                    if (success) {
                                        cacheMap.setItemFlag(fromUri, false);
                                        cacheMap.setItemState(fromUri, CacheItem.CacheState.READY);
                                        broadcastDeleted(fromUri, path);
                                    } else {
                                        broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                            task.execute(path);
                        } else {
                            // The file is already missing, so the entry is reset at once and
                            // nothing is broadcast.
                            cacheMap.setItemFlag(fromUri, false);
                            cacheMap.setItemState(fromUri, CacheItem.CacheState.READY);
                        }
                    }
                    return true;
                }
            }
        }
	    return false;
	}

    /**
     * Falls back to CacheItem.empty() so callers receive an object instead of null.
     */
    @Override
    public final CacheItem getItem(String fromUri) {
        if (cacheMap != null)
            return cacheMap.getItem(fromUri);
        return CacheItem.empty();
    }

    @Override
    public final boolean isCached(String fromUri) {
        if (cacheMap != null)
            return cacheMap.isCached(fromUri);
        return false;
    }

    @Override
    public final boolean hasFile(String fromUri) {
        if (cacheMap != null)
            return cacheMap.hasFile(fromUri);
        return false;
    }

    /**
     * The path getters return "" when no map is present; callers should treat that as "no path".
     */
    @Override
    public final String getFilePath(String fromUri) {
        if (cacheMap != null)
            return cacheMap.getFilePath(fromUri);
        return "";
    }

    @Override
    public final String getLocalPath(String fromUri) {
        if (cacheMap != null)
            return cacheMap.getLocalPath(fromUri);
        return "";
    }

    @Override
    public final String getCacheDirPath() {
        if (cacheMap != null)
            return cacheMap.getCacheDir();
        return "";
    }

    /**
     * All broadcast helpers use localBroadcastManager, so they only reach receivers inside this
     * app process.
     */
    final void broadcastAlreadyInCache(final String fromUri, final String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(final String fromUri, final String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String uri, String message) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(EXTRA_FILE, uri);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent with an empty EXTRA_FILE and no message, so receivers cannot tell which item or file
     * failed.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(final String fromUri, final String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Built once and reused. The setters called later change this shared builder, so text and
     * progress values carry over into each later build() until they are set again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // Create new notification
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), AUDIO_CACHE_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Shared by the builder and by the channel created in onCreate; on Android O and later, a
     * notification whose channel does not exist is not shown.
     */
    static final String AUDIO_CACHE_CHANNEL_ID = "audio_cache";

    /**
     * Each bind gets a new binder that wraps this instance, giving bound clients direct access to
     * its public methods.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Order matters here. The broadcast manager comes first because the receivers and broadcasts
     * need it, NetworkUtils is initialised before any download checks the network, and the static
     * cache folder is set before maps build paths from it.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Local broadcast manager for in-app broadcasts
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        NetworkUtils.init(this);
        // Sets the folder for all maps to "audio_cache" under the app's external files directory.
        AudioCacheMap.setCacheDir(new File(getExternalFilesDir(null), "audio_cache").getPath());

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O. This one has low importance, is hidden
        // on the lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(AUDIO_CACHE_CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Start with current memory cache
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), mapListener);
        }
        cacheMap.statusListener = statusListener;

        // Listens for the downloader's five outcomes; the category must match the one the
        // downloader adds to its broadcasts.
        if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev783800.app1072122.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev783800.app1072122.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev783800.app1072122.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev783800.app1072122.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev783800.app1072122.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				localBroadcastManager.registerReceiver(downloaderReceiver, filter);
		}

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev783800.app1072122.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev783800.app1072122.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev783800.app1072122.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Starts with "no save in flight", so the first startSave is not blocked.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev783800.app1072122.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev783800.app1072122.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev783800.app1072122.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev783800.app1072122.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // Starts with "no load in flight", so the first loadFile is not skipped.
                loadingFilename = "";
            }
        }

        // Listens for the outcomes of updating a non-current map file after a download meant for
        // it has finished.
        if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev783800.app1072122.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.mivorio.dev783800.app1072122.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev783800.app1072122.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
				localBroadcastManager.registerReceiver(updaterReceiver, filter);
		}
    }

    /**
     * Dispatches on the intent's action. START_NOT_STICKY means the system does not recreate the
     * service after killing it unless start requests are still pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A save without a file name falls back to the current file.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
                filename = currentFilename;
            // Only write if anything changed since last save
            if (!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) || isModified())
                saveFile(filename);
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
                filename = currentFilename;
            loadFile(filename);
        } else if (action.equals(ACTION_SET_CACHE_ITEM)) {
            // Nothing to do
        } else if (action.equals(ACTION_DOWNLOAD)) {
            final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            final boolean startAfterDownload = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            // The PendingIntent may be absent; download then skips adding it to the request.
            final PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            download(fromUri, overwrite, startAfterDownload, pendingIntent);
        } else if (action.equals(ACTION_DELETE)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            deleteCache(fromUri);
        }
        return START_NOT_STICKY;
    }

    /**
     * Receivers are unregistered first, so no downloader, saver or loader callback touches the map
     * while it is being detached.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing the marker here also means the final saveIfModified below is not blocked by
            // a save that was still in flight.
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Save pending changes
        saveIfModified();
        // Detaches the listeners because the map may stay in the static registry and must no
        // longer call into this destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.mapListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent){
        // Returning true makes the system call onRebind, instead of onBind, when clients bind
        // again.
        return true; // To receive onRebind
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Skips a null or empty name, a null map, and a name already being saved. The map is
     * registered under the name before AudioCacheSaver starts, and it runs as a foreground service
     * so it can start while the app is in the background.
     */
    private void startSave(String filename, AudioCacheMap map) {
        if ((filename != null) && (filename.length() > 0) && (map != null) && !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCacheMap(filename, map);
            intent.putExtra(EXTRA_FILENAME, filename);
            savingFilename = filename;

            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Reacts only to outcomes for the file in savingFilename. Every such outcome clears the marker
     * and starts any queued load, so a load waiting on the save proceeds whatever the result.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev783800.app1072122.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if ((filename != null) && filename.equals(savingFilename)) {
                    // The save time is taken when the confirmation arrives, so isModified stays
                    // false until a later status change stamps a newer lastChangeTime.
                    lastSaveTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction(BROADCAST_SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    savingFilename = "";
                    if ((queuedFilename != null) && (queuedFilename.length() > 0)) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.mivorio.dev783800.app1072122.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if ((filename != null) && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if ((queuedFilename != null) && (queuedFilename.length() > 0)) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.mivorio.dev783800.app1072122.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if ((filename != null) && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if ((queuedFilename != null) && (queuedFilename.length() > 0)) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
		}
	}

    /**
     * Handles the outcomes of both plain loads and merge loads; the MERGE_AND_DELETE flag on the
     * broadcast selects the branch.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev783800.app1072122.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                        // Merge into the current cache and discard the loaded file
                        AudioCacheMap map = null;
                        // Merging the current file into itself is skipped; map then stays null and
                        // nothing below runs.
                        if (filename.length() > 0 && !filename.equals(currentFilename))
                            map = getCacheMap(filename);
                        // The loaded map takes over as current after merge is called on it with
                        // the old one, and it is re-registered under the current name, not the
                        // loaded one.
                        if (map != null) {
                            map.mapListener = mapListener;
                            map.statusListener = statusListener;
                            if (map != cacheMap && cacheMap != null)
                                map.merge(cacheMap);
                            cacheMap = map;
                            AudioCacheService.registerCacheMap(currentFilename, cacheMap);
                            // The merged file sits in the app's private files directory; its
                            // deletion runs in the background and its result is not used.
                            File file = getFileStreamPath(filename);
                            String path = file.getAbsolutePath();
                            if (file.exists()) {
                                FileDeleter task = new FileDeleter(new FileDeleter.DeleteCallback() {
                                    @Override
                                    public void onDeleted(boolean success) {
                                        // Result is ignored
                                    }
                                });
                                task.execute(path);
                            }
                            // Flagging the name makes loadAndMerge skip it from now on, and
                            // removing its registry entry stops getCacheMap from returning the
                            // merged map under the old name.
                            markNotFound(AudioCacheService.this, filename);
                            if (filename.length() > 0 && cacheMaps != null)
                                cacheMaps.remove(filename);
                            // Marks the map as modified so the next saveIfModified writes the
                            // merged result.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A plain load is applied only if its file is still the current one; the
                        // outcome of a load for a file switched away from is dropped.
                        if (filename.equals(currentFilename)) {
                            // Merge true lets the registered map take over while keeping entries
                            // from the placeholder created in setCurrentFile.
                            setCurrentFile(filename, true);
                            if (filename.equals(queuedFilename))
                                queuedFilename = "";
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.mivorio.dev783800.app1072122.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only a cancel for the load in flight is reported and clears the marker.
                if ((filename != null) && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.mivorio.dev783800.app1072122.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // For a merge load, a missing file is flagged so later merges skip it; for a plain
                // load, it is reported as a generic error if that load is the one in flight.
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    // Mark not found
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if ((filename != null) && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.mivorio.dev783800.app1072122.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Errors from merge loads are ignored; only the load in flight reports an error
                // and clears its marker.
                if (!intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    if ((filename != null) && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Each branch first checks that the URI belongs to the current map, either because the
     * download was tagged with the current file name or because the map still marks the URI as
     * cached; otherwise the result belongs to a swapped-out map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            boolean currentCache = (filename != null && filename.equals(currentFilename));
            // Marks the item as downloading, re-adds it to the pending set (the set ignores
            // duplicates), and rebroadcasts the event to app listeners.
            if ("com.mivorio.dev783800.app1072122.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    // Check in case cache was swapped or file deleted
                    if (currentCache || cacheMap.isCached(fromUri)) {
                        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        cacheMap.setItemState(fromUri, CacheItem.CacheState.DOWNLOADING);

                        addPendingDownload(fromUri);

                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction(BROADCAST_DOWNLOADING);
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra(EXTRA_FROM_URI, fromUri);
                        downloadingIntent.putExtra(EXTRA_TO_PATH, toPath);
                        localBroadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }
            if ("com.mivorio.dev783800.app1072122.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    // Check in case cache was swapped or file deleted
                    boolean hasItem = (currentCache || cacheMap.isCached(fromUri));
                    if (hasItem) {
                        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        // Setting the cached flag and the DOWNLOADED state both go through
                        // statusListener, which stamps lastChangeTime so the map is saved when the
                        // counter reaches 0.
                        cacheMap.setItemFlag(fromUri, true);
                        cacheMap.setItemState(fromUri, CacheItem.CacheState.DOWNLOADED);

                        // The PendingIntent may have been cancelled by its creator, in which case
                        // sending it throws and the autoplay is skipped.
                        if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException ignore) {
                                    // Too late...
                                }
                            }
                        }
                        // Only count active downloads for current cache
                        boolean pending = (currentCache || isPending(fromUri));

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        broadcastDownloaded(fromUri, toPath);

                        // Example: after two downloads are started the counter is 2; the first
                        // completion brings it to 1 and the service stays in the foreground, and
                        // the second brings it to 0, triggering saveIfModified and
                        // stopForeground(true), which also removes the notification.
                        if (pending) {
                            activeDownloadCount--;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfModified();
                                stopForeground(true);
                            }
                        }
                    }
                    // The download was started for a map that is no longer current, so
                    // AudioCacheUpdater is asked to record the result in that map's file. It
                    // receives all of the original extras plus the file name, key and path.
                    if (!currentCache) {
                        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        if ((filename != null) && (filename.length() > 0)
                                && (fromUri != null) && (fromUri.length() > 0)
                                && (toPath != null) && (toPath.length() > 0)) {
                            Intent notifyIntent = new Intent("com.mivorio.dev783800.app1072122.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                notifyIntent.putExtras(intent.getExtras());
                            }
                            notifyIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, filename);
                            notifyIntent.putExtra("com.mivorio.dev783800.app1072122.extra.KEY", fromUri);
                            notifyIntent.putExtra("com.mivorio.dev783800.app1072122.extra.PATH", toPath);

                            ContextCompat.startForegroundService(AudioCacheService.this, notifyIntent);
                        }
                    }
                }
            }
            // Updates the ongoing notification only for items of the current map, showing the
            // target's bare file name and the byte progress.
            if ("com.mivorio.dev783800.app1072122.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    // Check in case cache was swapped or file deleted
                    if (currentCache || cacheMap.isCached(fromUri)) {
                        long progress = intent.getLongExtra("com.mivorio.dev783800.app1072122.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.mivorio.dev783800.app1072122.extra.TOTAL_BYTES", 0);
                        String filenameOnly = "";
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        // Keeps the text after the last '/', falling back to '\' when there is no
                        // '/': "/x/audio_cache/a1.mp3" becomes "a1.mp3", and a path with neither
                        // separator is shown whole.
                        if (toPath != null) {
                            filenameOnly = toPath;
                            int separatorPos = filenameOnly.lastIndexOf('/');
                            if (separatorPos < 0)
                                separatorPos = filenameOnly.lastIndexOf('\\');
                            if (separatorPos >= 0)
                                filenameOnly = filenameOnly.substring(separatorPos + 1);
                        }
                        // Update ongoing notification
	                    Notification notification = getNotificationBuilder()
			                    .setContentText(filenameOnly)
			                    .setProgress((int) total, (int) progress, false)
			                    .build();

                        // Reuses the id given to startForeground, so this replaces the foreground
                        // notification instead of adding another.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            // The item state changes only if the URI belongs to the current map, while the counter
            // is lowered for the current map or a URI still pending after a swap.
            if ("com.mivorio.dev783800.app1072122.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    // Check in case cache was swapped or file deleted
                    if (currentCache || cacheMap.isCached(fromUri)) {
                        cacheMap.setItemState(fromUri, CacheItem.CacheState.CANCELLED);
                    }
                    // Only count active downloads for current cache, or still pending after a swap
                    if (currentCache || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    }
                }
            }
            // Same ownership rules as a cancel, but the item becomes ERROR, and the downloader's
            // message is forwarded when it has one; otherwise the generic error is broadcast.
            if ("com.mivorio.dev783800.app1072122.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    // Check in case cache was swapped or file deleted
                    if (currentCache || cacheMap.isCached(fromUri)) {
                        cacheMap.setItemState(fromUri, CacheItem.CacheState.ERROR);
                        String msg = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if ((msg != null) && (msg.length() > 0)) {
                            broadcastErrorMessage(fromUri, msg);
                        } else {
                            broadcastError();
                        }
                    }
                    // Only count active downloads for current cache, or still pending after a swap
                    if (currentCache || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the outcome of updating a non-current map file. Pending tracking and the counter
     * follow the same rules as direct download outcomes, but they are keyed by the extra that
     * holds the URI.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev783800.app1072122.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev783800.app1072122.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    final String toPath = intent.getStringExtra("com.mivorio.dev783800.app1072122.extra.PATH");
                    // Sends the autoplay PendingIntent if the broadcast carries the flag, since
                    // the download finished for a map that was no longer current.
                    boolean startAfterDownload = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    if (startAfterDownload) {
                        PendingIntent pendingIntent = intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ignore) {
                                // Too late...
                            }
                        }
                    }
                    // A pending key also lowers the counter; either way DOWNLOADED is broadcast so
                    // listeners learn the file arrived.
                    boolean pending = isPending(key);
                    if (pending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

						broadcastDownloaded(key, toPath);

						activeDownloadCount--;
						if (activeDownloadCount <= 0) {
							activeDownloadCount = 0;
							saveIfModified();
							stopForeground(true);
						}
					} else {
                        broadcastDownloaded(key, toPath);
                    }
                }
            } else if ("com.mivorio.dev783800.app1072122.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev783800.app1072122.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    // A cancelled update only releases pending tracking and the counter; no item
                    // state or app broadcast is changed here.
                    boolean pending = isPending(key);
                    if (pending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivorio.dev783800.app1072122.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev783800.app1072122.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    // An update error is handled like a cancel: pending tracking and the counter
                    // are released, and no error is broadcast.
                    boolean pending = isPending(key);
                    if (pending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
