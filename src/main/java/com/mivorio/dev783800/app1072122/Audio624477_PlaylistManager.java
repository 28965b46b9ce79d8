/*
 * Runs playlist work on an IntentService worker thread: loading a playlist file, expanding the
 * currently loaded playlist with tracks from string-array resources, and saving a playlist to a
 * file. Each step records a PlaylistStatus both in a volatile field and in private
 * SharedPreferences, so the static isLoading, isExpanding and isSaving helpers can report progress
 * to any ContextWrapper. Results go out as local broadcasts carrying the filename, playlist id or
 * status name. The loaded or expanded playlist is kept in a static field that other code reads
 * through getLoadedPlaylist. A CANCEL intent is handled on the main thread in onStartCommand,
 * which flags the running loader or expander so the queued work can see it.
 */
package com.mivorio.dev783800.app1072122;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio624477_PlaylistManager extends IntentService
{
    /**
     * SharedPreferences file holding the last status, so it outlives this service instance and is
     * readable through readStatus.
     */
    private static final String PREFS_NAME = "com.mivorio.dev783800.app1072122.Audio624477.PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";

    private static final String ACTION_LOAD = "com.mivorio.dev783800.app1072122.Audio624477.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev783800.app1072122.Audio624477.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev783800.app1072122.Audio624477.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev783800.app1072122.Audio624477.PlaylistManager.action.CANCEL";

    /**
     * Extra keys use a prefix without the Audio624477 segment, unlike the action and broadcast
     * names, so getPrefix does not cover them.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev783800.app1072122.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.mivorio.dev783800.app1072122.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev783800.app1072122.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev783800.app1072122.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev783800.app1072122.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev783800.app1072122.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev783800.app1072122.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev783800.app1072122.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev783800.app1072122.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev783800.app1072122.Audio624477.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev783800.app1072122.Audio624477.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev783800.app1072122.Audio624477.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev783800.app1072122.Audio624477.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev783800.app1072122.Audio624477.PlaylistManager.broadcast.ERROR";

    /**
     * 1000*60*60*24 = 86,400,000 ms, one day; used only when a LOAD intent lacks the max-age
     * extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1000*60*60*24;

    /**
     * Shared by every service instance and by callers of the static accessors; sendLoadedBroadcast
     * and sendExpandedBroadcast replace it.
     */
    private static Playlist loadedPlaylist = null;

    /**
     * Volatile because onStartCommand and onDestroy read it on the main thread while
     * onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only ever set to true, so once a cancel arrives it stays set for the life of this service
     * instance.
     */
    private volatile boolean cancelled;

    /**
     * Held in fields, not locals, so a cancel on the main thread can reach the object that the
     * worker thread is using.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;

    static void setLoadedPlaylist(Playlist playlist){
        loadedPlaylist = playlist;
    }

    static Playlist getLoadedPlaylist(){
        return loadedPlaylist;
    }

    /**
     * Puts 0 as the max age, which makes loadPlaylist skip its freshness check; the playlist is
     * accepted however old its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename){
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio624477_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Audio624477_PlaylistManager(){
        super("Audio624477_PlaylistManager");
    }

    /**
     * Intercepts CANCEL before IntentService queues the intent, because queued work runs one item
     * at a time and a cancel would otherwise wait behind the load it targets.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        if(intent != null){
            String action = intent.getAction();
            if(ACTION_CANCEL.equals(action)){
                cancelled = true;

                if(loader != null){
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if(expander != null){
                    expander.cancel();
                }

                // stopSelf ends the service; onDestroy then flags the remaining worker objects.
                stopSelf();
            }
        }

        // The CANCEL intent is still queued, but onHandleIntent has no branch for it, so it does
        // nothing there.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate(){
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy(){
        // A loader is not marked cancelled while the status is SAVING, so destroying the service
        // does not flag a save in progress.
        if(status != PlaylistStatus.SAVING){
            if(loader != null && (loader.isLoading() || loader.isSaving())){
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if(expander != null && (expander.isPending() || expander.isExpanding())){
            expander.cancel();
        }

        super.onDestroy();
    }

    static boolean isLoading(ContextWrapper context){
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here and as saving in isSaving, since an expansion may end
        // with a save.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context){
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context){
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    protected void onHandleIntent(Intent intent){
        if(intent != null){
            final String action = intent.getAction();
            if(ACTION_LOAD.equals(action)){
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the one-day default applies; createLoadIntent always supplies
                // 0 instead.
                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                Playlist playlist = null;

                // A null or empty filename skips the loader and sends an ERROR broadcast with
                // status ERROR_LOADING.
                if(filename != null && !"".equals(filename)){
                    playlist = loadPlaylist(filename, maxAgeMilliSecs);
                }else{
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                    return;
                }

                // Checked after loading returns, because loadPlaylist returns null on cancel
                // without changing the status; this turns such a result into CANCELLED_LOADING.
                if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())){
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendErrorBroadcast(filename, null);
                    return;
                }

                // A null playlist here carries the reason that loadPlaylist set, such as STALE,
                // NOT_FOUND or ERROR_LOADING, in the NOT_LOADED broadcast's status extra.
                if(playlist != null){
                    sendLoadedBroadcast(filename, playlist);
                }else{
                    Intent errorIntent = new Intent();
                    errorIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    errorIntent.putExtra(EXTRA_STATUS, status.name());
                    errorIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(errorIntent);
                }
            }else if(ACTION_EXPAND.equals(action)){
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on the playlist a previous load or expand stored statically;
                // with none, control falls through to ERROR_EXPANDING.
                Playlist originalPlaylist = getLoadedPlaylist();
                String originalPlaylistId = null;
                boolean saveAfterExpanding = false;
                Playlist expandedPlaylist = null;
                if(originalPlaylist != null){
                    originalPlaylistId = originalPlaylist.id;
                    // A missing extra yields 0, which is not a valid resource id, so
                    // getStringArray would throw Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after expansion is requested only together with a non-empty filename;
                    // savePlaylist also rejects a null or empty one with ERROR_SAVING.
                    if(!"".equals(filename)){
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    if(cancelled){
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, originalPlaylist.id);
                        return;
                    }else if(originalPlaylist != null){
                        Resources res = getResources();
                        if(res != null){
                            // Stored in the field before expanding so a CANCEL arriving meanwhile
                            // can call cancel on it.
                            expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
                            if(expander != null){
                                String files[] = res.getStringArray(filesResId);
                                String titles[] = res.getStringArray(titlesResId);
                                String descriptions[] = res.getStringArray(descriptionsResId);
                                String trackTypes[] = res.getStringArray(trackTypesResId);

                                // Copies the playlist-level metadata the expander constructor does
                                // not take, so the expanded playlist keeps the original's
                                // description, image, artist, genre, folder and owner class.
                                expander.description = originalPlaylist.description;
                                expander.imageUrl = originalPlaylist.imageUrl;
                                expander.artist = originalPlaylist.artist;
                                expander.genre = originalPlaylist.genre;
                                expander.folder = originalPlaylist.folder;
                                expander.ownerClassName = originalPlaylist.ownerClassName;

                                // The four arrays are passed to expand as separate resources.
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Checked after expand, so a cancel during expansion discards the built
                    // playlist.
                    if(expander != null && expander.isCancelled()){
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, originalPlaylistId);
                        return;
                    }

                    if(expandedPlaylist != null){
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist. sendExpandedBroadcast then
                        // replaces the static playlist with it before the save runs.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        sendExpandedBroadcast(expandedPlaylist);

                        if(saveAfterExpanding){
                            // Saves the expanded playlist, not the original, using the filename
                            // from the EXPAND intent.
                            savePlaylist(expandedPlaylist, filename);
                        }

                        return;
                    }
                }

                // Reached when there is no loaded playlist, getResources returned null, or the
                // build produced null.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendErrorBroadcast(null, originalPlaylistId);
            }else if(ACTION_SAVE.equals(action)){
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever playlist is currently stored statically; if none, savePlaylist
                // reports ERROR_SAVING.
                Playlist playlist = getLoadedPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);

            }
        }
    }

    /**
     * Returns null for cancel, failure, staleness or a missing file, and records the cause in the
     * status, except on cancel, where the caller sets it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs){
        loader = new Playlist.PlaylistLoader();
        if(loader == null){
            return null;
        }

        Playlist playlist = null;
        try{
            // Taken before load, so the time spent reading the file does not count toward the
            // playlist's age.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            if(loader.isCancelled() || loader.isFailed()){
                if(loader.isFailed()){
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }

            // a positive max age rejects playlists saved too long ago or in the future
            long cachedAgeMilliSecs = now - loader.timestamp;
            // Example: with a one-day max age and a playlist saved two days ago, the age is
            // 172,800,000 ms, which is above 86,400,000, so the status becomes STALE and null is
            // returned.
            if(maxAgeMilliSecs > 0 && (cachedAgeMilliSecs < 0 || cachedAgeMilliSecs > maxAgeMilliSecs)){
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }

            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);

            // AudioService hears about the playlist before the LOADED broadcast goes out.
            AudioService.onPlaylistLoaded(playlist);
        }catch (FileNotFoundException e){
            playlist = null;
            setStatus(PlaylistStatus.NOT_FOUND);
        }catch(IOException e){
            e.printStackTrace();
            playlist = null;
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Shared by the SAVE action and by expand-then-save; each outcome ends with a SAVED or ERROR
     * broadcast, except when the loader check returns early.
     */
    private void savePlaylist(Playlist playlist, String filename){
        if(playlist == null || filename == null || "".equals(filename)){
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Replaces the loader field with one wrapping the playlist to save; onDestroy will not
        // flag it while the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if(loader == null){
            return;
        }

        try{
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            sendSavedBroadcast(filename);
        }catch(IOException e){
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        }
    }

    /**
     * Sets the field first so broadcasts built right after this call carry the new status name.
     */
    private void setStatus(PlaylistStatus status){
        this.status = status;
        putStatus(PREFS_KEY_STATUS, status);
    }

    static PlaylistStatus readStatus(ContextWrapper context){
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if(prefs != null && prefs.contains(PREFS_KEY_STATUS)){
            // valueOf throws IllegalArgumentException if the stored string matches no
            // PlaylistStatus constant.
            result = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    private void putStatus(String key, PlaylistStatus status){
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if(prefs != null){
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null){
                editor.putString(key, status.name());
                // commit writes synchronously, so a readStatus call after this returns sees the
                // new value.
                editor.commit();
            }
        }
    }

    private void sendErrorBroadcast(String filename, String playlistId){
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status extra explains the error, such as CANCELLED_EXPANDING or ERROR_SAVING, and
        // the filename or playlist id identify the request.
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null){
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null){
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(errorIntent);
    }

    private void sendLoadedBroadcast(String filename, Playlist playlist){
        if(playlist != null){
            Intent loadedIntent = new Intent();
            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

            // Stored before sending so receivers that call getLoadedPlaylist during the broadcast
            // get this playlist.
            setLoadedPlaylist(playlist);

            loadedIntent.putExtra(EXTRA_FILENAME, filename);
            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(loadedIntent);
        }
    }

    private void sendSavedBroadcast(String filename){
        Intent savedIntent = new Intent();
        savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(savedIntent);
    }

    private void sendExpandedBroadcast(Playlist playlist){
        if(playlist != null){
            Intent expandedIntent = new Intent();
            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

            setLoadedPlaylist(playlist);

            // The expanded broadcast carries only the id; receivers fetch the playlist itself
            // through getLoadedPlaylist.
            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(expandedIntent);
        }
    }

    /**
     * Matches the prefix of the action and broadcast names, so callers can build or match those
     * strings from it.
     */
    public static String getPrefix(){
        return ("com.mivorio.dev783800.app1072122.Audio624477.PlaylistManager.");
    }
}
