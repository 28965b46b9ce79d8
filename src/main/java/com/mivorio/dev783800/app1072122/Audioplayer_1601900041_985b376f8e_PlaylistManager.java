/*
 * Runs playlist loading, expansion and saving on the background worker thread that IntentService
 * provides, one queued intent at a time. onHandleIntent dispatches on the action, calls
 * loadPlaylist or savePlaylist, and reports each outcome through local broadcasts whose action
 * names and extra keys are built from the prefix constants. Every step records a PlaylistStatus
 * through setStatus, which keeps it in a field and also persists it to shared preferences, so the
 * static isExpanding-style helpers can query it from any context. The static lastPlaylist links
 * the steps: a load fills it, and expand and save read it. Cancel intents are caught in
 * onStartCommand on the main thread and flip the volatile flags that the worker thread checks.
 */
package com.mivorio.dev783800.app1072122;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * The service responsible for loading, expanding and saving playlists.
 */
public class Audioplayer_1601900041_985b376f8e_PlaylistManager extends
        IntentService {

    /**
     * Shared by every instance and by callers of setLastPlaylist and getLastPlaylist.
     * ACTION_EXPAND and ACTION_SAVE take their input from here, so one of those only has work to
     * do after a load has succeeded or setLastPlaylist has been called.
     */
    private static Playlist lastPlaylist;

    /**
     * In-memory copy of the last status passed to setStatus; the broadcast helpers put its name
     * into the STATUS extra, so they report whatever status was set just before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced on each load and save. It is volatile because onStartCommand and onDestroy read it
     * and mark it cancelled on the main thread while the worker thread is using it.
     */
    private volatile Playlist.PlaylistLoader storage;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel intent in onStartCommand and never cleared here, so it stays true for
     * the rest of this service instance's life.
     */
    private volatile boolean cancelled;
    /**
     * Obtained in onCreate, which IntentService runs before any intent reaches onHandleIntent.
     */
    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1601900041_985b376f8e_PlaylistManager() {
        // The name passed to IntentService is used for its worker thread.
        super("Audioplayer_1601900041_985b376f8e_PlaylistManager");
    }

    /**
     * Builds an explicit load intent for this service. The inline strings equal ACTION_LOAD,
     * EXTRA_FILENAME and EXTRA_MAX_AGE_MILLISECS, so onHandleIntent recognises them.
     */
    static Intent createLoadIntent(Context context, String filePathName) {
        final String action =
                ACTION_PREFIX
                        + "action.LOAD";
        Intent result =
                new Intent(action, null, context,
                        Audioplayer_1601900041_985b376f8e_PlaylistManager.class);
        result
                .putExtra(EXTRA_PREFIX
                        + "FILENAME", filePathName);
        // No maximum age for the cached playlist
        long cachePeriod = 0L;
        // Passing 0 matters: if the extra were left out, onHandleIntent would default it to
        // DateUtils.DAY_IN_MILLIS and old copies would be treated as stale.
        result
                .putExtra(EXTRA_PREFIX
                                + "MAX_AGE_MILLISECS",
                        cachePeriod);
        return result;
    }

    /**
     * Sends the generic ERROR broadcast. The status extra comes from the field, so callers must
     * call setStatus first. The file name and playlist id extras are added only when they are
     * non-null, so receivers must allow for either one being absent.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent
                .setAction(BROADCAST_PREFIX
                        + "ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PREFIX
                        + "STATUS",
                status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_PREFIX
                            + "FILENAME",
                    fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PREFIX
                            + "PLAYLIST_ID",
                    playlistId);
        }
        // LocalBroadcastManager delivers only to receivers registered in this process.
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent only after storage.save returns without an IOException.
     */
    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent
                .setAction(BROADCAST_PREFIX
                        + "PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PREFIX
                        + "FILENAME",
                fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Reads the persisted status rather than an instance field, so this works from any component.
     * It reflects the last status written by any run, including one that has already finished.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts here because an expansion may end by saving the result when the expand
     * intent asks for it.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Retrieves the prefix used for the actions and broadcasts
     *
     * @return the prefix
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Root for the action names, and through BROADCAST_PREFIX for the broadcast names. Receivers
     * and senders must match these strings exactly.
     */
    private static final String ACTION_PREFIX =
            "com.mivorio.dev783800.app1072122.Audioplayer_1601900041_985b376f8e.PlaylistManager.";

    /**
     * The action to load a playlist
     */
    private static final String ACTION_LOAD =
            ACTION_PREFIX
                    + "action.LOAD";

    /**
     * The action to save a playlist
     */
    private static final String ACTION_SAVE =
            ACTION_PREFIX
                    + "action.SAVE";

    /**
     * The action to expand a playlist
     */
    private static final String ACTION_EXPAND =
            ACTION_PREFIX
                    + "action.EXPAND";

    /**
     * Cancel the current operation of the {@link com.mivorio.dev783800.app1072122.Audioplayer_1601900041_985b376f8e_PlaylistManager}
     */
    private static final String ACTION_CANCEL =
            ACTION_PREFIX
                    + "action.CANCEL";

    /**
     * Broadcast actions share the action root but add the broadcast segment, so a broadcast can
     * never be mistaken for a request to this service.
     */
    private static final String BROADCAST_PREFIX =
            ACTION_PREFIX
                    + "broadcast.";

    /**
     * The action for broadcasting a playlist loaded message
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
            BROADCAST_PREFIX
                    + "PLAYLIST_LOADED";

    /**
     * The action for broadcasting a playlist couldn't be loaded message
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            BROADCAST_PREFIX
                    + "PLAYLIST_NOT_LOADED";

    /**
     * The action for broadcasting a playlist expanded message
     */
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            BROADCAST_PREFIX
                    + "PLAYLIST_EXPANDED";

    /**
     * Unlike ACTION_PREFIX, this prefix leaves out the class-specific segment, so extra keys and
     * action names do not start with the same text.
     */
    private static final String EXTRA_PREFIX =
            "com.mivorio.dev783800.app1072122.PlaylistManager.extra.";

    /**
     * The file name of the playlist
     */
    private static final String EXTRA_FILENAME =
            EXTRA_PREFIX
                    + "FILENAME";

    /**
     * The maximum age in milliseconds of the cached playlist file
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX
                    + "MAX_AGE_MILLISECS";

    /**
     * The resource ID of the file names for the playlist tracks
     */
    private static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX
                    + "FILES_RES_ID";

    /**
     * The resource ID of the song titles for the playlist tracks
     */
    private static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX
                    + "TITLES_RES_ID";

    /**
     * The resource ID of the song descriptions for the playlist
     * tracks
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX
                    + "DESCRIPTIONS_RES_ID";

    /**
     * The resource ID of the song track types for the playlist
     * tracks
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX
                    + "TRACK_TYPES_RES_ID";

    /**
     * The identifier of the playlist
     */
    private static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX
                    + "PLAYLIST_ID";

    /**
     * Whether to save the playlist after expanding the list of tracks
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX
                    + "SAVE_AFTER_EXPANDING";

    /**
     * The current status of the playlist as a {@link PlaylistStatus} value.
     */
    private static final String EXTRA_STATUS =
            EXTRA_PREFIX
                    + "STATUS";

    /**
     * Returns null on cancel, loader error, missing file, I/O error or a stale copy. Status is set
     * for all but a cancel, which leaves it as the caller set it.
     */
    private Playlist loadPlaylist(String fileName, long cachePeriod) {
        Playlist result = null;
        storage = new Playlist.PlaylistLoader();
        if (storage != null) {
            try {
                // The time is taken before the load, so the time the load itself takes counts
                // toward the age of the copy.
                long startTime = System.currentTimeMillis();
                storage.load(this, fileName);
                if (storage.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                } else if (storage.isCancelled()) {
                    // Cancelled
                } else {
                    // Age of the stored copy. For example, with startTime 10,000 and timestamp
                    // 4,000 the interval is 6,000: with a cachePeriod of 5,000 the copy is STALE,
                    // while with 0 the age check is skipped and the copy is FRESH. A timestamp
                    // later than startTime gives a negative interval, which is also treated as
                    // STALE when cachePeriod is positive.
                    long loadInterval = startTime - storage.timestamp;
                    if (cachePeriod > 0
                            && (loadInterval < 0 || loadInterval > cachePeriod)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = storage.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told only about fresh loads; stale, failed and cancelled
                        // loads do not reach it.
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught before IOException, of which it is a subclass,
                // so a missing file gets its own NOT_FOUND status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Uses the same preferences file name and "STATUS" key that putStatus and setStatus write, so
     * these values must stay in step. It returns UNKNOWN when no status has ever been stored.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences statusPref =
                context.getSharedPreferences(
                        "com.mivorio.dev783800.app1072122.Audioplayer_1601900041_985b376f8e.PlaylistManager",
                        Context.MODE_PRIVATE);
        if (statusPref != null && statusPref.contains("STATUS")) {
            result =
                    PlaylistStatus.valueOf(statusPref.getString("STATUS",
                            PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    /**
     * Sends exactly one broadcast: PLAYLIST_SAVED on success, or ERROR with status ERROR_SAVING
     * when the playlist is null, the file name is null or empty, or the save throws an
     * IOException.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        boolean saved = false;
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // A loader built around the playlist is stored in the field, so a cancel that arrives
            // during the save can reach it through onStartCommand.
            storage = new Playlist.PlaylistLoader(playlist);
            if (storage == null) {
                return;
            }
            try {
                storage.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
                saved = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // This also covers the early exits, because saved is set only after save returns normally.
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    private void putStatus(String name, PlaylistStatus status) {
        SharedPreferences statusPref =
                getSharedPreferences(
                        "com.mivorio.dev783800.app1072122.Audioplayer_1601900041_985b376f8e.PlaylistManager",
                        Context.MODE_PRIVATE);
        if (statusPref != null) {
            SharedPreferences.Editor editor = statusPref.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                // commit writes synchronously, so the status is stored before the next step runs
                // on this worker thread.
                editor.commit();
            }
        }
    }

    /**
     * Call this before any broadcast, because the broadcasts read the field this method sets.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is loading or saving is marked cancelled, except when the status is
        // SAVING, in which case an ongoing save is not interrupted. A pending or running expander
        // is cancelled.
        if (this.status != PlaylistStatus.SAVING
                && storage != null
                && (storage.isLoading() || storage.isSaving())) {
            storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null
                && (expander.isPending() || expander.isExpanding())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD
                    .equals(action)) {
                // LOADING is persisted before the file name is checked, so isLoadingOrExpanding
                // reports true while a load is under way.
                setStatus(PlaylistStatus.LOADING);
                String fileName =
                        intent.getStringExtra(EXTRA_FILENAME);
                // The default of one day applies only when the caller leaves the extra out;
                // createLoadIntent always sets it to 0.
                long cachePeriod =
                        intent
                                .getLongExtra(
                                        EXTRA_MAX_AGE_MILLISECS,
                                        DateUtils.DAY_IN_MILLIS);
                Playlist playlist = null;
                if (fileName != null && !"".equals(fileName)) {
                    playlist =
                            loadPlaylist(fileName, cachePeriod);
                    // A cancel takes priority over the result: even a playlist that loaded
                    // successfully is reported as CANCELLED_LOADING with an ERROR broadcast.
                    if (cancelled
                            || storage != null && storage.isCancelled()
                            || expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // lastPlaylist is set before the broadcast goes out, so a receiver
                            // that calls getLastPlaylist sees the new playlist.
                            lastPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                            broadcastIntent.putExtra(
                                    EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Reached for a stale copy, a missing file, an I/O error or a loader
                        // error. EXTRA_STATUS tells receivers which.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent
                                .setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent
                                .addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(
                                EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(
                                EXTRA_FILENAME,
                                fileName);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // A null or empty file name skips the loader entirely.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND
                    .equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Expansion starts from the playlist left by an earlier load or by
                // setLastPlaylist; without one the branch at the end reports ERROR_EXPANDING with
                // no id.
                Playlist originalPlaylist = lastPlaylist;
                if (originalPlaylist != null) {
                    String playlistId =
                            originalPlaylist.id;
                    // All four resource-ID extras must name string-array resources. A missing
                    // extra gives 0, which Resources.getStringArray rejects with
                    // Resources.NotFoundException.
                    int fileNamesResId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId =
                            intent
                                    .getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId =
                            intent
                                    .getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String fileName =
                            intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty name turns saving off. For example, a null file name with the
                    // flag set still gives true, and savePlaylist then rejects the null name with
                    // ERROR_SAVING.
                    boolean saveAfterExpanding =
                            !"".equals(fileName)
                                    && intent
                                    .getBooleanExtra(
                                            EXTRA_SAVE_AFTER_EXPANDING,
                                            false);
                    // A cancel that arrived before this point stops the work before the expander
                    // is even built.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    } else if (originalPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            String[] fileNames;
                            String[] titles = null, descriptions =
                                    null;
                            String[] trackTypes = null;
                            expander =
                                    new Playlist.PlaylistExpander(
                                            originalPlaylist.id,
                                            originalPlaylist.name);
                            if (expander != null) {
                                fileNames =
                                        res.getStringArray(fileNamesResId);
                                titles =
                                        res.getStringArray(titlesResId);
                                descriptions =
                                        res
                                                .getStringArray(descriptionsResId);
                                trackTypes =
                                        res
                                                .getStringArray(trackTypesResId);
                                // The expander builds the playlist from the original's id and
                                // name, and these fields copy the rest of the original's metadata
                                // so the expanded playlist keeps it.
                                expander.description = originalPlaylist.description;
                                expander.album = originalPlaylist.album;
                                expander.folder = originalPlaylist.folder;
                                expander.ownerClassName = originalPlaylist.ownerClassName;
                                expander.artist =
                                        originalPlaylist.artist;
                                expander.imageUrl =
                                        originalPlaylist.imageUrl;
                                playlist =
                                        expander
                                                .expand(fileNames,
                                                        titles,
                                                        descriptions,
                                                        trackTypes)
                                                .build();
                            }
                        }
                    }
                    // The cancel check comes first because a cancelled expansion may still have
                    // returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist, which also replaces
                        // lastPlaylist below.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent
                                    .setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent
                                    .addCategory(Intent.CATEGORY_DEFAULT);
                            lastPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The save runs only after the EXPANDED broadcast, so receivers hear of
                        // the expansion before any SAVED or error broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE
                    .equals(action)) {
                // savePlaylist sets SAVING again itself; setting it here also covers the paths
                // where savePlaylist returns an error without doing so.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = lastPlaylist;
                String fileName =
                        intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null
                && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (storage != null) {
                storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf here ends the service once the worker thread is done; onDestroy then
            // cancels anything still running.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
