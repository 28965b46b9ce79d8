/*
 * Shows a playlist of audio tracks in a RecyclerView above a bar of playback controls, and drives
 * playback by binding to AudioService and sending it play, pause, stop, previous and next intents.
 * The playlist is either built at once from resource arrays in onCreate or, when those arrays mark
 * it expandable, loaded or expanded by the Audio625806_PlaylistManager service, which answers
 * through local broadcasts handled by PlaylistManagerReceiver. A second binding to
 * AudioCacheService lets CacheSyncTask match each track's cache record against the files on disk
 * and the service's play state. Services and receivers are bound or registered in onStart and
 * released in onStop, shuffle and repeat modes persist in shared preferences so new playlists
 * inherit them, and the track info dialog's texts survive recreation through the saved instance
 * state.
 */
package com.mivorio.dev783800.app1072122;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the control buttons and as the adapter's row click and
 * context menu listener. The adapter reports a row position, and every playlist action goes
 * through that index into currentPlaylist.
 */
public class Audio625806 extends MivorioActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    // Permission request ids
    private static final int REQUEST_RINGTONE = 1;
    /**
     * The three sound codes serve twice: trySetSound uses them to pick the RingtoneManager type,
     * and they are the permission request code, so onRequestPermissionsResult can tell which sound
     * the grant was for.
     */
    private static final int REQUEST_NOTIFICATION = 2;
    /**
     * Group ids 1, 2 and 3 in the context menu line up with these codes, though
     * onContextItemSelected maps them by explicit cases.
     */
    private static final int REQUEST_ALARM = 3;
    /**
     * Only used as the startActivityForResult code for the system write-settings screen; it sits
     * apart from 1 to 3 so the two results never collide.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // Dialog ids
    static final int DIALOG_TRACK_INFO = 2;
    /**
     * Shown while a track info lookup runs. Its onPrepareDialog starts the background task, and
     * showTrackInfo removes it before showing DIALOG_TRACK_INFO.
     */
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    // PlayerUi theming
    int themeColor = -1;
    /**
     * Starting tint for the controls until applyColors replaces it from the toolbar theme or the
     * toolbar swatch.
     */
    private int tintColor = -536870913;
    /**
     * Colour of a mode indicator whose mode is off; applyColors derives it from the toolbar
     * theme's secondary text colour, falling back to tintColor.
     */
    private int accentColor = -536870913;
    /**
     * Background colour reported by onToolbarSwatchReady and applied to the music controls layout.
     */
    private int swatchColor;

    /** Where we store persistent preferences */
    static final String PREFS_NAME = "com.mivorio.dev783800.app1072122.AudioActivity";

    /** The file name we use for our json playlist */
    static final String PLAYLIST_FILENAME = "Audio625806_playlist.json";

    /** The shared cache file that is merged in */
    static final String audio_cache_FILENAME = "audio_cache.dat";

    /** The id we use for our cache file */
    static final String CACHE_FILENAME = "Audio625806_cache.dat";

    /** The current active playlist */
    private Playlist currentPlaylist;

    private CacheItemHolder cacheItemHolder;

    /** The service we use to get and play audio */
    private AudioService audioService;

    /** The cache service we use to cache audio */
    private AudioCacheService cacheService;
    /**
     * Set on cache service connection and cleared in onStop; onStart binds the cache service again
     * only while it is false.
     */
    private boolean cacheBound;

    /** The permission we were waiting on */
    private int pendingSoundType = -1;

    /** The track to set the sound to */
    private int pendingTrackIndex = -1;

    /**
     * Read fresh from the podcast preferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast is kept and its text replaced, so quickly toggling modes updates the message on
     * screen rather than queueing several toasts.
     */
    private Toast toast = null;

    /**
     * Last text given to setTrackTitle. It is saved across recreation and compared with the
     * no-track string to decide whether a new title may overwrite it.
     */
    private String statusText;

    /** The receiver we use to determine when playback state changes */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Each of the three receivers is created and registered in onStart only while null and is
     * unregistered and nulled in onStop, so at most one registration of each is live.
     */
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Receives the ringtone service's success and error broadcasts.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    /** Our broadcast bus */
    private LocalBroadcastManager broadcastManager;
    /**
     * Set by the audio connection callbacks. Together with bindRequested it keeps onStart from
     * binding a second time while a bind is still waiting to connect.
     */
    private boolean serviceBound = false;
    /**
     * True from the moment a bind is issued until onStop unbinds, covering the gap before
     * onServiceConnected sets serviceBound.
     */
    private boolean bindRequested = false;

    /**
     * A fresh task is started on each cache service connection and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Inflated when DIALOG_TRACK_INFO is created and filled in onPrepareDialog;
     * onSaveInstanceState also reads its scroll view to save the offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info description, saved with the instance state and reapplied
     * after the dialog is prepared.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo texts are written by showTrackInfo or restored from the bundle and read only
     * by onPrepareDialog, where a null or empty value hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. Non-null means a lookup is under way; it is saved so a
     * recreated activity opens the progress dialog again and restarts the lookup.
     */
    AudioItem pendingItem;

    /**
     * True while the track info dialog is up; its OK button and its cancel both clear it.
     */
    boolean showingTrackInfo;

    /**
     * The running lookup task, kept so cancelling the progress dialog or destroying the activity
     * can cancel it.
     */
    BlinkTask infoTask;

    // Stream URL for which the metadata lookup is skipped
    volatile String lastBadHtml;

    /**
     * Each of these flags gates both adding its entry in onItemContextMenu and acting on that
     * entry in onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the share action is pinned to the toolbar or removed
     * from the menu.
     */
    private boolean shareMenuEnabled = true;

    /**
     * Flipped by blinkRunnable on each run, so the current time view alternates between visible
     * and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Built on the thread that creates the activity, the main thread, so runnables posted from
     * lookup callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * Row to start once both the playlist and the audio service are ready, or -1 for none.
     * onServiceConnected or refreshList, whichever first sees both, consumes it.
     */
    private int autoPlayTrack = -1;

    private static boolean enabled = true;

    /**
     * Shared by every instance; consulted only by isParentReachable.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * True when the track resource arrays need the playlist manager to expand them. It decides
     * whether the playlist is loaded through the manager, saved in onStop and refreshed in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played once the service and playlist are ready; onCreate sets it to
     * false.
     */
    private boolean autoPlayFirst;
    /**
     * Set when the activity is about to be retained across a configuration change and cleared at
     * the next onPause.
     */
    private boolean retainingInstance;

    /**
     * Its adapter is an AudioListAdapter created lazily in refreshList; many methods cast
     * getAdapter() back to that type or check it for null.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Only set when needRefreshAction is true; while it is null startRefreshAnimation just records
     * refreshPending.
     */
    private MenuItem refreshMenuItem;
    /**
     * A refresh animation asked for before the menu existed; onCreateOptionsMenu starts it once
     * the item is found. Saved with the instance state.
     */
    private boolean refreshPending;
    /**
     * True for expandable playlists; without it onCreateOptionsMenu removes the refresh action.
     */
    private boolean needRefreshAction;

    /**
     * Looked up again in refreshPlayerUi and resetProgress and nulled in onStop, so every use
     * checks it for null.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Audio625806_activity_title); }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() { return false; }

    /**
     * Delegates to the shared ParentChecker with the key "material".
     */
    @Override
    protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    /**
     * Binding callbacks for AudioService. On connect it takes the service from the binder, redraws
     * the player, reconciles playlists and then consumes any pending autoplay request.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder boundService) {
            // The binder carries a reference to the service. If get() yields null, the later null
            // checks skip the playlist steps, though refreshPlayerUi still runs.
            audioService = (AudioService) ((ServiceBinder) boundService).serviceRef.get();
            serviceBound = true;
            // Runs before the playlists are reconciled, so it reflects whatever playlist the
            // service held when it connected.
            refreshPlayerUi();
            // If we are paused blink the current time
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() ==
                    AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (currentPlaylist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A missing or empty service playlist falls to the else branch, which hands ours
                // to the service; a non-empty one that does not match ours is left untouched.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (currentPlaylist.matches(servicePlaylist)) {
                        // It's the same track info, but it could have changed
                        currentPlaylist = servicePlaylist;
                        // flowMode 0 is the value the play handlers label a manual user flow, and
                        // auto start is switched off alongside it whenever this class hands the
                        // service a playlist.
                        audioService.flowMode = 0;
                        audioService.setAutoStart(false);
                        // Make sure the list is showing the same playlist
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        // The adapter exists only after refreshList has run, so it may still be
                        // null here.
                        if (adapter!=null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    // Make sure the audio service has the current playlist
                   audioService.setPlaylist(currentPlaylist);
                   audioService.flowMode = 0;
                   audioService.setAutoStart(false);
                }
                // If we have something to autoplay start playback for that now, unless, as in
                // refreshList, the service is playing, or paused on this playlist
                if (autoPlayTrack >= 0) {
                    // Compares after the reconciliation above, so a service that held an empty
                    // playlist now holds ours and counts as playing it.
                    boolean playingCurrentPlaylist = currentPlaylist.matches(audioService.getPlaylist());
                    // Parses as stopped, or paused on another playlist. A stopped service starts
                    // the track, while a service paused on this playlist keeps its place and is
                    // not restarted.
                    if (audioService.isStopped() || audioService.isPaused() && !playingCurrentPlaylist) {
                        playTrack(autoPlayTrack);
                    }
                    // The request is consumed whether or not playback began, so a later
                    // refreshList does not try it again.
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst) {
                    // Unlike autoPlayTrack, track 0 is played here without the stopped-or-paused
                    // check.
                    playTrack(0);
                    autoPlayFirst=false;
                }
            }
            // Set our shuffle mode indicator
            updateShuffleIndicator(getShuffleMode());
            // Set our repeat mode indicator
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };

    /**
     * Merges the shared audio_cache.dat before selecting this screen's own cache file, then syncs
     * the tracks' cache records. A disconnect also drops cacheItemHolder.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder boundService) {
            cacheService = (AudioCacheService) ((ServiceBinder) boundService).serviceRef.get();
            cacheBound = true;
            // The shared file is merged into the service's records first, then this screen's own
            // cache file is selected for later reads and writes.
            cacheService.loadAndMerge(audio_cache_FILENAME);
            cacheService.selectFile(CACHE_FILENAME);
            // If the adapter already exists it gets the service now; an adapter created later by
            // refreshList receives it through its constructor.
            if (recyclerView.getAdapter() != null) {
                ((AudioListAdapter) recyclerView.getAdapter()).setCacheItemHolder(cacheService);
            }
            // A new task each connection, since an AsyncTask instance can execute only once.
            cacheSyncTask = new CacheSyncTask();
            // The task reads the playlist and both services through this field.
            cacheSyncTask.activity = Audio625806.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // cacheService itself is not cleared, so later null checks on it still pass after a
            // disconnect.
            cacheItemHolder = null;
        }
    };

    /**
     * Started by startBlinking while playback is paused and stopped by stopBlinking. Each run
     * flips the current time view, so the paused position blinks.
     */
    private DelayedRunnable blinkRunnable = new DelayedRunnable(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView!=null) {
                // The view takes the flag's state before it is flipped: with blinkVisible false
                // the view is hidden and the flag becomes true, so the next run shows it again.
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Moves the seek bar and current time to the service's position once a second. It reschedules
     * itself only while the service is playing, so a pause or stop ends the loop and
     * refreshPlayerUi starts it again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            // Keep looping as long as the track is playing
            if (audioService!=null) {
                if (seekBar!=null) {
                    int progress = audioService.getCurrentPosition();
                    // -1 means the service has no position to report, so the time text falls back
                    // to 0:00.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                    else {
                        seekBar.setProgress(progress);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Posted on the seek bar, so a later refreshPlayerUi that finds a new bar
                        // posts a new loop there.
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text: the title, then artist, album and year in brackets joined by ", ",
     * then the URL if shareable, all wrapped in listening_to. For a title "Song", album "LP" and
     * nothing else it gives "Song (LP)". Null or empty parts are left out with their separators.
     */
    private String getListeningText(AudioItem audioItem) {
        String result = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length()>0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length()>0;
                boolean hasAlbum = album != null && album.length()>0;
                boolean hasYear = year != null && year.length()>0;
                // The opening bracket is added only if at least one of the three parts will follow
                // it; the matching check below closes it.
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                }
                // Each chain starts from the first part present, so a comma only ever sits between
                // two parts that exist.
                if (hasArtist) {
                    title += artist;
                    if (hasAlbum) {
                        title += ", ";
                        title += album;
                    }
                    if (hasYear) {
                        title += ", ";
                        title += year;
                    }
                } else if (hasAlbum) {
                    title += album;
                    if (hasYear) {
                        title += ", ";
                        title += year;
                    }
                } else if (hasYear) {
                    title += year;
                }
                if (hasArtist || hasAlbum || hasYear) {
                    title += ")";
                }
                if (audioItem.hasShareableUrl()) {
                    // The title is non-empty on this branch, so a space always separates it from
                    // the URL.
                    if (title.length()>0) {
                        title += " ";
                    }
                    title += audioItem.url;
                }
                result = title;
            } else {
                // Without a title the URL stands alone; with neither, result stays empty.
                String url = audioItem.url;
                if (url != null && url.length()>0) {
                    result = audioItem.url;
                }
            }
        }
        // The result is always wrapped in listening_to, even when it is empty.
        return getString(R.string.listening_to, result);
    }

    /** Set a sound - get permission if needed */
    private void trySetSound(int soundType, int trackIndex) {
        // Save these for later.
        pendingSoundType = soundType;
        // The pair is stored before any dialog or request, because the permission result and the
        // rationale dialog read it later instead of these parameters.
        pendingTrackIndex = trackIndex;
        // WRITE_EXTERNAL_STORAGE is still checked after write settings were allowed; both are
        // needed before SetRingtoneService is started.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") !=
                PackageManager.PERMISSION_GRANTED) {
            // We don't have the permission yet. If we need to explain why, do that.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                // On OK the request is repeated with the stored sound type as its code; any other
                // button or a cancel clears the pending pair.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // Ok, let's try again
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Audio625806.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingSoundType);
                                        break;
                                    }
                                    // We're done
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingSoundType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                    default: {
                                        pendingSoundType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, just do the request
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        soundType);
            }
            // Returns with the pair still set, so onRequestPermissionsResult can finish the job
            // once the user answers.
            return;
        }
        // We have permission
        switch (soundType) {
            // Uses pendingTrackIndex, which equals trackIndex at this point; the pair is cleared
            // afterwards in every case.
            case REQUEST_RINGTONE: {
                setSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case REQUEST_NOTIFICATION: {
                setSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case REQUEST_ALARM: {
                setSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
        }
        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the stored JSON playlist. The answer comes back as
     * a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver, and the
     * latter starts an expansion.
     */
    private void loadPlaylist(long maxAge) {
        Intent playlistIntent = new Intent("com.mivorio.dev783800.app1072122.Audio625806.PlaylistManager.action.LOAD", null,
                this, Audio625806_PlaylistManager.class);
        playlistIntent.putExtra("com.mivorio.dev783800.app1072122.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Expand the playlist if the stored one is older than the passed max age
        playlistIntent.putExtra("com.mivorio.dev783800.app1072122.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(playlistIntent);
    }

    private boolean differsFromLastBadHtml(String html) {
        // False for a null URL and for the URL stored in lastBadHtml; while lastBadHtml is null
        // any non-null URL differs.
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Called with a lookup's result. It clears the task and pending item at once so a cancel or a
     * state save no longer sees the lookup, then posts the dialog work to handler so it runs on
     * the main thread.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(
                    new Runnable() {
                        @Override
                        public final void run() {
                            // removeDialog discards the progress dialog so it is created afresh
                            // the next time it is shown.
                            Audio625806.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                            String doAlbum = "";
                            String doArtist = "";
                            String doYear = "";
                            String doShoutcast = "";
                            String doTitle;
                            // Do we have info from the url?
                            if (info != null && info != StreamInfo.empty()) {
                                // With a song title from the stream, the item title gets the song
                                // title two line breaks below it; without one the item title is
                                // used alone.
                                String lineSeparator = System.getProperty("line.separator");
                                doTitle = (info.getSongTitle().length() > 0?item.title+lineSeparator+lineSeparator+info.getSongTitle():item.title);
                                // The first line reads online for any non-zero serverStatus and
                                // offline for 0, followed by listeners, peak, maximum and bitrate
                                // on their own lines.
                                doShoutcast = getString(info.serverStatus!=0?R.string.metadata_status_online:R.string.metadata_status_offline)+lineSeparator+
                                        getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)+lineSeparator+
                                        getString(R.string.metadata_peak_listeners, info.peakListeners)+lineSeparator+
                                        getString(R.string.metadata_max_listeners, info.maxListeners)+lineSeparator+
                                        getString(R.string.metadata_bitrate, info.bitrate);
                            }
                            else {
                                // We have no info from the url
                                doTitle = item.title;
                            }
                            // Artist, album and year stay empty on this path, so onPrepareDialog
                            // hides those three sections.
                            trackInfoTitle = doTitle;
                            trackInfoShoutcast = doShoutcast;
                            trackInfoArtist = doArtist;
                            trackInfoAlbum = doAlbum;
                            trackInfoYear = doYear;
                            trackInfoDescription = item.description;
                            // Each newly shown info dialog starts scrolled to the top.
                            trackInfoScrollY = 0;
                            showingTrackInfo=true;
                            showDialog(DIALOG_TRACK_INFO);
                            differsFromLastBadHtml(item.url);
                        }
                    }
            );
        }
    }

    /** Ends the running lookup, so cancelling and saving state no longer see it. */
    static void clearTrackInfoTask(Audio625806 audio) {
        // Nulling pendingItem also keeps onSaveInstanceState from saving the item, so a recreated
        // activity does not restart the lookup.
        audio.infoTask = null;
        audio.pendingItem = null;
    }

    static void resetTrackInfoScroll(Audio625806 audio) {
        // Sends the next prepared track info dialog back to the top.
        audio.trackInfoScrollY = 0;
    }

    /**
     * Applies the mode to our playlist and to the service's, shuffling each when shuffle is turned
     * on, then updates the indicator, saves the mode under PLAYLIST_MODE for future playlists and
     * shows the optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String toastMsg) {
        if (currentPlaylist != null) {
            // Remember the setting for this and future playlists
            currentPlaylist.shuffleMode = newMode;
            // Turning shuffle on always reshuffles our playlist, even if it was already shuffled.
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            // Remember the setting for the service playlist, too
            servicePlaylist.shuffleMode = newMode;
            // The service's playlist is reshuffled only when it does not already share our
            // shuffle, or when we have no playlist to compare with.
            if (newMode == Playlist.ShuffleMode.SHUFFLE && (currentPlaylist != null? !servicePlaylist.hasSameShuffle(currentPlaylist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        // Set our shuffle mode indicator
        updateShuffleIndicator(newMode);
        // Save the current shuffle mode for future playlists
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                // commit is synchronous, so the value is on disk before this method shows its
                // toast.
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * SEQUENTIAL and any other mode reset the shuffle icon and colour it with accentColor; SHUFFLE
     * keeps the current drawable and switches only its colour to tintColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode newMode) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (newMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Unlike shuffle, the service receives the mode through its own setter rather than by editing
     * its playlist. The mode is saved under REPEAT_MODE, where getSavedRepeatMode reads it.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String toastMsg) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (currentPlaylist != null) {
            // Remember the setting for future playlists
            currentPlaylist.repeatMode = newMode;
        }
        // Set our repeat mode indicator
        updateRepeatIndicator(newMode);
        // Save the current repeat mode for future playlists
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one icon. OFF and ALL_TRACKS share the plain repeat icon and
     * differ only in colour, accentColor for off and tintColor for all.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode newMode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (newMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:
                {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * App-wide preferences under PREFS_NAME, separate from the per-activity getPreferences file
     * that saveListState and restoreListScroll use.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // The saved value defaults to SEQUENTIAL, so it is null only when no preferences object
        // comes back; only then are the playlist, the service and SEQUENTIAL tried in that order.
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (mode == null) {
            if (currentPlaylist != null) {
                mode = currentPlaylist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Same order as getShuffleMode: saved value, then the playlist, then the service, then
        // OFF.
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            if (currentPlaylist != null) {
                mode = currentPlaylist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        // valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name;
        // nothing saved gives OFF.
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        // A missing key gives SEQUENTIAL; a stored text that is not a ShuffleMode name makes
        // valueOf throw.
        return prefs != null
                ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // OK and Cancel share one listener, which tells them apart by its which argument;
        // dismissing with back or an outside tap goes to cancelListener instead.
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Back from the system write-settings screen. With permission now granted and a sound
            // pending, trySetSound resumes and may still ask for storage access; without it the
            // pending pair is dropped.
            case REQUEST_WRITE_SETTINGS: {
                if (canWriteSettings()) {
                    if (pendingSoundType != -1 && pendingTrackIndex != -1) {
                        trySetSound(pendingSoundType, pendingTrackIndex);
                    }
                } else {
                    pendingSoundType = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
        }
        // The superclass sees every result, including this one.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Items carry the row position as item id and the action as group id, as added in
     * onItemContextMenu. Sound entries pass through the write-settings and storage checks, share
     * sends a text intent, 6 opens track info, 11 to 19 drive the cache service or playback, and
     * other groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int command = item.getItemId();
        // An item id of -1 is not a row position, so such items belong to the superclass.
        if (command == -1) {
            return super.onContextItemSelected(item);
        } else {
            int type = item.getGroupId();
            switch (type) {
                // When settings cannot be written, requestWriteSettings stores the pair and the
                // flow resumes in onActivityResult after the system screen.
                case 1: {  // Ringtone
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            trySetSound(REQUEST_RINGTONE, command);
                        } else {
                            requestWriteSettings(REQUEST_RINGTONE, command);
                        }
                    }
                    break;
                }
                case 2: {  // Notification sound
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            trySetSound(REQUEST_NOTIFICATION, command);
                        } else {
                            requestWriteSettings(REQUEST_NOTIFICATION, command);
                        }
                    }
                    break;
                }
                case 3: {  // Alarm sound
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            trySetSound(REQUEST_ALARM, command);
                        } else {
                            requestWriteSettings(REQUEST_ALARM, command);
                        }
                    }
                    break;
                }
                case 4: {  // Share
                    if (shareEnabled) {
                        String output;
                        Intent sendIntent = null;
                        Playlist playlist = currentPlaylist;
                        if (playlist != null) {
                            // getItem may return null for a bad position, which shows the
                            // could-not-get-item toast rather than sharing.
                            AudioItem audioItem = playlist.getItem(command);
                            if (audioItem != null) {
                                output = getListeningText(audioItem);
                                if (output.length() == 0) {
                                    // There was nothing to share, so share the generic text
                                    output = getString(R.string.listening_to, Texting.getName(this, themeColor));
                                }
                                sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, output);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                }
                case 6: {  // Track Item Info
                    Playlist playlist = currentPlaylist;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(command);
                        if (audioItem != null) {
                            // show the track info
                            pendingItem = audioItem;
                            // Showing this dialog runs onPrepareDialog, which starts the lookup
                            // for pendingItem.
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }
                case 11: {  // Play if cached
                        Playlist playlist = currentPlaylist;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(command);
                            // Only cacheable items that are not live streams can be downloaded;
                            // for others this entry does nothing.
                            if (audioItem != null && audioItem.isCacheable() &&
                                    !audioItem.source.isLiveStream()) {
                                // Create a pending intent that we'll pass to the cache service
                                // so it plays the track once it's cached locally.
                                int downloadIntentRequestCode = RequestIds.next();
                                final Playlist targetPlaylist = playlist;
                                final String title = audioItem.title;
                                // The play intent names the playlist by id and carries the manager
                                // prefix, the title and a load intent, so the audio service can
                                // find or reload the playlist when the download finishes.
                                Intent playIntent = new Intent("com.mivorio.dev783800.app1072122.audio.action.PLAY",
                                        null, this, AudioService.class);
                                playIntent.putExtra("com.mivorio.dev783800.app1072122.extra.TRACK_INDEX",
                                        command);
                                playIntent.putExtra("com.mivorio.dev783800.app1072122.extra.PLAYER_TYPE",
                                        0);
                                if (targetPlaylist != null) {
                                    playIntent.putExtra("com.mivorio.dev783800.app1072122.extra.PLAYLIST_ID",
                                            targetPlaylist.id);
                                }
                                // Pass in the playlist manager prefix
                                playIntent.putExtra("com.mivorio.dev783800.app1072122.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio625806_PlaylistManager.getPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.mivorio.dev783800.app1072122.extra.TITLE", title);
                                }
                                // Include the PendingIntent for loading the playlist if the
                                // service gets killed
                                Intent loadPlaylistIntent = Audio625806_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                                // Gets its own request code so this PendingIntent does not replace
                                // or reuse another one for an equal intent.
                                playIntent.putExtra("com.mivorio.dev783800.app1072122.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, RequestIds.next(), loadPlaylistIntent, PendingIntent.FLAG_IMMUTABLE));

                                // The request code was taken before the nested one above; each
                                // PendingIntent here needs a distinct code because equal intents
                                // with the same code would share one PendingIntent.
                                PendingIntent pendingIntentOnDownload = PendingIntent.getService(this,
                                        downloadIntentRequestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
                                if (pendingIntentOnDownload != null) {
                                    // Download and then autoplay the track
                                    if (cacheService != null) {
                                        // With the cache service bound the download goes to it
                                        // directly; otherwise a DOWNLOAD intent starts the service
                                        // with the same URL and the play-after-download intent.
                                        cacheService.download(audioItem.url,
                                                false, true, pendingIntentOnDownload);
                                    } else {
                                        Intent downloadIntent = new Intent("com.mivorio.dev783800.app1072122.AudioCache.action.DOWNLOAD",
                                                null, this.getApplicationContext(),
                                                AudioCacheService.class);
                                        downloadIntent.putExtra("com.mivorio.dev783800.app1072122.extra.FROM_URI",
                                                audioItem.url);
                                        downloadIntent.putExtra("com.mivorio.dev783800.app1072122.extra.AUTOPLAY",
                                                true);
                                        downloadIntent.putExtra("com.mivorio.dev783800.app1072122.extra.AUTOPLAY_INTENT",
                                                pendingIntentOnDownload);
                                        startService(downloadIntent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this,
                                            R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    break;
                }
                case 12: {  // Download
                        Playlist playlist = currentPlaylist;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(command);
                            if (audioItem != null && audioItem.isCacheable() &&
                                    !audioItem.source.isLiveStream()) {
                                if (cacheService != null) {
                                    // Plain download with no playback afterwards; the unbound path
                                    // sends AUTOPLAY false to the same effect.
                                    cacheService.downloadFile(audioItem.url);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev783800.app1072122.AudioCache.action.DOWNLOAD", null,
                                            this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev783800.app1072122.extra.FROM_URI", audioItem.url);
                                    downloadIntent.putExtra("com.mivorio.dev783800.app1072122.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                }
                            }
                        }
                    break;
                }
                case 13: {  // Cancel download
                        Playlist playlist = currentPlaylist;
                        if (playlist != null && cacheService != null) {
                            AudioItem audioItem = playlist.getItem(command);
                            if (audioItem != null) {
                                // Cancelling needs the bound service; while it is unbound this
                                // entry does nothing.
                                cacheService.cancelDownload(audioItem.url);
                            }
                        }
                    break;
                }
                // Group 14, play from cache, and group 15, stream, both take the same path through
                // playTrack.
                case 14:
                case 15: {  // Play
                    playTrack(command);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 16: {  // Pause if playing
                    if (audioService != null) {
                        Playlist playlist = currentPlaylist;
                        if (playlist != null) {
                            boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                            // Pause and stop act only when the row is the current track of the
                            // playlist the service holds; otherwise the entry does nothing.
                            boolean canPause = isCurrentPlaylist && playlist.isCurrentIndex(command);
                            if (canPause) {
                                audioService.flowMode = 0;
                                audioService.setAutoStart(false);
                                // Built from the service's own action string and class, so the
                                // intent reaches the bound service.
                                Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                        audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case 17: {  // Stop if playing
                    if (audioService != null) {
                        Playlist playlist = currentPlaylist;
                        if (playlist != null) {
                            boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                            boolean canStop = isCurrentPlaylist && playlist.isCurrentIndex(command);
                            if (canStop) {
                                audioService.flowMode = 0;
                                audioService.setAutoStart(false);
                                Intent intent = new Intent(audioService.getStopAction(), null, this,
                                        audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case 18: {  // Reset the saved position
                        if (audioService != null) {
                            Playlist playlist = currentPlaylist;
                            if (playlist != null) {
                                boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                                boolean wasPlayingThisOne = isCurrentPlaylist && playlist.isCurrentIndex(command);
                                boolean refresh = false;
                                // For the playing track the service also seeks to the start. In
                                // both branches the track key's stored size is set to 0 and the
                                // list redrawn so the row shows the reset.
                                if (wasPlayingThisOne) {
                                    audioService.flowMode = 0;
                                    audioService.setAutoStart(false);
                                    // No reset happens without a cache service unless this row is
                                    // the one playing, in which case the seek alone is done.
                                    audioService.seekTo(0);
                                    if (cacheService != null) {
                                        cacheService.setItemSize(playlist.getTrackKey(command), 0);
                                    }
                                    refresh = true;
                                } else if (cacheService != null) {
                                    cacheService.setItemSize(playlist.getTrackKey(command), 0);
                                    refresh = true;
                                }
                                if (refresh) {
                                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            }
                        }
                    break;
                }
                case 19: {  // Delete cached data
                        Playlist playlist = currentPlaylist;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(command);
                            if (audioItem != null) {
                                if (cacheService != null) {
                                    cacheService.deleteCache(audioItem.url);
                                } else {
                                    Intent deleteIntent = new Intent("com.mivorio.dev783800.app1072122.AudioCache.action.DELETE", null,
                                            this.getApplicationContext(), AudioCacheService.class);
                                    deleteIntent.putExtra("com.mivorio.dev783800.app1072122.extra.FROM_URI", audioItem.url);
                                    startService(deleteIntent);
                                }
                            }
                        }
                    break;
                }
                default:
                {
                    // Unknown groups go to the superclass; every handled group returns true below,
                    // even when its action did nothing.
                    return super.onContextItemSelected(item);
                }
            }
            return true;
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                // Play hands our playlist to the service first, so the button plays from this list
                // even if the service held another.
                case R.id.play: {
                    // Play the current track
                    if (audioService != null) {
                        audioService.setPlaylist(currentPlaylist);
                        // Manual user flow
                        audioService.flowMode = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null, Audio625806.this,
                                audioService.getClass());
                        // Without a playlist track 0 is requested.
                        int track = (currentPlaylist != null) ? currentPlaylist.getCurrentIndex() : 0;
                        intent.putExtra("com.mivorio.dev783800.app1072122.extra.TRACK_INDEX", track);
                        intent.putExtra("com.mivorio.dev783800.app1072122.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                }
                case R.id.pause: {
                    // Pause the current track
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, Audio625806.this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case R.id.stop: {
                    // Stop the current track
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, Audio625806.this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case R.id.prev: {
                    // When the service plays this playlist, previous and next are sent to it.
                    // Otherwise only our playlist's current index moves and the list is redrawn,
                    // without starting playback.
                    if (isPlayingCurrentPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, Audio625806.this,
                                audioService.getClass());
                        startService(intent);
                    }
                    else {
                        if (currentPlaylist != null) {
                            currentPlaylist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }
                case R.id.next: {
                    if (isPlayingCurrentPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, Audio625806.this,
                                audioService.getClass());
                        startService(intent);
                    } else {
                        if (currentPlaylist != null) {
                            currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }
                case R.id.indicator_shuffle: {
                    // Toggle the shuffle mode
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        // The toast text names the new state.
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }
                case R.id.indicator_repeat: {
                    // Toggle the repeat mode
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    // Each press cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                    switch (repeatMode) {
                        // Toggle off to single
                        case OFF: {
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        }
                        // Toggle single to all
                        case ONE_TRACK: {
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        }
                        // Toggle all to off
                        case ALL_TRACKS: {
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        }
                    }
                    break;
                }
                default: break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must exist before onStart registers the receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio625806_activity_title);

        // Set our playback controls click listeners
        ViewStub playbackControlsStub = (ViewStub)findViewById(R.id.music_controls);
        // The stub is replaced by the controls layout. View.NO_ID lets the inflated views keep
        // their own ids, so the lookups below find the buttons by those ids.
        if (playbackControlsStub !=null) {
            playbackControlsStub.setLayoutResource(R.layout.music_controls);
            playbackControlsStub.setInflatedId(View.NO_ID);
            View playbackControlsView = playbackControlsStub.inflate();
            if (playbackControlsView==null) {
                playbackControlsStub.setVisibility(View.GONE);
            }
        }
        // The buttons are cached in fields so updateControls can switch them without a lookup each
        // time.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton previousButton = (ImageButton) findViewById(R.id.prev);
        if (previousButton!=null) {
            previousButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton!=null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton!=null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain the recycler; it is used without a null check here and in
        // several later methods.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The row count changes but not the recycler's size, which lets it skip relayout of itself
        // on data changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Fills in themeColor, which the share handlers pass to Texting.getName for the generic
        // text.
        if (themeColor == -1) {
            themeColor = Texting.getDefaultNameId(this);
        }

        boolean showingDialog = false;
        // Restores what onSaveInstanceState wrote; the keys on both sides must stay identical.
        if (savedInstanceState != null) {
            showingDialog = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingDialog;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            autoPlayTrack = savedInstanceState.getInt("AutoPlayTrack", -1);
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved item means a lookup was in progress, so the progress dialog counts as
            // showing; that also lifts the age limit on the playlist load below.
            if (pendingItem != null) {
                showingDialog = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // See if we should auto-play something
        Intent contentIntent = getIntent();
        if (contentIntent!=null && savedInstanceState==null) {
            // -1 when the extra is absent, which means nothing is auto played. A recreated
            // activity takes the request still pending from the bundle instead.
            autoPlayTrack = contentIntent.getIntExtra("AutoPlayTrack", -1);
            // The value read here is not kept.
            contentIntent.getBooleanExtra("fromNotification",false);
        }
        // A recreated activity never auto plays the first track.
        autoPlayFirst = false;

        // With the playlist manager idle, the playlist is loaded through it or built here. With it
        // busy, its broadcasts will deliver the result to PlaylistManagerReceiver once onStart
        // registers it.
        if (!Audio625806_PlaylistManager.isLoadingOrExpanding(this)) {

            // Expandable playlists come from the manager; the else branch builds a fixed playlist
            // from the resource arrays at once.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio625806_track_types, R.array.Audio625806_track_files);

            if (playlistExpandable) {

                // We have to refresh the action on every start if it's expandable
                needRefreshAction = true;

                // Load the stored playlist if it is less than a day old, unless we are
                // showing or acquiring track info
                loadPlaylist(!showingTrackInfo && !showingDialog ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else {
                // This sets up the currentPlaylist using the track files, and titles and descriptions if available
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same folder, source, modes and id are set in startPlaylistExpand, and the
                // folder is the asset fallback in onPrepareDialog, so all three must change
                // together.
                expander.folder = "Audio625806/playlist_3";
                Playlist.PlaylistExpander withTracks = expander.addTracks(this, R.array.Audio625806_track_files, R.array.Audio625806_track_titles,
                        R.array.Audio625806_track_descriptions, R.array.Audio625806_track_types);
                withTracks.source = Playlist.PlaylistSource.AUTOMATIC;
                // The saved modes go into the new playlist, so it inherits the last shuffle and
                // repeat choices.
                withTracks.shuffleMode = getShuffleMode();
                withTracks.repeatMode = getRepeatMode();
                // The class name is the playlist id, which the download-and-play intent also
                // carries.
                withTracks.id = getClass().getName();
                currentPlaylist = withTracks.build();
                // Refresh our list of audio
                refreshList();
            }
        }
        else {
            // The PlaylistManager is currently working.
            if (savedInstanceState == null) {
                // If it's our first time to run, see if the playlist is expandable.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio625806_track_types, R.array.Audio625806_track_files);
                // A recreated activity keeps the flags it restored from the bundle instead.
                needRefreshAction = playlistExpandable;
            }
            // Only an expansion shows the spinner; a plain load does not.
            if (Audio625806_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Use the music stream for the volume control
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // onDelayedAdLoad repeats this load later.
        AdHelper.loadContentAd(this, contentAdLayout);

        // Read once here and stored in lastRotation.
        Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // Set the colors in case we don't get them from the toolbar swatch
        applyColors(-1);
    }

    /**
     * Managed dialogs are created once per id and cached until removeDialog, while onPrepareDialog
     * runs before every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Get the track info view
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field because onPrepareDialog fills its views and onSaveInstanceState
                // reads its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                // OK and cancel both clear the flag, so a later state save does
                                // not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the running lookup so its late result cannot open the info
                // dialog; with no task the dialog simply closes.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancel any running task so we don't try to show (old) track info
                        if (infoTask!=null) {
                            infoTask.cancel(true);
                            infoTask=null;
                            pendingItem=null;
                            Audio625806.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is pinned to the toolbar with its icon, or removed from the menu entirely.
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh action exists only for expandable playlists; a refresh asked for before the
        // menu existed starts spinning now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Returns the superclass's result for the inflated menu.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentAdLayout);
    }

    /**
     * Cancels any lookup so its result is not shown on a finished activity. audioService is
     * dropped here, while the binding itself was already undone in onStop.
     */
    @Override
    public void onDestroy() {
        // Cancel any running track info task
        if (infoTask!=null) {
            infoTask.cancel(true);
            infoTask=null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        int id = item.getItemId();
        switch (id) {
            // The toolbar stop item sends the same stop intent as the stop button.
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;
            }
            // The shuffle items leave result false, so the superclass also gets them after the
            // mode is set.
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            // Repeat items are handled only with a playlist; without one they fall through to the
            // superclass untouched.
            case R.id.repeat_mode_off: {
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            }
            case R.id.refresh: {
                // The list position is saved before the expansion replaces the playlist, so
                // refreshList can scroll back to it.
                saveListState();
                startPlaylistExpand();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            }
            case R.id.share: {
                // If we're playing audio, share that
                String output = "";
                // With a prepared service the text is its now-playing title, unless that is the
                // no-track placeholder, plus the current item's URL when shareable. Without one
                // the playlist's current item is described by getListeningText.
                if (audioService != null && audioService.isPrepared()) {
                    // Get the current title
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length()>0 && !title.equals(getString(R.string.no_track))) {
                        output = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem!=null && currentItem.hasShareableUrl()) {
                        if (output.length()>0) {
                            output += " ";
                        }
                        output += currentItem.url;
                    }
                }
                else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                    // No audio service
                    output = getListeningText(currentPlaylist.getCurrentItem());
                }
                // Nothing to share leads to listening_to with the name from Texting.
                if (output.length() == 0) {
                    // There was nothing to share, so share the generic text
                    output = getString(R.string.listening_to, Texting.getName(this, themeColor));
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, output);
                startActivity(sendIntent);
                result = true;
                break;
            }
            case R.id.goto_current_track: {
                // Scrolls the current track into view, or tells the user there is none.
                if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                    layoutManager.scrollToPosition(currentPlaylist.getCurrentIndex());
                }
                else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                result = true;
                break;
            }
            default: break;
        }
        // If we haven't handled it, then have the superclass try it
        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position and play state to the activity's preferences on every pause.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /**
     * Runs before each show of a managed dialog. For track info it fills the views from the
     * trackInfo fields; for the progress dialog it starts the lookup that suits pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Each section shows its heading, divider and text only when the text is
                // non-empty. Artist, album and year come from a file's tags.
                if (showingTrackInfo && trackInfoView!=null) {
                    // The five sections follow one pattern: heading, divider line and text are all
                    // shown for non-empty text and all hidden otherwise.
                    TextView box;
                    box = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (box != null) {
                        // A null or empty title shows the no-title string instead.
                        box.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    box = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (box != null) {
                            box.setText(trackInfoArtist);
                            box.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (box != null) {
                            box.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    box = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (box != null) {
                            box.setText(trackInfoAlbum);
                            box.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (box != null) {
                            box.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    box = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (box != null) {
                            box.setText(trackInfoYear);
                            box.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (box != null) {
                            box.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    box = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (box != null) {
                            box.setText(trackInfoShoutcast);
                            box.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (box != null) {
                            box.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    box = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (box != null) {
                            box.setText(trackInfoDescription);
                            box.setVisibility(View.VISIBLE);

                            // The scroll is reapplied only when the description section is shown,
                            // as it is the one long enough to scroll.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll happens after layout, once the
                                // description's height is known.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (box != null) {
                            box.setVisibility(View.GONE);
                        }
                    }
                    break;
                }
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                // Copied to a local so the lookup keeps its item even if the field changes.
                final AudioItem item = pendingItem;
                if (item!=null) {
                    // Live streams are queried by URL unless the URL is the one stored in
                    // lastBadHtml, in which case the dialog is built from the item alone.
                    if (item.source.isLiveStream()) {
                        if (differsFromLastBadHtml(item.url)) {
                            pendingItem = item;
                            BlinkListener blinkListener = new AudioItemLoadListener(this, item);
                            MetadataTask task = new MetadataTask(blinkListener);
                            infoTask = task;
                            task.execute(new String[]{item.url});
                        }
                        else {
                            // The metadata lookup is skipped for this URL, so just show what we have
                            handler.post(new ShowTrackInfoRunnable(this, item));
                        }
                    }
                    else {
                        // Files are read for their tags; the listener fills artist, album and
                        // year.
                        pendingItem = item;
                        // The file's tags fill in its artist, album and year
                        BlinkListener blinkListener = new AudioItemMetadataListener(this, item);
                        // See if this is an asset file
                        if (item.isAsset()) {
                            // The asset is opened here, on the calling thread, and the open
                            // descriptor handed to the task. A failed open clears the lookup and
                            // posts the error runnable instead.
                            AssetInfoTask task = new AssetInfoTask(blinkListener);
                            infoTask = task;
                            try {
                                // Add the folder prefix (if any)
                                String assetName = item.url;
                                // The playlist may still be loading in a recreated activity; its
                                // folder is always the one onCreate and startPlaylistExpand set.
                                String assetFolder = currentPlaylist != null ? currentPlaylist.folder : "Audio625806/playlist_3";
                                // Example: folder Audio625806/playlist_3 and url a.mp3 give
                                // Audio625806/playlist_3/a.mp3; a null or empty folder leaves the
                                // url as is.
                                String path = assetFolder!=null&&!"".equals(assetFolder)?assetFolder+"/"+assetName:assetName;
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler!=null) {
                                    handler.post(new TrackInfoErrorRunnable(this));
                                }
                            }
                        }
                        else {
                            // Other files are read by URL.
                            StreamInfoTask task = new StreamInfoTask(blinkListener);
                            infoTask = task;
                            task.execute(new String[]{item.url});
                        }
                    }
                }
                else {
                    // With no item there is nothing to look up, so the progress dialog is removed
                    // on the next turn of the main loop, after the current show has finished.
                    if (handler!=null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                Audio625806.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
            }
            default: break;
        }
    }

    /**
     * Before each display, checks the submenu entry matching the current shuffle and repeat modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenu != null) {
            SubMenu shuffleModeSubMenu = shuffleModeMenu.getSubMenu();
            if (shuffleModeSubMenu != null) {
                // Anything but SEQUENTIAL checks the shuffle-on entry.
                int selectedShuffleModeId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem selectedShuffleMenuItem = shuffleModeSubMenu.findItem(selectedShuffleModeId);
                if (selectedShuffleMenuItem != null) {
                    selectedShuffleMenuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenu != null) {
            SubMenu repeatModeSubMenu = repeatModeMenu.getSubMenu();
            if (repeatModeSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF and any other mode not listed below check the off entry.
                int selectedRepeatModeId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        selectedRepeatModeId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        selectedRepeatModeId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                MenuItem selectedRepeatMenuItem = repeatModeSubMenu.findItem(selectedRepeatModeId);
                if (selectedRepeatMenuItem != null) {
                    selectedRepeatMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request codes are the sound types from trySetSound; a grant sets that sound for the
     * stored track. The pending pair is cleared for every code, including those passed to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE: {
                // An empty grantResults array, as when the request is interrupted, counts as a
                // denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed when the activity comes back from the
        // background.
        if (playlistExpandable) {
            AdHelper.onActivityRestart();
            PlaylistStatus status = Audio625806_PlaylistManager.getStatus(this);
            // A manager status of EXPANDED starts a new expansion; SAVED reloads the stored
            // playlist if it is under a day old; any other status leaves the list as is.
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                // Reload the stored playlist if it is less than a day old
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set here and cleared again at the next onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes everything onCreate restores: the lookup item, the autoplay request, the dialog texts
     * and scroll, the refresh flags and the status text.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a running lookup's item is saved; onCreate treats its presence as an open progress
        // dialog.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putInt("AutoPlayTrack", autoPlayTrack);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll is read from the live view only while the dialog shows; otherwise the key is
        // left out and onCreate restores 0.
        if (showingTrackInfo && trackInfoView!=null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Binds both services and registers the three local receivers, each guarded so a repeated
     * onStart without onStop adds nothing, then redraws the player.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Read again on every start, so a change in the preferences applies when the activity
        // returns.
        playerType = PodcastPreferences.getPlayerType(this);
        // Bind to our service (only the first time)
        if (!serviceBound && !bindRequested) {
            // Set before binding, so onStop unbinds even if the connection never arrived and
            // playTrack knows a bind is outstanding.
            bindRequested = true;
            Intent serviceIntent = new Intent("com.mivorio.dev783800.app1072122.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev783800.app1072122.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // BIND_AUTO_CREATE creates the cache service if it is not already running.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            // The audio service broadcasts state, now-playing text, position, track and error
            // changes, all handled by AudioServiceReceiver.
            IntentFilter filter = new IntentFilter("com.mivorio.dev783800.app1072122.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev783800.app1072122.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev783800.app1072122.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev783800.app1072122.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev783800.app1072122.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        // The ringtone service reports success or failure through these two actions.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev783800.app1072122.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev783800.app1072122.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        // Covers every result the playlist manager reports: loaded, not loaded, saved, expanded
        // and error.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev783800.app1072122.Audio625806.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev783800.app1072122.Audio625806.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev783800.app1072122.Audio625806.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev783800.app1072122.Audio625806.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev783800.app1072122.Audio625806.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Runs even before the service connects; with no service it shows the stopped state until
        // onServiceConnected redraws.
        refreshPlayerUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Save this playlist for later
        if (playlistExpandable && !Audio625806_PlaylistManager.isSavingOrExpanding(this)) {
            // Expandable playlists are written back unless the manager is already saving or
            // expanding.
            savePlaylistToFile();
        }

        if (cacheSyncTask!=null) {
            // cancel(true) makes the loop stop at its next isCancelled check, and onPostExecute
            // skips the redraw.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind still waiting to connect is unbound too. Both flags are cleared so onStart binds
        // again.
        if (serviceBound || bindRequested) {
            // Unbinding clears the connection, so onServiceConnected will run again after the next
            // onStart binds.
            unbindService(audioConnection);
            // Force the rebinding when this is restarted again
            serviceBound = false;
            bindRequested=false;
        }
        // Only a connected cache binding is undone here.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        // Receivers go in the same order they were registered; each is nulled so onStart registers
        // a fresh one.
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver!=null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Let go of these objects
        trackTitleView = null;
        // The views are looked up again on demand: refreshPlayerUi finds the seek bar and
        // setTrackTitle the title view.
        seekBar = null;
        // Stop the Refresh action animation, if it is running
        stopRefreshAnimation();
    }

    /**
     * Expands the refresh item's action view as the spinner; with no menu item yet it records
     * refreshPending for onCreateOptionsMenu to start.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem!=null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshPending = false;
        }
        else {
            refreshPending = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem!=null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Cleared in every case, so a spin requested before the menu existed is also called off.
        refreshPending = false;
    }

    /**
     * Creates or updates the adapter with currentPlaylist, restores the saved scroll, then
     * consumes any autoplay request once the service is bound.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // The adapter gets this activity as both listeners, the row layout, and cacheService,
            // which may still be null before the cache connection.
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio625806, cacheService));
        }
        else {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }
        // Restore the recyclerView scroll, if we saved any
        restoreListScroll();
        // If our audio service is connected and we have something to autoplay, start it now
        if (currentPlaylist != null && audioService != null) {
            // Same rule as in onServiceConnected: play only if the service is stopped or paused on
            // another playlist, and consume the request either way.
            if (autoPlayTrack >= 0) {
                boolean playingCurrentPlaylist = currentPlaylist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        audioService.isPaused()
                                && !playingCurrentPlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayFirst = false;
            }
            else if (autoPlayFirst) {
                // Unlike onServiceConnected, track 0 is played here only under that same
                // stopped-or-paused-elsewhere rule.
                boolean playingCurrentPlaylist = currentPlaylist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        audioService.isPaused()
                                && !playingCurrentPlaylist) {
                    playTrack(0);
                }
                autoPlayFirst = false;
            }
        }
    }

    /** Copies the current playlist and play state into the service, keeping the playing track current. */
    private void syncServicePlaylist(Playlist playlist) {
        // Without a service or a playlist nothing is synced.
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareCompare();
                // When the service's playlist is equal to ours the index is left alone; when it
                // does not even match ours the method returns without touching the service.
                if (!servicePlaylist.isEqualTo(currentPlaylist)) {
                    if (!servicePlaylist.matches(playlist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // If the service's current index no longer points at the item it plays, that
                    // item is looked up in the new playlist, first by item and then by URL; no
                    // match leaves -1.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOfItem(currentItem);
                            if (index == -1) {
                                index = playlist.indexOfUri(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range keeps the new playlist's own current index.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The service's play state is copied over in every case that gets this far.
                playlist.playerState = audioService.getPlaybackState();
            }
            // Reached even when the service had no playlist, so that service then gets ours.
            audioService.setPlaylist(playlist);
            audioService.flowMode = 0;
        }
    }

    /**
     * Background pass that matches each track's cache record against the files on disk and against
     * what the service is playing. It returns true if any record changed, and onPostExecute then
     * redraws the list.
     */
    final class CacheSyncTask extends AsyncTask<Object,Object,Object> {
        /**
         * Set before execute; every field the task reads is reached through it.
         */
        Audio625806 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            Playlist playlist = activity.currentPlaylist;
            boolean changed = false;
            if (playlist!=null && activity.cacheService!=null) {
                // A file counts as present only when downloading is also allowed, so with
                // downloading not allowed every cached flag is cleared.
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
                boolean downloadQueued = NetworkUtils.isAutoDownloadEnabled();
                if (activity.audioService!=null) {
                    boolean isCurrentPlaylist = activity.currentPlaylist.matches(activity.audioService.getPlaylist());
                    // When the service plays another playlist the comparison is against
                    // AudioItem.empty(), so no row counts as current.
                    AudioItem currentAudioItem = isCurrentPlaylist?activity.audioService.getCurrentItem():AudioItem.empty();
                    int tracks = activity.currentPlaylist.size();
                    // The loop checks isCancelled before each track, so onStop's cancel ends it
                    // early.
                    for (int i = 0; i < tracks && !isCancelled(); i++) {
                        AudioItem audioItem = activity.currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            String trackUrl = audioItem.url;
                            boolean isCurrentItem = audioItem.isSameAs(currentAudioItem);
                            if (activity.cacheService.isCached(trackUrl)) {
                                // Returned only for URLs that isCached reports, so cacheItem is
                                // used without a null check.
                                CacheItem cacheItem = activity.cacheService.getItem(trackUrl);
                                // Update any cacheItems whose file has gone or appeared
                                if (cacheItem.cached) {
                                    // A cached flag whose file is gone is cleared; a DOWNLOADED
                                    // record whose file exists gets the flag set, and otherwise
                                    // falls back to NONE.
                                    if (!(downloadAllowed && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(trackUrl, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (downloadAllowed && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(trackUrl, true);
                                    } else {
                                        activity.cacheService.setItemState(trackUrl, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto download on, queued cacheable non-live tracks start
                                // downloading.
                                if (downloadQueued && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                                        activity.cacheService.downloadFile(audioItem.url);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    // It has stopped
                                    activity.cacheService.setItemState(trackUrl, CacheItem.CacheState.STOPPED);
                                    // A PLAYING or STREAMING record for anything but the service's
                                    // current item is marked STOPPED.
                                    changed = true;
                                }
                            }
                            // Reflect the playback state of the item being played
                            if (isCurrentPlaylist && isCurrentItem) {
                                // The current item's record follows the service: STREAMING or
                                // PLAYING while playing, PAUSED when paused, and untouched before
                                // playback starts.
                                CacheItem.CacheState state;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    state = CacheItem.CacheState.PAUSED;
                                } else {
                                    // We have not started playback yet, so do nothing
                                    continue;
                                }
                                // continue above skips only that track; the loop goes on with the
                                // next.
                                activity.cacheService.setItemState(trackUrl, state);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without the service only the file checks are made; play states are left
                    // alone.
                    int tracks = activity.currentPlaylist.size();
                    for (int i = 0; i < tracks && !isCancelled(); i++) {
                        AudioItem audioItem = activity.currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            String trackUrl = audioItem.url;
                            if (activity.cacheService.isCached(trackUrl)) {
                                CacheItem cacheItem = activity.cacheService.getItem(trackUrl);
                                if (cacheItem.cached) {
                                    if (downloadAllowed && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(trackUrl, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (downloadAllowed && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(trackUrl, true);
                                    } else {
                                        activity.cacheService.setItemState(trackUrl, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // Autoboxed to Boolean, which onPostExecute casts back.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean boolResult = (Boolean)result;
            // No redraw after a cancel or when nothing changed.
            if (!isCancelled() && boolResult && activity.recyclerView!=null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Updates the player from the service's broadcasts, but ignores every one unless the service
     * is playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev783800.app1072122.broadcast.STATE_CHANGED".equals(action)) {
                // Get the state that changed
                String stateExtra = intent.getStringExtra("com.mivorio.dev783800.app1072122.extra.STATE");
                // The value read here is not kept.
                intent.getIntExtra("com.mivorio.dev783800.app1072122.extra.PLAYER_TYPE", 0);
                // valueOf needs the extra to be a PlaybackState name; a null or other value
                // throws.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateExtra);
                switch (state) {
                    // Preparing shows the new title and the pause button with the position reset
                    // to 0:00.
                    case Preparing: {
                        if (audioService!=null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControls(true);
                        stopBlinking();
                        if (seekBar!= null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    // On stop the title is blanked unless it already shows the no-track text.
                    case Stopped: {
                        resetProgress();
                        updateControls(false);
                        stopBlinking();
                        if (statusText!=null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // Playing redraws the whole player, which also restarts the progress loop.
                    case Playing: {
                        refreshPlayerUi();
                        updateControls(true);
                        stopBlinking();
                        break;
                    }
                    // A pause leaves the position where it is and makes it blink.
                    case Paused: {
                        updateControls(false);
                        startBlinking();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Every state change redraws the list so rows show the new play state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev783800.app1072122.broadcast.POSITION_CHANGED".equals(action)) {
                // Position broadcasts move the bar and time even while the progress loop is not
                // running.
                if (seekBar!=null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev783800.app1072122.extra.SEEK_POSITION",0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.mivorio.dev783800.app1072122.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev783800.app1072122.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track string. While stopped, any non-empty text is
                // replaced by an empty title unless the title already shows the no-track string.
                if (nowPlayingText == null || nowPlayingText.length()==0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService!=null&&audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText!=null&&!statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText="";
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.mivorio.dev783800.app1072122.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do here
            }
            else if ("com.mivorio.dev783800.app1072122.broadcast.ERROR".equals(action)) {
                // Errors replace the title with their message; a missing message leaves the title
                // alone.
                String errorMessage = intent.getStringExtra("com.mivorio.dev783800.app1072122.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Both broadcasts are received but need no handling here
            if ("com.mivorio.dev783800.app1072122.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev783800.app1072122.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Takes the playlist the manager loaded or expanded, keeps the current shuffle and repeat
     * modes, syncs it to the service and redraws. A not-loaded result starts an expansion, and an
     * expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev783800.app1072122.Audio625806.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // See if the audio service is playing this playlist
                boolean playingCurrentPlaylist = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(currentPlaylist));
                // Remember the play modes in case our playlist is not current
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The modes are read before currentPlaylist is replaced, so the new playlist
                // inherits the current choices.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Get the loaded playlist
                Playlist fromPlaylist = Audio625806_PlaylistManager.getCurrentPlaylist();
                // The manager hands the playlist over through its static getter rather than in the
                // intent; a null leaves our playlist as it was.
                if (fromPlaylist != null) {
                    currentPlaylist = fromPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    // Syncing before refreshList keeps the service's playing track current in the
                    // new list.
                    syncServicePlaylist(currentPlaylist);
                    refreshList();
                    // Keep our indicators in sync
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Save the same playlist to our own file
                    savePlaylistToFile();
                    // True only when a service is bound and it had either no playlist or one
                    // matching ours before the replacement, so audioService is never null in this
                    // branch.
                    if (playingCurrentPlaylist) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.flowMode=0;
                    }
                    // Redrawn after the hand-over so the seek bar reflects the new playlist.
                    refreshPlayerUi();
                    if (audioService!=null&& isPlayingCurrentPlaylist() && audioService.getPlaybackState() ==
                            AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }
            else if ("com.mivorio.dev783800.app1072122.Audio625806.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // We have no playlist; expand it
                startPlaylistExpand();
            }
            else if ("com.mivorio.dev783800.app1072122.Audio625806.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // See if the audio service is playing this playlist
                boolean playingCurrentPlaylist = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(currentPlaylist));
                // Same steps as the loaded case, except that the playlist is not saved again here
                // and the player is not redrawn.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Get the expanded playlist
                Playlist fromPlaylist = Audio625806_PlaylistManager.getCurrentPlaylist();
                if (fromPlaylist != null) {
                    currentPlaylist = fromPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncServicePlaylist(currentPlaylist);
                    refreshList();
                    // Keep our indicators in sync
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playingCurrentPlaylist) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.flowMode=0;
                    }
                }
                // The spinner stops even when no playlist came back.
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev783800.app1072122.Audio625806.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev783800.app1072122.Audio625806.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev783800.app1072122.PlaylistManager.extra.STATUS");
                if (statusName!=null) {
                    // valueOf throws if the status name is not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other value throws. setSound
     * only ever receives the three types from trySetSound and onRequestPermissionsResult.
     */
    private String getSoundTypeName(int soundType) {
        int resourceId;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone; break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound; break;
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound; break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(resourceId);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A missing TelephonyManager counts as a phone, so only a reported PHONE_TYPE_NONE hides the
     * ringtone option and blocks setting one.
     */
    private boolean hasPhone() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks storage, playlist, index, live stream and phone in turn, then hands the item, its
     * playlist folder and the type to SetRingtoneService; each failed check shows a toast instead.
     */
    private void setSound(int trackIndex, int soundType) {
        // Make sure we have access to external storage
        if (isExternalStorageMounted()) {
            Playlist playlist = currentPlaylist;
            if (playlist != null) {
                AudioItem audioItem = null;
                // An out-of-range index leaves audioItem null and shows the could-not-get-item
                // toast.
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.source.isLiveStream()) {
                        // A live stream can't be used as a sound
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone type needs a phone; notification and alarm sounds may be
                    // set on any device.
                    if (!hasPhone() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev783800.app1072122.SetRingtoneService.AUDIO_ITEM", audioItem);
                    // The folder lets the service find asset tracks the same way onPrepareDialog
                    // builds the asset path.
                    intent.putExtra("com.mivorio.dev783800.app1072122.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev783800.app1072122.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Before API 23 the write-settings permission is granted at install, so it counts as held.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private void requestWriteSettings(int soundType, int trackIndex) {
        // Save these for later.
        pendingSoundType = soundType;
        // The pair is kept until onActivityResult, the Cancel button or a cancel of the dialog
        // decides what happens to it.
        pendingTrackIndex = trackIndex;
        // Show the confirmation dialog
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the settings page for this app directly.
                                intent.setData(Uri.parse("package:com.mivorio.dev783800.app1072122"));
                                // The result arrives in onActivityResult with
                                // REQUEST_WRITE_SETTINGS.
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                            default: {
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Play and pause occupy the same spot; exactly one of the two buttons that exist is shown.
     */
    private void updateControls(boolean playing) {
        // Show pause instead of play only while the current playlist is playing
        boolean showPause = playing && isPlayingCurrentPlaylist();

        if (playButton==null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton!=null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton==null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton!=null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * -1 means no toolbar colour: the tint comes from the toolbar theme's primary text colour and
     * stays as it was without such a theme. The accent is then the theme's secondary text colour
     * for that tint, or the tint itself.
     */
    private void applyColors(int colorFromToolbar) {
        if (colorFromToolbar == -1) {
            // We need to get the text color from the toolbar theme
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                tintColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        else {
            tintColor = colorFromToolbar;
        }
        // Set the tint used for the mode indicators
        accentColor = tintColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            // With no toolbar theme the accent equals the tint, so a mode indicator looks the same
            // on and off.
            accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), tintColor);
        }
        // Repaints all controls with the new colours.
        applyColors();
    }

    /**
     * Colours the transport buttons, title and time texts with tintColor and both mode indicators
     * with accentColor. updateShuffleIndicator and updateRepeatIndicator later recolour the
     * indicators by mode.
     */
    private void applyColors() {
        // Set the tint colors for our image views
        ImageView playControl = (ImageView) findViewById(R.id.play);
        if (playControl != null) {
            playControl.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseControl = (ImageView) findViewById(R.id.pause);
        if (pauseControl != null) {
            pauseControl.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView audioTitle = (TextView) findViewById(R.id.track_title);
        if (audioTitle != null) {
            audioTitle.setTextColor(tintColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(tintColor);
        }
        ImageView prevControl = (ImageView) findViewById(R.id.prev);
        if (prevControl != null) {
            prevControl.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextControl = (ImageView) findViewById(R.id.next);
        if (nextControl != null) {
            nextControl.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleControl = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleControl != null) {
            shuffleControl.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatControl = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatControl != null) {
            repeatControl.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeText = (TextView)findViewById(R.id.time_total);
        if (totalTimeText!=null) {
            totalTimeText.setTextColor(tintColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int iconColor) {
        // A background of -1 leaves the controls' background as it was; the icon colour always
        // goes to applyColors, where -1 again means the theme decides.
        if (backgroundColor != -1) {
            swatchColor = backgroundColor;
            // Apply background color to the music_controls layout
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(swatchColor);
            }
        }
        applyColors(iconColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private static String getEventName() {
        // Always gives the string audio_event.
        return "Audio".toLowerCase() + "_event";
    }

    private void setTotalTime(String time) {
        if (totalTimeView==null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView!=null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * False without a service or a playlist, so callers can rely on audioService being non-null
     * when it is true.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService!=null&&currentPlaylist!=null&&currentPlaylist.matches(audioService.getPlaylist());
    }

    /**
     * Looks for the file in the cache service's directory; false while the service is missing or
     * the name is null or empty.
     */
    private boolean isCachedFilePresent(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCacheDirPath(), fileName).exists();
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The runnable is created with the activity, so a start is issued on every call.
     */
    private void startBlinking() {
        if (blinkRunnable != null) {
            blinkRunnable.start();
        }
    }

    private void stopBlinking() {
        // Only stops when the time view exists, and then leaves it visible, so the time is not
        // stuck hidden after blinking.
        if (blinkRunnable!=null && currentTimeView!=null) {
            blinkRunnable.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress() {
        if (seekBar==null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar!= null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Rebuilds the player from the service. When it holds this playlist the seek bar is enabled,
     * sized and placed from a prepared track and the progress loop restarted; otherwise everything
     * shows the stopped state and the list is redrawn.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService!=null&&isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's title replaces ours only when the view is not cached, nothing
                    // has been set yet, or it shows the no-track text, so an error message stays
                    // visible.
                    if (trackTitleView==null || statusText==null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String curTimeText;
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition!=-1) {
                        seekBar.setProgress(currentPosition);
                        curTimeText = TimeFormatter.format(currentPosition);
                    }
                    else {
                        seekBar.setProgress(0);
                        curTimeText = "0:00";
                    }
                    setCurrentTime(curTimeText);
                    String totTimeText;
                    int totalDuration = audioService.getDuration();
                    // A duration of -1 shows 0:00.
                    if (totalDuration!=-1) {
                        totTimeText = TimeFormatter.format(totalDuration);
                    }
                    else {
                        totTimeText = "0:00";
                    }
                    setTotalTime(totTimeText);
                    // The progress loop starts only while playing; a paused track keeps its
                    // position until a broadcast moves it.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // Each refresh installs a new listener in place of the old one. A user drag seeks
                // only while this playlist plays, though the time text follows the thumb either
                // way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            // Can only seek if it's the current playlist
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updateControls(audioService.isPlaying());
            }
            else {
                // Without our playlist in the service, the bar cannot be dragged.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updateControls(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Stores the first fully visible row, 0 if none, plus the playlist's play state and current
     * index, in the activity's own preferences; restoreListScroll reads back only the row.
     */
    private void saveListState() {
        if (layoutManager!=null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            firstVisibleItem=firstVisibleItem==RecyclerView.NO_POSITION?0:firstVisibleItem;
            SharedPreferences listStateSharedPreferences = getPreferences(MODE_PRIVATE);
            if (listStateSharedPreferences!=null) {
                SharedPreferences.Editor editor = listStateSharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    if (currentPlaylist != null) {
                        // Save the current player state
                        editor.putString("playerState", currentPlaylist.playerState.name());
                        // Written under currentTrack with the play state; nothing in this class
                        // reads either back.
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void restoreListScroll() {
        SharedPreferences listStateSharedPreferences = getPreferences(MODE_PRIVATE);
        if (listStateSharedPreferences!=null) {
            // Defaults to row 0 when nothing has been saved yet.
            int listIndex = listStateSharedPreferences.getInt("listIndex", 0);
            if (layoutManager!=null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Hands the manager a playlist built with the same folder, source, modes and id as onCreate,
     * without calling addTracks, plus the resource array ids to expand from. The result arrives as
     * PLAYLIST_EXPANDED and is saved under PLAYLIST_FILENAME.
     */
    private void startPlaylistExpand() {
        Intent expanderIntent = new Intent("com.mivorio.dev783800.app1072122.Audio625806.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio625806_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio625806/playlist_3";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        // The manager receives the starting playlist through its static setter before the intent
        // is sent.
        Audio625806_PlaylistManager.setCurrentPlaylist(expander.build());
        // Pass it all our track info arrays
        expanderIntent.putExtra("com.mivorio.dev783800.app1072122.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio625806_track_files);
        expanderIntent.putExtra("com.mivorio.dev783800.app1072122.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio625806_track_titles);
        expanderIntent.putExtra("com.mivorio.dev783800.app1072122.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio625806_track_descriptions);
        expanderIntent.putExtra("com.mivorio.dev783800.app1072122.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio625806_track_types);
        expanderIntent.putExtra("com.mivorio.dev783800.app1072122.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Save this playlist after we expand it
        expanderIntent.putExtra("com.mivorio.dev783800.app1072122.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // Uses the application context, as the cache intents do.
        startService(expanderIntent);
        // This turns on the rotating "refresh" animation
        startRefreshAnimation();
    }

    /**
     * Hands currentPlaylist to the manager's static setter, then asks it to save under
     * PLAYLIST_FILENAME; a null playlist is handed over as is.
     */
    private void savePlaylistToFile() {
        Intent playlistIntent = new Intent("com.mivorio.dev783800.app1072122.Audio625806.PlaylistManager.action.SAVE", null,
                this, Audio625806_PlaylistManager.class);
        playlistIntent.putExtra("com.mivorio.dev783800.app1072122.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio625806_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(playlistIntent);
    }

    /**
     * Finds the view lazily; blinkRunnable and stopBlinking reuse the same cached view.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView==null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView!=null) {
            currentTimeView.setText(time);
        }
    }

    private void setTrackTitle(String title) {
        // Recorded even when the view is missing, so the text survives recreation and guides later
        // title updates.
        statusText = title;
        if (trackTitleView==null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView!=null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Marks the row current, then, if the adapter has an item there and the service is bound,
     * gives the service our playlist and sends a play intent for that index.
     */
    private void playTrack(int position) {
        // Make the selected track the current one in our playlist
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(position);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        // The adapter's item is only a presence check; the service plays the index from the
        // playlist it was just given.
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            // Set the audio playlist to our playlist
            audioService.setPlaylist(currentPlaylist);
            // Manual user flow
            audioService.flowMode = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev783800.app1072122.extra.TRACK_INDEX", position);
            startService(intent);
            // Cleared so the title view is looked up again on the next setTrackTitle.
            trackTitleView = null;
            // If the connection is not up yet, binds with the play intent and returns;
            // onServiceConnected then redraws the player.
            if (!serviceBound) {
                bindRequested=true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlayerUi();
        }
    }

    /**
     * Row taps play the tapped track; negative positions such as RecyclerView.NO_POSITION are
     * ignored.
     */
    @Override
    public final void onItemClick(int position) {
        // Don't do anything if the position is invalid
        if (position<0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The item id is the row position and the group id selects the action. The groups added here
     * must match the cases in onContextItemSelected. The ringtone entry needs a phone, and track
     * info needs an item. The cache entries (11 to 19) are added where they apply to the row.
     */
    @Override
    public final void onItemContextMenu(ContextMenu menu, int position) {
            // Check if we can show a context menu item
            if (currentPlaylist!=null && currentPlaylist.isValidIndex(position)) {
                AudioItem audioItem = currentPlaylist.getItem(position);
                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.title);
                    // Track info is offered only for rows whose item could be fetched; other rows
                    // get the generic header.
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                }
                else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry also needs a phone, so it is left out on devices reporting
                // none.
                if (ringtoneEnabled && hasPhone()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
                // Without an item or a cache service an empty CacheItem is used, so the state and
                // size checks below still work.
                CacheItem cacheItem = audioItem != null && cacheService != null ? cacheService.getItem(audioItem.url) : CacheItem.empty();
                if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                    // Cached rows offer play and delete; queued or downloading rows offer cancel;
                    // any other state offers download-and-play, download and stream.
                    if (cacheItem.cached) {
                        menu.add(14, position, 0, R.string.audio_context_menu_play);
                        menu.add(19, position, 0, R.string.audio_context_menu_delete_cached);
                    } else if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    } else {
                        menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                        menu.add(12, position, 0, R.string.audio_context_menu_download);
                        menu.add(15, position, 0, R.string.audio_context_menu_stream);
                    }
                }
                // The short-circuit keeps audioService from being used below unless
                // isPlayingCurrentPlaylist, which checks it, is true.
                boolean isCurrentTrack = isPlayingCurrentPlaylist() && currentPlaylist.isCurrentIndex(position);
                if (isCurrentTrack && audioService.isPlaying()) {
                    menu.add(16, position, 0, R.string.audio_context_menu_pause);
                }
                // Stop is offered while the current track is playing or paused.
                if (isCurrentTrack && !audioService.isStopped()) {
                    menu.add(17, position, 0, R.string.audio_context_menu_stop);
                }
                // Parses as (current track and not stopped) or a stored size above 0, so reset is
                // also offered on any row with a saved size.
                if (isCurrentTrack && !audioService.isStopped() || cacheItem.size > 0) {
                    menu.add(18, position, 0, R.string.audio_context_menu_reset_position);
                }
            }
    }

}
