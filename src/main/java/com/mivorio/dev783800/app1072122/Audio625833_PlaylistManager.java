/*
 * An IntentService that loads, expands and saves playlists on its worker thread and reports each
 * outcome as a local broadcast. Every step records a status both in a volatile field and in
 * private shared preferences, so the static helpers such as readStatus can answer for callers
 * outside the service. The playlist last loaded or expanded is kept in a static field, and EXPAND
 * and SAVE both read it, so a load or a setLastPlaylist call has to come first. Cancel intents are
 * acted on in onStartCommand on the main thread, which flags the running loader or expander;
 * onHandleIntent checks those flags only after the work returns.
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

public class Audio625833_PlaylistManager extends IntentService {

	/**
	 * Common prefix of the action and broadcast names below; the EXTRA_ names use a shorter prefix
	 * that lacks the Audio625833 part.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev783800.app1072122.Audio625833.PlaylistManager.";
	}

    /**
     * Reads the status that saveStatus last wrote to the same preferences file and key, so it
     * works from any context in the app; it returns UNKNOWN when nothing has been stored yet. The
     * stored text must be an enum constant name, as setStatus writes it, or valueOf throws.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev783800.app1072122.Audio625833.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Shared by every service instance and caller. It is written by broadcastPlaylistLoaded, by a
     * successful expand and by setLastPlaylist, and it is the input for EXPAND and SAVE.
     */
    private static Playlist lastPlaylist;
    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }
    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }


	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a cancel intent and never reset, so every later load or expand handled by this
	 * instance reports itself as cancelled.
	 */
	private volatile boolean cancelled = false;
    private LocalBroadcastManager broadcaster;
    /**
     * Replaced on each load or save and kept afterwards, so that cancel and onDestroy can mark
     * whichever loader is current.
     */
    private volatile Playlist.PlaylistLoader storage;
    private volatile Playlist.PlaylistExpander expander;

	static final String ACTION_EXPAND = "com.mivorio.dev783800.app1072122.Audio625833.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "com.mivorio.dev783800.app1072122.Audio625833.PlaylistManager.action.SAVE";
    private static final String ACTION_LOAD = "com.mivorio.dev783800.app1072122.Audio625833.PlaylistManager.action.LOAD";
	static final String ACTION_CANCEL = "com.mivorio.dev783800.app1072122.Audio625833.PlaylistManager.action.CANCEL";

    private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev783800.app1072122.Audio625833.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev783800.app1072122.Audio625833.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev783800.app1072122.Audio625833.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev783800.app1072122.Audio625833.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String ACTION_ERROR = "com.mivorio.dev783800.app1072122.Audio625833.PlaylistManager.broadcast.ERROR";

	public static final String EXTRA_STATUS = "com.mivorio.dev783800.app1072122.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev783800.app1072122.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev783800.app1072122.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev783800.app1072122.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev783800.app1072122.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILENAME = "com.mivorio.dev783800.app1072122.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev783800.app1072122.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev783800.app1072122.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev783800.app1072122.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public Audio625833_PlaylistManager() {
		super("Audio625833_PlaylistManager");
	}

    static Intent createLoadIntent(Context context, String playlistFile) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio625833_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFile);
        // A max age of 0 means the saved playlist never goes stale
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// LOAD sets LOADING, runs loadPlaylist, then sends exactly one of the loaded,
			// not-loaded, cancelled or error broadcasts.
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// A missing or empty name fails at once with ERROR_LOADING; when the name is null,
				// the error broadcast carries no filename extra.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked only after loading returns, so it overrides whatever
					// status loadPlaylist set, even FRESH, and lastPlaylist is then left
					// unchanged.
					if (cancelled || storage != null && storage.isCancelled() || expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
                        if (playlist != null) {
                            broadcastPlaylistLoaded(filename, playlist);
						} else {
							Intent broadcast = new Intent();
							broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(broadcast);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// EXPAND builds a new playlist from lastPlaylist's metadata plus four string-array
				// resources whose ids arrive as extras.
				setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = lastPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playListId = playlist.id;
                Playlist expanded = null;

                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs the flag and a filename that is not empty; a null filename passes
                // this test, and savePlaylist then rejects it with ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // Catches a cancel that arrived before this intent started.
                if (cancelled) {
                    cancelExpanding(null, playListId);
                    return;
                } else {
                    Resources res = getResources();
                    if (res != null && playlist != null) {
                        // The expander receives the source playlist's id and name, and then its
                        // other metadata, before the arrays are expanded into tracks.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (expander != null) {
                            String[] filenames = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] types = res.getStringArray(trackTypesResId);
                            expander.artist = playlist.artist;
                            expander.imageUrl = playlist.imageUrl;
                            expander.description = playlist.description;
                            expander.copyright = playlist.copyright;
                            expander.folder = playlist.folder;
                            expander.ownerClassName = playlist.ownerClassName;
                            expanded = expander.expand(filenames, titles, descriptions, types).build();
                        }
                    }
                }

                // A cancel that arrives during expand reaches the expander through onStartCommand
                // and is only seen here; the expanded result is then discarded.
                if (expander != null && expander.isCancelled()) {
					cancelExpanding(null, playListId);
					return;
				}

				if (expanded == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playListId);
					return;
				}

				// AudioService is told first; after that lastPlaylist is replaced and the new id
				// is broadcast.
				setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(expanded);

				if (expanded != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					lastPlaylist = expanded;
					broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
					broadcaster.sendBroadcast(broadcast);
				}

				if (!saveAfterExpanding)
					return;

				// Saves the expanded playlist, which is now also lastPlaylist; the status ends as
				// SAVED or ERROR_SAVING.
				savePlaylist(expanded, filename);

			} else if (ACTION_SAVE.equals(action)) {
				// SAVE writes whatever lastPlaylist holds at this moment.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(lastPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

    /**
     * Returns a playlist only on the FRESH path; every other outcome returns null and leaves the
     * reason in status.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        storage = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (storage != null) {

            try {
                // Age is measured from before the load. With maxAge at one day (86,400,000 ms) and
                // a file stamped 25 hours earlier, fileAge is 90,000,000, so the status is STALE.
                // A timestamp in the future gives a negative age and is also stale.
                long now = System.currentTimeMillis();

                storage.load(this, filename);

                if (storage.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                } else if (!storage.isCancelled()) {
                    long fileAge = now - storage.timestamp;
                    if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = storage.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // Hand the loaded playlist to the audio service
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        }
        return playlist;
    }

    /**
     * error stays true unless save completes. A null playlist, a null or empty filename, or an
     * IOException all end in ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean error = true;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing storage lets cancel reach this save; onDestroy instead leaves it alone
            // while the status is SAVING.
            storage = new Playlist.PlaylistLoader(playlist);
            if (storage != null)
                try {
                    storage.save(this, filename);
                    error = false;
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }

        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void cancelExpanding(String filename, String playListId) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(filename, playListId);
    }

    /**
     * This is the only place a loaded playlist becomes lastPlaylist, which makes it the input for
     * later expand and save intents.
     */
    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(ACTION_PLAYLIST_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            lastPlaylist = playlist;
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(broadcast);
        }
    }

	/**
	 * Writes the field and the preferences together, so the status in the error broadcasts and the
	 * one readStatus returns agree.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
        saveStatus("STATUS", status);
	}

    private void saveStatus(String name, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev783800.app1072122.Audio625833.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                // commit writes synchronously, so a readStatus call made right after this sees the
                // new value.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcast);
    }

    /**
     * Carries the current status, which each caller sets just before calling; filename and id are
     * added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(broadcast);
    }

	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a cancel takes
	 * effect while an earlier intent is still running. The cancel intent is then queued anyway,
	 * and its branch in onHandleIntent does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (storage != null)
                    storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreate() {
		super.onCreate();
        // Runs before any intent is delivered, so broadcaster is always set by the time
        // onHandleIntent sends anything.
        broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
        // Stops a running load, or a save that has not set SAVING, and cancels an expander that is
        // pending or running, so that work ends with the service.
        if (status != PlaylistStatus.SAVING && storage != null && (storage.isLoading() || storage.isSaving()))
            storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isPending() || expander.isExpanding()))
			expander.cancel();
		super.onDestroy();
	}
}
