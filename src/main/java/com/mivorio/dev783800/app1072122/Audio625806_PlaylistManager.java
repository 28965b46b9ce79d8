/*
 * Loads, expands and saves a playlist on the service's worker thread, recording each step's status
 * both in a volatile field and in private shared preferences so any component with a context can
 * poll it through the static helpers. A load reads a file through a PlaylistLoader, optionally
 * rejects it as too old, hands it to AudioService and stores it as the static current playlist. An
 * expand builds a new playlist from four string-array resources plus the current playlist's
 * metadata, replaces the current playlist and may then save it. Cancel intents are caught on the
 * main thread in onStartCommand, which flags the live loader or expander that the worker thread
 * checks after each step. Outcomes reach listeners as local broadcasts whose actions start with
 * getPrefix().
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

public class Audio625806_PlaylistManager extends IntentService {

	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev783800.app1072122.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_FILENAME = "com.mivorio.dev783800.app1072122.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev783800.app1072122.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev783800.app1072122.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev783800.app1072122.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev783800.app1072122.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.mivorio.dev783800.app1072122.PlaylistManager.extra.STATUS";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev783800.app1072122.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev783800.app1072122.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Set on the main thread by a cancel intent and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives this service instance; load and expand replace it on success, and
	 * expand and save read it as their input.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Holds the expansion in progress so onStartCommand and onDestroy can cancel it from the main
	 * thread.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Holds the load or save in progress for the same cross-thread cancellation.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * In-memory copy of the last status; its name goes into every failure broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private static final String ACTION_LOAD = "com.mivorio.dev783800.app1072122.Audio625806.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev783800.app1072122.Audio625806.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev783800.app1072122.Audio625806.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev783800.app1072122.Audio625806.PlaylistManager.action.CANCEL";

	/**
	 * Puts 0 for the age limit, which turns the age check off; a load intent without this extra
	 * gets the one-day default in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio625806_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0: no maximum age
		return intent;
	}

	public Audio625806_PlaylistManager() {
		super("Audio625806_PlaylistManager");
	}

	/**
	 * Assigned in onCreate, which runs before any intent reaches onHandleIntent.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	// This is called in the service worker thread
	private Playlist loadPlaylist(String inFilename, long inMaxAgeMillis) {
		// Returns null on stale, missing, failed or cancelled loads; the status set here tells
		// callers which case occurred.
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading, so the age is measured from when the load began rather
				// than when it finished.
				long start = System.currentTimeMillis();
				loader.load(this, inFilename);

				// If the loader was cancelled, the status is left unchanged and null is returned. A
				// failed loader ends in ERROR_LOADING.
				if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				} else if (!loader.isCancelled()) {
					// With maxAge 86,400,000 and a file timestamp 90,000,000 ms before start, age
					// exceeds the limit and the result is STALE with null returned; a timestamp
					// after start gives a negative age and is also STALE.
					long age = start - loader.timestamp;
					if (inMaxAgeMillis > 0 && (age < 0 || age > inMaxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// Caught ahead of IOException, its superclass, so a missing file reports NOT_FOUND
				// instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private static final String PREF_STATUS = "STATUS";
	/**
	 * Reads the persisted status, giving UNKNOWN when none was ever written; the stored name must
	 * match a constant, otherwise valueOf throws IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
			"com.mivorio.dev783800.app1072122.Audio625806.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			String name = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(name);
		}
		return status;
	}

	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	static void setCurrentPlaylist(Playlist playlist) { Audio625806_PlaylistManager.currentPlaylist = playlist; }

	/**
	 * These checks read shared preferences, so callers need only a context, not a reference to the
	 * running service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus stat = getStatus(context);
		return stat == PlaylistStatus.LOADING
			|| stat == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus stat = getStatus(context);
		return stat == PlaylistStatus.SAVING
			|| stat == PlaylistStatus.EXPANDING;
	}

	@Override // IntentService
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override // IntentService
	public void onDestroy() {
		// A save in progress is left to finish; only loads and pending or running expansions are
		// cancelled here.
		if (status != PlaylistStatus.SAVING
				&& loader != null
				&& (loader.isLoading() || loader.isSaving())) { // Cancel load transaction
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null
				&& (expander.isPending() || expander.isExpanding())) { // Cancel expansion transaction
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override // IntentService
	// Called in worker thread
	protected void onHandleIntent(Intent intent) {
		// Intents run one at a time in arrival order, so an expand queued after a load sees the
		// playlist that load stored.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) { // Load playlist from local file
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Max age in milliseconds for the local file to count as fresh
				// (Negative or 0 means no limit)
				// The one-day default applies only when the extra is absent. A value of 0 or less
				// disables the age check.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge); // Synchronous call in service worker thread
					// Any of three sources counts as cancellation: the service flag, the loader,
					// or an expander left by an earlier expand in this instance.
					if (!cancelled
						&& (loader == null || !loader.isCancelled())
						&& (expander == null || !expander.isCancelled())) { // Load or expansion not cancelled
						// A null result here covers STALE, NOT_FOUND and ERROR_LOADING; the status
						// name in the broadcast tells them apart.
						if (playlist != null) { // Load succeeded
							// Save playlist to static instance
							if (playlist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(getPrefix() + "broadcast.PLAYLIST_LOADED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before sending, so receivers calling getCurrentPlaylist
								// already get the new playlist.
								setCurrentPlaylist(playlist);
								broadcast.putExtra(EXTRA_FILENAME, filename);
								broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcast);
							}
						} else { // Load failed, send an intent back to UI with failure info
							Intent broadcast = new Intent();
							broadcast.setAction(getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcast);
						}
					} else { // cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else { // filename null or empty
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) { // Expand playlist (generate tracks)
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					Playlist newPlaylist = null;
					final String playlistId = playlist.id;
					// A missing resource extra gives 0, which getStringArray rejects with
					// Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check, so with the extra set to true
					// savePlaylist still runs and reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) { // cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							// Stored in the field before expand runs so a cancel arriving
							// meanwhile reaches this expander.
							expander = new Playlist.PlaylistExpander(
								playlist.id, playlist.name);
							if (expander != null) {
								String[] files =
									res.getStringArray(filesResId);
								String[] titles =
									res.getStringArray(titlesResId);
								String[] descriptions =
									res.getStringArray(descriptionsResId);
								String[] trackTypes =
									res.getStringArray(trackTypesResId);
								// Copies the source playlist's metadata so the expanded playlist
								// keeps it.
								expander.artist = playlist.artist;
								expander.imageUrl = playlist.imageUrl;
								expander.album = playlist.album;
								expander.genre = playlist.genre;
								expander.folder = playlist.folder;
								expander.ownerClassName = playlist.ownerClassName;
								newPlaylist = expander.expand(
									files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Cancellation is checked before the result, so a cancelled expansion never
					// replaces the current playlist.
					if (expander != null && expander.isCancelled()) { // Expansion cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (newPlaylist != null) { // Expansion succeeded
							setStatus(PlaylistStatus.EXPANDED);

							// AudioService gets the new playlist before the UI is told.
							AudioService.onPlaylistExpanded(newPlaylist);

							// Re-send updated playlist object to UI
							if (newPlaylist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(getPrefix() + "broadcast.PLAYLIST_EXPANDED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								setCurrentPlaylist(newPlaylist);
								broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
								broadcastManager.sendBroadcast(broadcast);
							}

							// Runs on the same worker thread after the broadcast, moving the
							// status from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
							if (saveAfterExpanding)
								savePlaylist(newPlaylist, filename);
						} else { // Expansion failed
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else { // No playlist to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever playlist was last loaded or expanded; savePlaylist reports
				// ERROR_SAVING if there is none.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist,
					intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand
			}
		}
	}

	/**
	 * commit writes synchronously, so getStatus sees the new value as soon as this returns, at the
	 * cost of blocking the worker thread.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(PREF_STATUS, status);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) { // Cancel pending load or expansion
				this.cancelled = true;
				if (this.loader != null) { // Cancel load transaction
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expander != null) { // Cancel expansion transaction
					this.expander.cancel();
				}
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Reads the status field, so setStatus must be called first; filename and playlist id are
	 * added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(getPrefix() + "broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Stores the enum name in the same preference file that getStatus reads back with valueOf.
	 */
	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences pref = getSharedPreferences(
			"com.mivorio.dev783800.app1072122.Audio625806.PlaylistManager", Context.MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Replaces the loader with one wrapping the playlist; because the status is SAVING, onDestroy
	 * does not cancel it.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	private void broadcastPlaylistSaved(String inFilename) {
		Intent broadcast = new Intent();
		broadcast.setAction(getPrefix() + "broadcast.PLAYLIST_SAVED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, inFilename);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Receivers register for this prefix plus a suffix, for example getPrefix() +
	 * "broadcast.ERROR".
	 */
	public static String getPrefix() {
		return "com.mivorio.dev783800.app1072122.Audio625806.PlaylistManager.";
	}
}
