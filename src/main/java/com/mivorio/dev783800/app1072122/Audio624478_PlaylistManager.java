/*
 * An IntentService that loads, expands and saves playlists on its worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. onHandleIntent picks the work by
 * action. Load reads a file through a PlaylistLoader. Expand builds a new playlist from
 * string-array resources through a PlaylistExpander. Save writes the current playlist through a
 * loader. Each status change goes through setStatus, which keeps it in a field and in shared
 * preferences, so the static isLoading, isSaving and isExpanding helpers can read it without a
 * service instance. The static currentPlaylist is read by expand and save and replaced after a
 * successful load or expansion, while a cancel intent is handled in onStartCommand on the main
 * thread.
 */
package com.mivorio.dev783800.app1072122;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio624478_PlaylistManager extends IntentService {
    /**
     * Written on the worker thread and read in onDestroy and in the broadcasts, hence volatile;
     * stays UNKNOWN until the first setStatus call.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Replaced by every load and save, so onStartCommand and onDestroy always reach the loader of
     * the most recent operation.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel intent in onStartCommand; nothing shown clears it, so it stays true for
     * the rest of this service instance.
     */
    private volatile boolean cancelled;

    private static String ACTION_PREFIX = "com.mivorio.dev783800.app1072122.Audio624478.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev783800.app1072122.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    private static final String PREFERENCES_NAME = "com.mivorio.dev783800.app1072122.Audio624478.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Static, so it outlives a single service instance; it is set here after a load or expansion
     * and also from outside through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Broadcast locally that the playlist stored in the given file could not be loaded,
     * together with the current status.
     *
     * @param filename the playlist file name
     */
    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Create an Intent which starts this Service with the action to load a playlist
     * from the given file, without any age limit.
     *
     * @param context the context used to address this service
     * @param filename the playlist file name
     * @return the load intent
     */
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of zero disables the staleness check in loadPlaylist. Without this extra,
        // onHandleIntent would fall back to a one-day limit.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio624478_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Load the playlist stored in the given file. Returns null if the load was cancelled or
     * failed, or if the stored playlist is older than the given maximum age.
     *
     * @param filename the playlist file name
     * @param maxAgeMillisecs the maximum age of the stored playlist; zero or less means no limit
     * @return the loaded playlist or null
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before the load, so the time spent reading the file is not
                // counted in the playlist's age.
                long nowMillisecs = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                } else if (!loader.isCancelled()) {
                    // Example: a timestamp 2000 ms before now with a 1000 ms limit gives age 2000,
                    // which is stale. A timestamp in the future gives a negative age, which also
                    // counts as stale.
                    long playlistAgeMillisecs = nowMillisecs - loader.timestamp;

                    // Only check the age if a maximum age greater than zero was given
                    boolean stale = (maxAgeMillisecs > 0)
                            && ((playlistAgeMillisecs < 0) || (playlistAgeMillisecs > maxAgeMillisecs));
                    if (stale) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told about the playlist before onHandleIntent sends the
                        // loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException fileNotFoundException) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status, so any component can query it while no service is running. It
     * returns UNKNOWN when the key is absent. Enum valueOf throws if the stored string is not a
     * constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if ((settings != null) && (settings.contains(PREF_STATUS))) {
            String statusString = settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusString);
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Save the given playlist to the named file in persistent storage.
     *
     * @param playlist the playlist to save
     * @param filename the file name to save to
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean success = false;
        // A null or empty file name skips the write and falls through to the ERROR_SAVING path
        // below.
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The new loader wraps the playlist and replaces the field, so a cancel or onDestroy
            // during the save reaches this loader.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    success = true;
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }

        // Covers both rejected arguments and an IOException from save. In either case the error
        // broadcast carries the file name, which may be null.
        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field serves this instance's broadcasts. The preference serves the static getStatus
     * readers in other components.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences settings = this.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so getStatus sees the new value as soon as
                // setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * Null values are left out of the intent. Load and save errors carry a file name, and expand
     * errors carry a playlist id.
     */
    private void broadcastError(String playlistFileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (playlistFileName != null) {
            intent.putExtra(EXTRA_FILENAME, playlistFileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, since an expansion may end with
     * a save.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    public Audio624478_PlaylistManager() {
        super("Audio624478_PlaylistManager");
    }

    public void onCreate() {
        super.onCreate();
        // Every broadcast method uses broadcastManager, so it must be set before onHandleIntent
        // runs.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    public void onDestroy() {
        // While the status is SAVING the loader is left untouched. Otherwise a loader still
        // loading or saving is marked cancelled, and a pending or running expander is cancelled.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isLoading() || loader.isSaving()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isExpanding())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    protected void onHandleIntent(Intent intent) {
        // IntentService can deliver a null intent, which carries no action and is ignored.
        if (intent == null) return;

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // If the extra is missing, a one-day limit applies. createLoadIntent always passes
            // zero, which means no limit.
            long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            if ((filename == null) || ("".equals(filename))) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else {
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Cancellation is checked before the result, so a cancelled load reports
                // CANCELLED_LOADING even if a playlist came back. A cancelled expander from an
                // earlier expand also counts.
                if (cancelled
                        || ((loader != null) && (loader.isCancelled()))
                        || ((expander != null) && (expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced before sending, so receivers calling
                        // getCurrentPlaylist get the new playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // A null playlist without a cancel covers stale, not-found and load errors.
                    // The status extra tells receivers which one it was.
                    broadcastPlaylistNotLoaded(filename);
                }
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            String playlistId = null;
            // Takes a local copy of the static field, so the whole expansion works on one playlist
            // even if setCurrentPlaylist is called meanwhile.
            Playlist fromPlaylist = currentPlaylist;
            Playlist toPlaylist = null;
            if (fromPlaylist != null) {
                playlistId = fromPlaylist.id;
                // Missing resource ids default to 0. Resources.getStringArray throws
                // Resources.NotFoundException for an id that does not exist.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving happens only when the extra is true and the name is not empty. A null
                // name passes this test, but savePlaylist then rejects it with ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, fromPlaylist.id);
                    return;
                } else {
                    if (fromPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The new playlist keeps the source's id and name. The metadata fields
                            // below are copied over, so only the track lists come from the
                            // resources.
                            expander = new Playlist.PlaylistExpander(fromPlaylist.id, fromPlaylist.name);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.description = fromPlaylist.description;
                                expander.imageUrl = fromPlaylist.imageUrl;
                                expander.artist = fromPlaylist.artist;
                                expander.copyright = fromPlaylist.copyright;
                                expander.folder = fromPlaylist.folder;
                                expander.ownerClassName = fromPlaylist.ownerClassName;

                                toPlaylist = expander.expand(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                }
                // The expander is still null here if getResources returned null. In that case
                // toPlaylist is also null, which leads to ERROR_EXPANDING.
                if ((expander == null) || (!expander.isCancelled())) {
                    if (toPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(toPlaylist);

                        if (toPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast and before saving,
                            // so receivers and the optional save both get the expanded playlist.
                            currentPlaylist = toPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, toPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpanding) {
                            // If this save fails, the status moves from EXPANDED to ERROR_SAVING
                            // and an error broadcast follows the expanded broadcast.
                            savePlaylist(toPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again once its arguments pass, and sets ERROR_SAVING if
            // they fail.
            setStatus(PlaylistStatus.SAVING);
            String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, playlistFileName);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand
        }
    }

    /**
     * onStartCommand runs on the main thread as soon as the intent arrives, while onHandleIntent
     * waits in the queue. Handling cancel here lets it reach the loader or expander that is
     * already running. The cancel intent is still passed to super, so it gets queued too, and
     * onHandleIntent ignores it.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf ends the service, and onDestroy then cancels any loader or expander still
            // active.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
