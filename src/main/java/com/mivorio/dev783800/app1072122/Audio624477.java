/*
 * Shows this screen's tracks in a RecyclerView, drives playback through a bound AudioService and
 * keeps offline-cache records in step through a bound AudioCacheService. onStart binds both
 * services and registers three local broadcast receivers, and onStop saves an expandable playlist,
 * cancels the cache sync, unbinds and unregisters them. The playlist is either built at once from
 * resource arrays or loaded and expanded by Audio624477_PlaylistManager, whose result broadcasts
 * swap the new list into the adapter and the service. Buttons, row taps and menus become intents
 * started on the audio or cache service, and AudioServiceReceiver mirrors the service's state in
 * the seek bar, time texts, title and buttons. Track info is fetched in background tasks behind
 * managed dialogs 2 and 3, and its fields, like other screen state, survive recreation through the
 * instance bundle.
 */
package com.mivorio.dev783800.app1072122;

import android.Manifest;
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
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev783800.app1072122.AudioService.PlaybackState;
import com.mivorio.dev783800.app1072122.CacheItem.CacheState;
import com.mivorio.dev783800.app1072122.Playlist.AdvanceReason;
import com.mivorio.dev783800.app1072122.Playlist.PlaylistExpander;
import com.mivorio.dev783800.app1072122.Playlist.RepeatMode;
import com.mivorio.dev783800.app1072122.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Listens for clicks on every control-bar button and for the adapter's row clicks and context
 * menus, so all user actions on the list and the bar end up in this class. The shuffle and repeat
 * choices persist in shared preferences. Other screen state goes through the instance bundle.
 */
public class Audio624477 extends MivorioActivity implements android.view.View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    /**
     * Static, so every instance of the screen shares one checker. isParentReachable asks it with
     * the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Scroll offset of the track-info dialog's scroll view. onSaveInstanceState captures it only
     * while that dialog shows, and onCreate restores it from the bundle, with 0 when absent.
     * onPrepareDialog applies it, and showTrackInfo resets it to 0 for a new dialog.
     */
    int trackInfoScrollY;
    /**
     * String resource id of the app name. The share texts use it when no track text is available.
     */
    int appNameId = -1;
    /**
     * True from showTrackInfo until the info dialog's OK button or cancel clears it. It is saved
     * in the bundle, and onPrepareDialog fills the dialog only while it is true.
     */
    boolean showingTrackInfo;

    /**
     * onCreate sets it, and onCreate runs before onStart registers the receivers through it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver field also serves as a registration flag. onStart registers a receiver only
     * while its field is null, and onStop unregisters it and nulls the field. So each start and
     * stop pair registers it once.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Text for the track-info dialog, one field per section. showTrackInfo fills them and
     * onSaveInstanceState saves them. onPrepareDialog hides the heading, divider and text of any
     * section whose field is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info the progress dialog is fetching. A non-null value is saved in the bundle so
     * that a recreated screen knows a fetch was pending. It is cleared when the fetch is handed to
     * showTrackInfo, fails to open its asset, or is cancelled.
     */
    AudioItem trackInfoItem;
    /**
     * Background fetch behind the progress dialog. Cancelling that dialog or destroying the
     * activity cancels the fetch and drops the reference.
     */
    BlinkTask trackInfoTask;
    /**
     * isNewHtml treats a URL equal to this value as not new. For that live stream the progress
     * dialog then posts the info runnable at once instead of starting a MetadataTask. The field is
     * volatile, so a write on one thread is seen by reads on another, and it is kept in the
     * bundle.
     */
    volatile String lastBadHtml;
    /**
     * Set from Playlist.isExpandable over the track type and file arrays. When true, the playlist
     * comes from the playlist manager, is saved in onStop, and is reloaded or re-expanded in
     * onRestart. When false, onCreate builds the playlist at once from the resource arrays.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to play once the list and the service are both ready. onCreate sets it to
     * false, and each auto-play check clears it after use.
     */
    private boolean autoPlayFirst;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    /**
     * A pending sound request, with -1 meaning none. The code is the context menu group (1
     * ringtone, 2 notification, 3 alarm) and the index is the list position. Both survive the
     * asynchronous permission dialog or the trip to the write-settings screen, and the result and
     * dismissal paths reset them to -1.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Reloaded from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * onCreate looks it up, and several methods use it without a null check, so the layout must
     * contain R.id.recycler.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item, kept only while needRefreshAction holds and null otherwise.
     * Expanding its action view shows refresh progress.
     */
    private android.view.MenuItem refreshMenuItem;
    /**
     * Records that refresh progress was asked for while the menu item did not exist yet.
     * onCreateOptionsMenu shows the progress once the item exists. The flag is saved in the
     * bundle, so a running expansion stays visible after recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. Only the expandable-playlist paths in
     * onCreate set it true, and the bundle restores it.
     */
    private boolean needRefreshAction;
    /**
     * showToast reuses a single Toast, so rapid mode changes replace the visible text instead of
     * queuing several toasts.
     */
    private Toast toast = null;
    private Playlist playlist;

    /**
     * Tints for active controls and text (primary) and for the off state of the indicators
     * (secondary). Both hold the same default until applyThemeColors derives them from the toolbar
     * theme or swatch.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;

    /**
     * serviceBound is true from onServiceConnected until onServiceDisconnected or onStop.
     * serviceBinding covers the wait after bindService, and playTrack also sets it when it binds
     * again.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * The bound playback service, taken from the binder in onServiceConnected and nulled in
     * onDestroy. It is null before the first connection, so callers check it directly or go
     * through isCurrentPlaylistPlaying.
     */
    private AudioService audioService;
    /**
     * Turns true only in the cache connection's onServiceConnected. onStop unbinds the cache
     * service only when it is set.
     */
    private boolean cacheBound;
    /**
     * The bound cache service. While it is null, the context menu's download and delete actions
     * start the service with an intent instead of calling it.
     */
    private AudioCacheService audioCacheService;

    private CacheItemHolder pendingLoader;
    /**
     * The sync task started each time the cache service binds. onStop cancels it, so its loop
     * stops at the next isCancelled check and onPostExecute skips the redraw.
     */
    private CacheSyncTask cacheTask;

    /**
     * Both onItemContextMenu and onContextItemSelected check the four context-menu flags, so
     * clearing one both hides and disables that entry. shareActionEnabled decides whether the
     * options menu keeps its share item. All five start true.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Cached views. onStop drops seekBar and trackTitleView so that they are looked up again. The
     * time setters find their views lazily on first use.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View trackInfoView;
    /**
     * The visibility the blink runnable applies on its next run. It flips on each run.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Created with the no-argument constructor on the thread that builds the activity. Posted
     * runnables therefore run on the UI thread, where dialogs and views may be touched.
     */
    private final android.os.Handler handler = new android.os.Handler();
    /**
     * Blinks the elapsed-time text while playback is paused: each run shows or hides the view and
     * flips the flag. It starts when the service is paused on this list. stopTitleBlink stops it
     * and leaves the view visible.
     */
    private DelayedRunnable blinkHelper = new DelayedRunnable(new Runnable() {
        public void run() {
            if (currentTimeView != null) {

                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Display rotation captured in onCreate, -1 until then.
     */
    private int lastRotation = -1;
    private int autoPlayTrack = -1;
    /**
     * The last text given to setTrackTitle. It is saved and restored with the bundle. Several
     * checks compare it with the no_track string to decide whether the title may be replaced or
     * blanked.
     */
    private String statusText;
    /**
     * Swatch color that onToolbarSwatchReady applies as the music control bar's background.
     */
    private int toolbarColor;

    @Override
    public void onStart() {
        super.onStart();

        // Re-read on each start, so a preference changed while the screen was stopped takes effect
        // here.
        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding stops a second bindService while a bind is still waiting for
        // onServiceConnected. onStop unbinds and resets both flags, connected or not.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The bind carries the START action and player type 0. BIND_AUTO_CREATE creates the
            // service if needed, and the result arrives in audioServiceConnection.
            Intent intent = new Intent("com.mivorio.dev783800.app1072122.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev783800.app1072122.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        // cacheBound turns true only on connection, so this test sees only a cache service that
        // has already connected.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }

        // Broadcasts for state, position, track, now-playing text and errors all go to one
        // receiver. That receiver ignores them unless this screen's playlist is the one in the
        // service.
        if (audioServiceReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.mivorio.dev783800.app1072122.broadcast.STATE_CHANGED");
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

        // Result broadcasts from the SetRingtoneService that setAsRingtone starts.
        if (setRingtoneReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.mivorio.dev783800.app1072122.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev783800.app1072122.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Results of the playlist manager's load, save and expand requests, including its error
        // status.
        if (playlistManagerReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.mivorio.dev783800.app1072122.Audio624477.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev783800.app1072122.Audio624477.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev783800.app1072122.Audio624477.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev783800.app1072122.Audio624477.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev783800.app1072122.Audio624477.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Runs before the service has connected, so the controls first show the idle state.
        // onServiceConnected calls it again once the service is there.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Ensure the playlist is saved any time the activity is not visible
        if (playlistExpandable && !Audio624477_PlaylistManager.isSaving(this)) {
            // Skipped while the manager is already saving, so two saves of the same file don't
            // overlap.
            savePlaylist();
        }

        // cancel(true) may also interrupt the worker thread. The loop in doInBackground checks
        // isCancelled on each track.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A bind that is still pending is unbound as well, because bindService registered the
        // connection as soon as it was called. Both flags are reset, so the next onStart binds
        // afresh.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }


        // Forget any references to UI elements
        trackTitleView = null;
        // With seekBar null, progressUpdater stops rescheduling itself and updatePlaybackUi finds
        // the bar again. A null trackTitleView makes updatePlaybackUi rewrite the title.
        seekBar = null;

        // Throw out any status icons
        hideRefreshProgress();

    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A primaryColor of -1 leaves the control bar's background as it is. A textColor of -1 makes
     * applyThemeColors fall back to the toolbar theme's text color.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int textColor) {

        if (primaryColor != -1) {
            this.toolbarColor = primaryColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(textColor);


    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained before anything else uses it. onStart, which follows onCreate, registers the
        // receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio624477_activity_title);


        // The control bar is a ViewStub inflated with the music_controls layout. With NO_ID as the
        // inflated id, the inflated root keeps the id given in its own layout file.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The play and pause buttons are kept in fields because updatePlayPauseButtons switches
        // their visibility on every state change. The other buttons only need a click listener.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }


        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView that adapter changes don't alter its own size, so
        // it can skip a full relayout on each update.
        recyclerView.setHasFixedSize(true); //Improved performance

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks appNameId as not yet resolved, so the app name id is fetched only once per
        // instance.
        if (appNameId == -1) {
            this.appNameId = Texting.getDefaultNameId(this);
        }


        // True when the info dialog or its pending fetch must come back after recreation. It picks
        // the max age passed to loadPlaylist below.
        boolean isShowingTrackInfo = false;
        if (savedInstanceState != null) {
            isShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = isShowingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            autoPlayTrack = savedInstanceState.getInt("AutoPlayTrack", -1);
            // A saved fetch item counts as showing track info too, so both cases take the same
            // reload path below.
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                isShowingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // setTrackTitle looks the title view up itself. If the view is missing, it only stores
            // the text.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // These flags restore the refresh progress and the menu's refresh item after
            // recreation.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Intent extras are read only on a fresh start. On recreation the bundle values read above
        // win.
        if (intent != null && savedInstanceState == null) {
            // -1 means no track was requested. A requested track is used once, in
            // updateRecyclerAdapter or onServiceConnected, and then reset to -1. A recreated
            // activity takes the request still pending from the bundle instead.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // An earlier instance already started a load, so no second load is sent. This instance
        // waits for the PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast that its receiver,
        // registered in onStart, listens for.
        if (Audio624477_PlaylistManager.isLoading(this)) {
            // On recreation both flags were already restored from the bundle, so they are
            // recomputed only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = needRefreshAction = Playlist.isExpandable(this,
                        R.array.Audio624477_track_types,
                        R.array.Audio624477_track_files);
            }
            // The menu isn't built yet, so showRefreshProgress only records
            // startProgressWhenReady. onCreateOptionsMenu shows the progress later.
            if (Audio624477_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio624477_track_types,
                    R.array.Audio624477_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // One day is the maximum age passed to the
                // playlist manager. A max age of 0 is passed instead when the activity is
                // recreated while the track-info dialog was showing or a track-info fetch was
                // pending.
                loadPlaylist(isShowingTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS);
            } else {
                // A fixed playlist is built synchronously from the four parallel resource arrays.
                // Its id, "Audio624477/playlist_0", is the same id that expandPlaylist gives the
                // manager's playlist.
                PlaylistExpander builder = new PlaylistExpander(this);
                builder.id = "Audio624477" + "/playlist" + "_" + 0;
                builder = builder.addTracks(this,
                        R.array.Audio624477_track_files,
                        R.array.Audio624477_track_titles,
                        R.array.Audio624477_track_descriptions,
                        R.array.Audio624477_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                // Shuffle and repeat come from the saved preferences, so a rebuilt playlist keeps
                // the user's last choice.
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                // The asset tracks are in the assets folder named after the screen.
                builder.folder = "Audio624477";
                playlist = builder.build();
                // Attaches the list at once. The service is not bound yet, so an auto-play request
                // waits for onServiceConnected.
                updateRecyclerAdapter();
            }
        }

        // Volume keys adjust the music stream while this screen has focus, even when nothing
        // plays.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);


        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentAdLayout);


        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // Starts from the toolbar theme's text colors. onToolbarSwatchReady recolors the controls
        // once a swatch arrives.
        applyThemeColors(-1);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only an expandable playlist depends on the manager's saved state, so a fixed list needs
        // no work when the screen returns.
        if (playlistExpandable) {
            AdHelper.onActivityRestart();
            // The manager's last status picks the action. EXPANDED starts a fresh expansion and
            // returns. SAVED reloads the file with a one-day max age. Any other status leaves the
            // current list in place.
            PlaylistStatus status = Audio624477_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // The first fully visible row and the current track are written each time the screen
        // leaves the foreground, so updateRecyclerAdapter can scroll back to that row.
        saveScrollPosition();

        retainingInstance = false;

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    /**
     * Managed dialogs: the framework calls this once per id, then calls onPrepareDialog on every
     * showDialog, so the content is filled in there. Id 2 is the track-info view and id 3 the
     * indeterminate progress shown while info is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                // The inflated view is kept so that onPrepareDialog and onSaveInstanceState can
                // reach its text fields and scroll view.
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // OK and cancel both clear showingTrackInfo, so a recreated screen
                            // does not reopen the dialog and onPrepareDialog stops refilling it.
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            break;
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            // Cancelling the progress dialog cancels the running fetch, forgets
                            // the item and removes the dialog, so the next request creates it
                            // anew. With no task running, cancelling only dismisses it.
                            public void onCancel(DialogInterface dialog) {
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    trackInfoItem = null;
                                    removeDialog(3);
                                }
                            }
                        });
            }
            break;
            default: {
                // Other ids go to the base activity.
                dialog = super.onCreateDialog(id);
            }
            break;
        }
        return dialog;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved only while a fetch is pending. onCreate reads its presence as a pending fetch.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putInt("AutoPlayTrack", autoPlayTrack);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows. Otherwise no
        // value is saved, and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);

    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onDestroy() {
        // A fetch that is still running is cancelled and forgotten before the activity goes away.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null; // Break memory leaks

        super.onDestroy();
    }

    /**
     * Asks the playlist manager service to write the current playlist to
     * Audio624477_playlist.json. The intent carries only the file name, so the playlist object is
     * handed over first through the manager's static setter.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent("com.mivorio.dev783800.app1072122.Audio624477.PlaylistManager.action.SAVE", null, this,
                Audio624477_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev783800.app1072122.PlaylistManager.extra.FILENAME", "Audio624477_playlist.json");

        Audio624477_PlaylistManager.setLoadedPlaylist(playlist);
        startService(serviceIntent);

    }

    /**
     * Starts a fresh expansion in the playlist manager and shows refresh progress. The playlist
     * handed over is an empty shell with its id, modes, owner class and folder set. The four track
     * arrays travel as resource ids, and SAVE_AFTER_EXPANDING is set to true with the same JSON
     * file name. A PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast ends the progress.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent("com.mivorio.dev783800.app1072122.Audio624477.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio624477_PlaylistManager.class);
        PlaylistExpander builder = new PlaylistExpander(this);
        builder.id = "Audio624477" + "/playlist" + "_" + 0;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        builder.folder = "Audio624477";
        Audio624477_PlaylistManager
                .setLoadedPlaylist(builder.build());
        serviceIntent.putExtra("com.mivorio.dev783800.app1072122.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio624477_track_files);
        serviceIntent.putExtra("com.mivorio.dev783800.app1072122.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio624477_track_titles);
        serviceIntent.putExtra("com.mivorio.dev783800.app1072122.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio624477_track_descriptions);
        serviceIntent.putExtra("com.mivorio.dev783800.app1072122.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio624477_track_types);
        serviceIntent.putExtra("com.mivorio.dev783800.app1072122.PlaylistManager.extra.FILENAME", "Audio624477_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev783800.app1072122.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(serviceIntent);

        showRefreshProgress();
    }

    /**
     * Points the list at the current playlist, scrolls back to the saved row and then serves any
     * pending auto-play request.
     */
    private void updateRecyclerAdapter() {
        // Nothing to do before onCreate has found the list.
        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter, passing this activity three times for the listener
        // roles it implements. audioCacheService may still be null here; the cache connection
        // hands the cache to the adapter once bound.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio624477, audioCacheService));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        // Auto-play needs both a list and a bound service. If either is missing, the request stays
        // set for onServiceConnected. A request plays only when the service is stopped or paused
        // on another playlist. For example, with the service paused on this same list nothing
        // starts, but autoPlayTrack is still reset to -1.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayFirst = false;
            } else if (autoPlayFirst) {
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
                autoPlayFirst = false;
            }
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write-settings screen that requestWriteSettingsPermission opened.
        // If the permission is now granted, the saved request moves on to the storage permission
        // step; otherwise it is dropped.
        if (requestCode == 50) {
            // Coming back from "Manage Write Settings" activity
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                    requestSoundPermissionAndSet(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        // The base class sees every result, including request 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Checks run in order: storage mounted, a playlist, a valid index, not a live stream, and
     * telephony for the ringtone type. Each failure shows a long toast, naming the sound type
     * where the message has one. Only when all checks pass is SetRingtoneService started with the
     * item, the playlist folder and the type. SetRingtoneReceiver is registered for its result
     * actions.
     */
    private void setAsRingtone(int position, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist
                        .getItem(position) : null;
                if (item != null) {
                    // Check for stream
                    boolean isStream = item.source.isLiveStream();
                    if (isStream) {
                        Toast.makeText(
                                this,
                                getString(
                                        R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Set as ringtone
                        Intent rtIntent = new Intent(this, SetRingtoneService.class);
                        rtIntent.putExtra("com.mivorio.dev783800.app1072122.SetRingtoneService.AUDIO_ITEM", item);
                        rtIntent.putExtra("com.mivorio.dev783800.app1072122.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        rtIntent.putExtra("com.mivorio.dev783800.app1072122.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(rtIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A missing TelephonyManager counts as telephony being present. Only a phone type of
     * PHONE_TYPE_NONE returns false.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || (tm != null && tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Maps the three RingtoneManager types to their display names. Any other value throws
     * IllegalArgumentException, so callers must pass one of those three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM: {
                return getString(R.string.alarm_sound);
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                return getString(R.string.notification_sound);
            }
            case RingtoneManager.TYPE_RINGTONE: {
                return getString(R.string.ringtone);
            }
        }
        throw new IllegalArgumentException("Invalid type: "
                + ringtoneType);
    }

    /**
     * Asks the playlist manager to load the saved JSON file, passing the largest age in
     * milliseconds the caller accepts. The answer comes back as PLAYLIST_LOADED, or as
     * PLAYLIST_NOT_LOADED, which the receiver turns into a fresh expansion.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent serviceIntent = new Intent("com.mivorio.dev783800.app1072122.Audio624477.PlaylistManager.action.LOAD", null, this,
                Audio624477_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev783800.app1072122.PlaylistManager.extra.FILENAME", "Audio624477_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev783800.app1072122.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliseconds);
        startService(serviceIntent);
    }

    /**
     * Stops the blink and forces the time text visible, because the last blink step may have
     * hidden it.
     */
    private void stopTitleBlink() {
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Handles the control bar. Play, pause and stop go to the service as intents built from the
     * service's own action strings. Previous and next go to the service only when it holds this
     * playlist; otherwise they just move the local current index and redraw the list.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();

            if (viewId == R.id.play) {
                if (audioService != null) {
                    // The service gets this playlist before the play intent, so it plays from this
                    // list even if it held another one. The track index is the list's current
                    // index, or 0 when there is no list.
                    audioService.setPlaylist(playlist);
                    audioService.flowMode = 0;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    serviceIntent.putExtra("com.mivorio.dev783800.app1072122.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.mivorio.dev783800.app1072122.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);

                    getEventName();
                    getActivityTitleForAnalytics();

                }

            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }

            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }

            } else if (viewId == R.id.prev) {
                if (isCurrentPlaylistPlaying()) {
                    Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else {
                    if (playlist != null) {
                        // This list is not in the service, so only the local current index moves.
                        // The full redraw lets the adapter reflect the change.
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                }

            } else if (viewId == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                }

            } else if (viewId == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on, so a press from any such mode goes
                // back to SEQUENTIAL.
                ShuffleMode shuffleMode = getShuffleMode();
                switch (shuffleMode) {
                    case SEQUENTIAL: {
                        setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    break;
                    default: {
                        setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }

            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Each step shows a
                // toast naming the new mode.
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    }
                    break;
                    case ONE_TRACK: {
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    }
                    break;
                    case ALL_TRACKS: {
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    }
                    break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        // The menu item id carries the list position and the group id selects the action. The
        // groups match onItemContextMenu. A position of -1 goes straight to super.
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                case 1: {
                    // Sound entries: if WRITE_SETTINGS is already allowed, the storage permission
                    // step comes next; otherwise the user is first sent to the system settings
                    // screen. Groups 2 and 3 below take the same path, with the group number
                    // serving as the request code.
                    if (ringtoneMenuEnabled) {
                        // Check write settings permission
                        if (canWriteSettings()) {
                            requestSoundPermissionAndSet(1, position);
                        } else {
                            // On Android 6.0 (Marshmallow) and up, this requires special permission
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                }
                break;
                case 2: {
                    if (notificationMenuEnabled) {
                        // Check write settings permission
                        if (canWriteSettings()) {
                            requestSoundPermissionAndSet(2, position);
                        } else {
                            // On Android 6.0 (Marshmallow) and up, this requires special permission
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                }
                break;
                case 3: {
                    if (alarmMenuEnabled) {
                        // Check write settings permission
                        if (canWriteSettings()) {
                            requestSoundPermissionAndSet(3, position);
                        } else {
                            // On Android 6.0 (Marshmallow) and up, this requires special permission
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                }
                break;
                case 4: {
                    // formatItemText builds the shared text. errMsgResId stays 0 on success, so at
                    // most one of the toast and the send activity appears.
                    if (shareMenuEnabled) {
                        // Share
                        android.content.Intent shareIntent = null;
                        int errMsgResId = 0;
                        if (playlist != null) {
                            AudioItem ti = playlist
                                    .getItem(position);
                            if (ti != null) {
                                String shareText = formatItemText(ti);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to,
                                            Texting.getName(this, appNameId));
                                }
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                            } else {
                                errMsgResId = R.string.error_could_not_get_selected_item;
                            }
                        } else {
                            errMsgResId = R.string.error_no_playlist;
                        }
                        if (errMsgResId != 0) {
                            Toast.makeText(this, errMsgResId, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                }
                break;
                case 6: {
                    // Track info
                    if (playlist != null) {
                        AudioItem ti = playlist
                                .getItem(position);
                        if (ti != null) {
                            trackInfoItem = ti;
                            showDialog(3);
                        }
                    }
                }
                break;
                case 11: {
                    // Queue for offline playback
                    if (playlist != null) {
                        AudioItem ti = playlist.getItem(position);
                        if (ti != null) {
                            boolean canQueue = ti.isCacheable();
                            if (canQueue && !ti.source.isLiveStream()) {
                                // Each PendingIntent gets a fresh request code. The system treats
                                // PendingIntents whose intents are equal apart from extras, and
                                // whose request codes match, as one, so this keeps intents for
                                // different tracks apart.
                                int requestId = RequestIds.next();

                                Playlist playlist = this.playlist;
                                String trackTitle = ti.title;

                                // The PLAY intent names the track, player type 0, the playlist id,
                                // the manager prefix and, when non-empty, the title. It also
                                // carries a PendingIntent that reloads the saved playlist file.
                                android.content.Intent trackInfoIntent = new android.content.Intent("com.mivorio.dev783800.app1072122.audio.action.PLAY", null, this, AudioService.class);
                                trackInfoIntent.putExtra("com.mivorio.dev783800.app1072122.extra.TRACK_INDEX", position);
                                trackInfoIntent.putExtra("com.mivorio.dev783800.app1072122.extra.PLAYER_TYPE", 0);
                                if (playlist != null) {
                                    trackInfoIntent.putExtra("com.mivorio.dev783800.app1072122.extra.PLAYLIST_ID", playlist.id);
                                }
                                trackInfoIntent.putExtra("com.mivorio.dev783800.app1072122.extra.PLAYLIST_MANAGER_PREFIX", Audio624477_PlaylistManager.getPrefix());
                                if (trackTitle != null && !trackTitle.isEmpty()) {
                                    trackInfoIntent.putExtra("com.mivorio.dev783800.app1072122.extra.TITLE", trackTitle);
                                }
                                android.content.Intent loadIntent = Audio624477_PlaylistManager.createLoadIntent(this, "Audio624477_playlist.json");
                                trackInfoIntent.putExtra("com.mivorio.dev783800.app1072122.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, RequestIds.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));

                                // FLAG_IMMUTABLE keeps whoever fires the PendingIntent from
                                // changing the intent inside it.
                                android.app.PendingIntent pi = PendingIntent.getService(this,
                                        requestId, trackInfoIntent, PendingIntent.FLAG_IMMUTABLE);

                                if (pi != null) {
                                    // With the cache service bound, the download is requested
                                    // directly. Otherwise the service is started with DOWNLOAD,
                                    // the track URL, AUTOPLAY true and the play intent.
                                    if (audioCacheService != null) {
                                        audioCacheService.download(ti.url, false, true, pi);
                                    } else {
                                        // Must start service first, then bind to it
                                        android.content.Intent serviceIntent = new android.content.Intent(
                                                "com.mivorio.dev783800.app1072122.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        serviceIntent
                                                .putExtra("com.mivorio.dev783800.app1072122.extra.FROM_URI",
                                                        ti.url);
                                        serviceIntent.putExtra("com.mivorio.dev783800.app1072122.extra.AUTOPLAY",
                                                true);
                                        serviceIntent.putExtra("com.mivorio.dev783800.app1072122.extra.AUTOPLAY_INTENT",
                                                pi);
                                        startService(serviceIntent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                }
                break;
                case 12: {
                    // Persist for offline playback
                    if (playlist != null) {
                        AudioItem ti = playlist.getItem(position);
                        if (ti != null) {
                            boolean canQueue = ti.isCacheable();
                            // Download only. If the service must be started, AUTOPLAY is false; if
                            // it is already bound, downloadFile is called.
                            if (canQueue && !ti.source.isLiveStream()) {
                                // Must start service first, then bind to it
                                android.content.Intent serviceIntent;
                                if (audioCacheService == null) {
                                    serviceIntent = new android.content.Intent(
                                            "com.mivorio.dev783800.app1072122.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    serviceIntent
                                            .putExtra("com.mivorio.dev783800.app1072122.extra.FROM_URI",
                                                    ti.url);
                                    serviceIntent.putExtra("com.mivorio.dev783800.app1072122.extra.AUTOPLAY",
                                            false);

                                    startService(serviceIntent);
                                } else {
                                    audioCacheService.downloadFile(ti.url);
                                }
                            }
                        }
                    }
                }
                break;
                case 13: {
                    // Remove from offline persistence
                    if (playlist != null && audioCacheService != null) {
                        AudioItem ti = playlist.getItem(position);
                        if (ti != null) {
                            audioCacheService.cancelDownload(ti.url);
                        }
                    }
                }
                break;
                // Play from cache and stream differ only in their menu label: both call playTrack
                // with the row.
                case 14: {
                    // Play
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
                case 15: {
                    // Stream
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
                case 16: {
                    // Pause
                    if (audioService != null && playlist != null) {
                        boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                        if (isSamePlaylist && playlist.isCurrentIndex(position)) {
                            audioService.flowMode = 0;
                            audioService.setAutoStart(false);
                            android.content.Intent cmdIntent = new android.content.Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(cmdIntent);
                        }
                    }
                }
                break;
                case 17: {
                    // Stop
                    if (audioService != null && playlist != null) {
                        boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                        if (isSamePlaylist && playlist.isCurrentIndex(position)) {
                            audioService.flowMode = 0;
                            audioService.setAutoStart(false);
                            android.content.Intent cmdIntent = new android.content.Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(cmdIntent);
                        }
                    }
                }
                break;
                case 18: {
                    // Disable
                    if (audioService != null && playlist != null) {
                        boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                        boolean changed = false;
                        if (isSamePlaylist && playlist.isCurrentIndex(position)) {
                            audioService.flowMode = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                String itemId = playlist.getTrackKey(position);
                                audioCacheService.setItemSize(itemId, 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            String itemId = playlist.getTrackKey(position);
                            audioCacheService.setItemSize(itemId, 0);
                            changed = true;

                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;
                case 19: {
                    // Delete from cache
                    if (playlist != null) {
                        AudioItem ti = playlist.getItem(position);
                        if (ti != null) {
                            if (audioCacheService == null) {
                                // Must start service first, then bind to it
                                android.content.Intent serviceIntent = new android.content.Intent(
                                        "com.mivorio.dev783800.app1072122.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                serviceIntent
                                        .putExtra("com.mivorio.dev783800.app1072122.extra.FROM_URI",
                                                ti.url);
                                startService(serviceIntent);
                            } else {
                                audioCacheService.deleteCache(ti.url);
                            }
                        }
                    }
                }
                break;
                // Unknown groups go to the base class. Each group handled above returns true, even
                // when its checks let it do nothing.
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Preference file for the shuffle and repeat choices. saveScrollPosition writes to the
     * activity's own preference file instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev783800.app1072122.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored mode name, defaulting to SEQUENTIAL. valueOf throws
     * IllegalArgumentException for a stored name that is not a mode. When preferences are
     * available the result is never null, so the fallbacks in getShuffleMode apply only when
     * getSharedPreferences returns null.
     */
    private ShuffleMode loadShuffleModePref() {
        ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            mode = ShuffleMode.valueOf(modeName);
        }
        return mode;
    }

    /**
     * Applies the mode to the local and the service playlist, updates the indicator, stores the
     * mode name and shows the message when one is given. The options menu passes null, so it shows
     * no toast.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist currentPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // Shuffle the service's playlist only if it differs from this one
                boolean isNewPlaylist = playlist != null ? !currentPlaylist.hasSameShuffle(playlist) : true;
                if (isNewPlaylist) {
                    currentPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the choice is on disk before the method returns.
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The toast is created once with empty text and then reused for each message.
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
     * Works like loadShuffleModePref, with OFF as the default.
     */
    private RepeatMode loadRepeatModePref() {
        RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
            mode = RepeatMode.valueOf(modeName);
        }
        return mode;
    }

    /**
     * The service's repeat mode is set through its setter and the local playlist's through its
     * field. The indicator and the stored preference then follow.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio624477_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Order of resolution: the stored preference, then the local playlist, then the service, then
     * OFF.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = loadRepeatModePref();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode, ending in SEQUENTIAL.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = loadShuffleModePref();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Inflates the list menu. The share item is forced to show as an action with its icon when
     * shareActionEnabled holds, and removed otherwise.
     */
    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {
        android.view.MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            android.view.MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);


                    item.setIcon(R.drawable.ic_share_black_24dp);

                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when needRefreshAction holds. If progress was requested
        // before the menu existed, it is shown now that the item is known.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);

    }

    /**
     * Runs before the menu shows and checks the submenu entries that match the resolved shuffle
     * and repeat modes, so they follow changes made with the indicator buttons. Any shuffle mode
     * other than SEQUENTIAL checks the on entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(android.view.Menu menu) {
        ShuffleMode shuffleMode;
        int checkId;
        android.view.MenuItem item;
        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            android.view.SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                shuffleMode = getShuffleMode();
                switch (shuffleMode) {
                    case SEQUENTIAL: {
                        checkId = R.id.shuffle_mode_off;
                    }
                    break;
                    default: {
                        checkId = R.id.shuffle_mode_on;
                    }
                    break;
                }
                item = subMenu.findItem(checkId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        RepeatMode repeatMode;
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            android.view.SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        checkId = R.id.repeat_mode_off;
                    }
                    break;
                    case ONE_TRACK: {
                        checkId = R.id.repeat_mode_single;
                    }
                    break;
                    case ALL_TRACKS: {
                        checkId = R.id.repeat_mode_all;
                    }
                    break;
                    default:
                        checkId = R.id.repeat_mode_off;
                }
                item = subMenu.findItem(checkId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        boolean handled = false;
        RepeatMode repeatMode;
        ShuffleMode shuffleMode;
        int itemId = item.getItemId();
        // Refresh saves the scroll row first, so the rebuilt list can return to it, and then
        // starts a new expansion.
        if (itemId == R.id.refresh) {
            handled = true;

            // User wants to refresh the list
            saveScrollPosition();

            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();

        } else if (itemId == R.id.goto_current_track) {
            handled = true;
            // A current index of -1 means there is no current track.
            if (playlist != null && playlist.getCurrentIndex() != -1) {
                layoutManager.scrollToPosition(playlist.getCurrentIndex());
            } else {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }

        } else if (itemId == R.id.share) {
            handled = true;
            String trackTitle = "";
            // With a prepared service, the text starts from its now-playing text, unless that text
            // is empty or the no_track string, and adds the current item's URL when it is
            // shareable. Without one, the local current item is formatted instead. An empty result
            // falls back to the app name.
            if (audioService != null && audioService.isPrepared()) {
                String nowPlaying = audioService.getNowPlayingText();
                if (nowPlaying != null && nowPlaying.length() > 0
                        && !nowPlaying.equals(getString(R.string.no_track))) {
                    trackTitle = getString(R.string.listening_to, nowPlaying);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null) {
                    boolean isListenable = currentItem.hasShareableUrl();
                    if (isListenable) {
                        if (trackTitle.length() > 0) {
                            trackTitle += " ";
                        }
                        trackTitle += currentItem.url;
                    }
                }
            } else {
                if (playlist != null) {
                    int currentTrack = playlist.getCurrentIndex();
                    if (currentTrack != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        trackTitle = formatItemText(currentItem);
                    }
                }
            }
            if (trackTitle.length() == 0) {
                trackTitle = getString(R.string.listening_to, Texting.getName(this, appNameId));
            }
            android.content.Intent shareIntent = new android.content.Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, trackTitle);
            startActivity(shareIntent);

        } else if (itemId == R.id.repeat_mode_off) {
            // The repeat items count as handled only when a list exists. Without one they go on to
            // the base class.
            if (playlist != null) {
                repeatMode = RepeatMode.OFF;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
        } else if (itemId == R.id.repeat_mode_all) {
            if (playlist != null) {
                repeatMode = RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
        } else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                repeatMode = RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
        } else if (itemId == R.id.shuffle_mode_off) {
            // The shuffle items leave handled false, so the base class also sees them after the
            // mode is set.
            shuffleMode = ShuffleMode.SEQUENTIAL;
            setShuffleMode(shuffleMode, null);

        } else if (itemId == R.id.shuffle_mode_on) {
            shuffleMode = ShuffleMode.SHUFFLE;
            setShuffleMode(shuffleMode, null);

        } else if (itemId == R.id.stop) {
            handled = true;
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Stores three values in the activity's private preferences: the first fully visible row, the
     * playlist's player state and its current index. When no row is fully visible the result is
     * -1, which is stored as 0.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    ed.commit();
                }

            }
        }
    }

    /**
     * Reads back only the row index, 0 by default, and scrolls to it.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Marks the index as current. Then, if the adapter has an item there and the service is bound,
     * it hands the playlist to the service and starts the play action for that index. Dropping the
     * title view makes updatePlaybackUi rewrite the title.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        // A null item from the adapter ends the method once the index has changed.
        AudioItem track = adapter != null ? adapter.getItem(index) : null;
        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.flowMode = 0;
            audioService.setAutoStart(false);
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.mivorio.dev783800.app1072122.extra.TRACK_INDEX", index);
            startService(serviceIntent);
            trackTitleView = null;
            // When serviceBound is false but a service object is still held, the play intent is
            // reused to bind again.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(serviceIntent, audioServiceConnection,
                        BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentAdLayout);
    }

    /**
     * Brings the control bar in line with the service. While the service holds this playlist the
     * seek bar is enabled. Once the player is prepared, the bar takes the duration as its maximum,
     * the time texts are set, and a once-per-second updater runs while playing. In every other
     * case the bar is disabled and reset, the title shows no_track and the list is redrawn.
     */
    private void updatePlaybackUi() {
        // Looked up on every call, because onStop drops the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // The title is replaced only when its view was dropped, no status is set, or
                    // the status is the no_track text. Other text already shown, such as an error
                    // message, is kept.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());

                    }
                    String curTime;
                    int position = audioService.getCurrentPosition();
                    // -1 means the position is unknown, shown as 0:00 with the bar at its start.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        curTime = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        curTime = "0:00";
                    }
                    setCurrentTimeText(curTime);

                    int totalDuration = audioService.getDuration();

                    String userTime;
                    if (totalDuration != -1) {
                        userTime = TimeFormatter.format(totalDuration);
                    } else {
                        userTime = "0:00";
                    }
                    setTotalTimeText(userTime);

                    // The updater reschedules itself only while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Each call sets a new listener in place of the old one. Only user drags seek, and
                // only while this list is in the service. The time text follows the thumb either
                // way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter
                                    .format(progress));
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());


            } else {
                // No service, or it is playing another playlist
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Shows exactly one of the two buttons: pause while this playlist is playing, play otherwise.
     * For example, isPlaying true while the service plays another playlist still shows play.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isPlayingThisPlaylist = isPlaying && isCurrentPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SEQUENTIAL and unknown modes show the shuffle icon in the secondary color. SHUFFLE keeps the
     * current icon and tints it with the primary color.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {


                    shuffleButton.setImageDrawable(
                            //noinspection deprecation
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));

                    shuffleButton.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                }
                break;
                case SHUFFLE: {


                    shuffleButton.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                }
                break;
                default: {
                    shuffleButton.setImageDrawable(
                            //noinspection deprecation
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));

                    shuffleButton.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                }
                break;
            }
        }
    }

    /**
     * OFF shows the repeat icon in the secondary color. ALL_TRACKS shows the same icon tinted
     * primary, and ONE_TRACK shows the repeat-one icon tinted primary.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
                case OFF: {


                    repeatButton.setImageDrawable(
                            //noinspection deprecation
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                    repeatButton.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                }
                break;
                case ALL_TRACKS: {
                    repeatButton.setImageDrawable(
                            //noinspection deprecation
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));

                    repeatButton.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                }
                break;
                case ONE_TRACK: {
                    repeatButton.setImageDrawable(
                            //noinspection deprecation
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));

                    repeatButton.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                }
                break;
                default: {
                    repeatButton.setImageDrawable(
                            //noinspection deprecation
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                    repeatButton.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                }
                break;
            }
        }
    }

    /**
     * Posted on the seek bar every 1000 ms while playing. Each run moves the bar and the elapsed
     * text to the service's position and reposts itself only while the service still plays, so a
     * pause or stop ends the loop. A null seekBar after onStop also ends it.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {

            if (audioService != null) {

                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter
                                .format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater,
                                1000);
                    }

                }
            }
        }

    };

    /**
     * Finds the view on first use and keeps it. If the view is missing, the call does nothing.
     */
    private void setCurrentTimeText(String currentTimeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeText);
        }

    }

    private void setTotalTimeText(String totalTimeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTimeText);
        }

    }

    /**
     * statusText is updated even when the view can't be found, so the text is still saved and
     * restored.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Group ids and the position as item id must match onContextItemSelected. The ringtone entry
     * also requires telephony. The cache entries (11 to 19) are added where they apply to the row.
     */
    @Override
    public void onItemContextMenu(android.view.ContextMenu menu, int position) {
        if (playlist != null) {
            // Invalid positions get no menu entries at all.
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    // The header shows the track title, and track info is offered only when the
                    // row has an item.
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneMenuEnabled && hasTelephony()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationMenuEnabled) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmMenuEnabled) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareMenuEnabled) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
                // Without an item or a bound cache service, CacheItem.empty() is used, and the
                // checks below read its cached flag, state and size.
                CacheItem cacheItem = item != null && audioCacheService != null ? audioCacheService.getItem(item.url) : CacheItem.empty();
                if (item != null && item.isCacheable() && !item.source.isLiveStream()) {
                    // A cached file offers play and delete. A queued or running download offers
                    // cancel. Anything else offers download and play, download only, or stream.
                    // Live streams and non-cacheable items get none of these.
                    if (cacheItem.cached) {
                        menu.add(14, position, 0, R.string.audio_context_menu_play);
                        menu.add(19, position, 0, R.string.audio_context_menu_delete_cached);
                    } else if (cacheItem.state == CacheState.QUEUED || cacheItem.state == CacheState.DOWNLOADING) {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    } else {
                        menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                        menu.add(12, position, 0, R.string.audio_context_menu_download);
                        menu.add(15, position, 0, R.string.audio_context_menu_stream);
                    }
                }
                // isCurrentTrack holds only for the current index of this playlist while the
                // service holds it, so audioService is non-null whenever it is true.
                boolean isCurrentTrack = isCurrentPlaylistPlaying() && playlist.isCurrentIndex(position);
                if (isCurrentTrack && audioService.isPlaying()) {
                    menu.add(16, position, 0, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrack && !audioService.isStopped()) {
                    menu.add(17, position, 0, R.string.audio_context_menu_stop);
                }
                // && binds tighter than ||, so reset appears for the active current track or for
                // any row whose cache entry has a size above 0. For example, a non-current row
                // with size 1200 still gets it.
                if (isCurrentTrack && !audioService.isStopped() || cacheItem.size > 0) {
                    menu.add(18, position, 0, R.string.audio_context_menu_reset_position);
                }
            }
        }
    }

    /**
     * Derives primaryColor and secondaryColor and tints the control bar. A textColor of -1 takes
     * the toolbar theme's primary text color, and if the theme attribute is missing, primaryColor
     * keeps its previous value. secondaryColor is the theme's secondary text color for that
     * primary, or primaryColor itself when there is no toolbar theme.
     */
    private void applyThemeColors(int textColor) {

        if (textColor == -1) {
            int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                Context toolbarContext = ThemeUtils.getThemedContext(this, toolbarThemeId);
                textColor = ThemeUtils.getPrimaryTextColor(toolbarContext);
                primaryColor = textColor;
            }
        } else {
            primaryColor = textColor;
        }

        secondaryColor = primaryColor;
        int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            Context toolbarContext = ThemeUtils.getThemedContext(this, toolbarThemeId);
            textColor = ThemeUtils.getSecondaryTextColor(toolbarContext, primaryColor);
            secondaryColor = textColor;
        }

        // Play, pause, previous, next, the title and both time texts take primaryColor.
        ImageView ib;
        ib = (ImageView) findViewById(R.id.play);
        if (ib != null) {
            ib.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ib = (ImageView) findViewById(R.id.pause);
        if (ib != null) {
            ib.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv;
        tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
        ib = (ImageView) findViewById(R.id.prev);
        if (ib != null) {
            ib.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ib = (ImageView) findViewById(R.id.next);
        if (ib != null) {
            ib.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ib = (ImageView) findViewById(R.id.indicator_shuffle);
        if (ib != null) {
            // No check for playlist shuffle mode - uses secondary color always
            ib.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ib = (ImageView) findViewById(R.id.indicator_repeat);
        if (ib != null) {
            // No check for playlist repeat mode - uses secondary color always
            ib.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
    }

    /**
     * True whenever the service holds a playlist that matches this one, whatever the playback
     * state, so it also holds while paused or stopped.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    // Builds the "listening to" text: title, optional details in parentheses and the URL when shareable
    private String formatItemText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Details go in parentheses, comma-separated in artist, album, year order. For
                // example, title Song with artist A and year 1999 but no album gives "Song (A,
                // 1999)". Album B with year 2001 but no artist gives "Song (B, 2001)".
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // A shareable URL follows the title after a space. Without a title the URL is used
                // alone, and with neither the text stays empty. The result always passes through
                // the listening_to format.
                text = item.hasShareableUrl() ? (title.length() > 0 ? title + " " : title) + item.url : title;
            } else {
                String uri = item.url;
                if (uri != null && uri.length() > 0) {
                    text = item.url;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    // Hands the given playlist to the audio service, keeping the current track where possible
    private void updateServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.prepareCompare();
                // Re-indexing is needed only when the service's list differs from this screen's. A
                // list that doesn't match the new one at all stays in the service untouched, and
                // the method returns.
                if (!oldPlaylist.isEqualTo(playlist)) {
                    if (!oldPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int currentTrack = oldPlaylist.getCurrentIndex();
                    // The old index is kept while it still points at the item the service is on.
                    // Otherwise the service's current item is looked up in the new list, first as
                    // an item and then by URL. The index is -1 when the item isn't found or the
                    // service has none.
                    if (currentTrack == -1
                            || !AudioItem.areSame(oldPlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem ti = audioService.getCurrentItem();
                        if (ti != null) {
                            currentTrack = newPlaylist.indexOfItem(ti);
                            if (currentTrack == -1) {
                                // Fall back to matching by URI
                                currentTrack = newPlaylist.indexOfUri(ti.url);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    // An index that isn't valid in the new list leaves the new list's own current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // The new list takes over the service's playback state before the service receives
                // it.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.flowMode = 0;
        }
    }

    /**
     * Shows the info dialog for an item. The fetch state is cleared at once, and the UI work is
     * posted to the main-thread handler, so this may be called from any thread. Stream info, when
     * present, puts the song title below the item title and fills the status section line by line.
     * Artist, album and year are blanked so those sections hide. For example, title Radio with
     * song Tune gives "Radio", two line separators, then "Tune".
     */
    void showTrackInfo(AudioItem item, StreamInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    // The progress dialog is removed first, so the info dialog replaces it.
                    removeDialog(3);

                    String shoutcast = "";
                    if (info != null && info != StreamInfo.empty()) {
                        String title;
                        String newLine = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            title = item.title + newLine + newLine + info.getSongTitle();
                        } else {
                            title = item.title;
                        }
                        trackInfoTitle = title;
                        shoutcast = getString(info.serverStatus != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline)
                                + newLine
                                + getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners)
                                + newLine
                                + getString(R.string.metadata_peak_listeners,
                                info.peakListeners)
                                + newLine
                                + getString(R.string.metadata_max_listeners,
                                info.maxListeners)
                                + newLine
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(item.url);
                }
            });
        }
    }

    /** Forgets the finished fetch, so it is no longer saved as pending. */
    static void clearTrackInfoTask(Audio624477 owner) {
        owner.trackInfoTask = null;
        owner.trackInfoItem = null;
    }

    /** A newly shown info dialog opens scrolled to its top. */
    static void resetTrackInfoScroll(Audio624477 owner) {
        owner.trackInfoScrollY = 0;
    }

    /**
     * Runs on every showDialog. For id 2 it copies the saved fields into the info view and hides
     * each empty section. For id 3 it picks and starts the fetch for trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                String resText;
                boolean haveData;
                resText = trackInfoTitle;
                haveData = (resText != null && resText.length() > 0);
                android.widget.TextView tv = (android.widget.TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    // An empty title still shows, using the no-title text, while other empty
                    // sections are hidden.
                    if (haveData) {
                        tv.setText(resText);
                    } else {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }

                View h;
                View l;
                h = trackInfoView.findViewById(R.id.artist_heading);
                l = trackInfoView.findViewById(R.id.artist_line);
                tv = (android.widget.TextView) trackInfoView.findViewById(R.id.artist_text);
                resText = trackInfoArtist;
                haveData = (resText != null && resText.length() > 0);
                if (haveData) {
                    if (h != null) {
                        h.setVisibility(View.VISIBLE);
                    }
                    if (l != null) {
                        l.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(resText);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (h != null) {
                        h.setVisibility(View.GONE);
                    }
                    if (l != null) {
                        l.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                h = trackInfoView.findViewById(R.id.album_heading);
                l = trackInfoView.findViewById(R.id.album_line);
                tv = (android.widget.TextView) trackInfoView.findViewById(R.id.album_text);
                resText = trackInfoAlbum;
                haveData = (resText != null && resText.length() > 0);
                if (haveData) {
                    if (h != null) {
                        h.setVisibility(View.VISIBLE);
                    }
                    if (l != null) {
                        l.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(resText);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (h != null) {
                        h.setVisibility(View.GONE);
                    }
                    if (l != null) {
                        l.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                h = trackInfoView.findViewById(R.id.year_heading);
                l = trackInfoView.findViewById(R.id.year_line);
                tv = (android.widget.TextView) trackInfoView.findViewById(R.id.year_text);
                resText = trackInfoYear;
                haveData = (resText != null && resText.length() > 0);
                if (haveData) {
                    if (h != null) {
                        h.setVisibility(View.VISIBLE);
                    }
                    if (l != null) {
                        l.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(resText);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (h != null) {
                        h.setVisibility(View.GONE);
                    }
                    if (l != null) {
                        l.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                h = trackInfoView.findViewById(R.id.shoutcast_heading);
                l = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (android.widget.TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                resText = trackInfoShoutcast;
                haveData = (resText != null && resText.length() > 0);
                if (haveData) {
                    if (h != null) {
                        h.setVisibility(View.VISIBLE);
                    }
                    if (l != null) {
                        l.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(resText);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (h != null) {
                        h.setVisibility(View.GONE);
                    }
                    if (l != null) {
                        l.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                h = trackInfoView.findViewById(R.id.description_heading);
                l = trackInfoView.findViewById(R.id.description_line);
                tv = (android.widget.TextView) trackInfoView.findViewById(R.id.description_text);
                resText = trackInfoDescription;
                haveData = (resText != null && resText.length() > 0);
                if (haveData) {
                    if (h != null) {
                        h.setVisibility(View.VISIBLE);
                    }
                    if (l != null) {
                        l.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(resText);
                        tv.setVisibility(View.VISIBLE);

                        // The saved offset is applied in a posted runnable, so it runs after the
                        // views have taken the new text. It is applied only when a description
                        // exists.
                        final android.widget.ScrollView sv = (android.widget.ScrollView) trackInfoView
                                .findViewById(R.id.scrollview);
                        if (sv != null) {
                            sv.post(new Runnable() {
                                public void run() {
                                    sv.scrollTo(0,
                                            trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (h != null) {
                        h.setVisibility(View.GONE);
                    }
                    if (l != null) {
                        l.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // A local copy of the item, since the field changes as tasks start and finish.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                // Live streams use MetadataTask, unless their URL equals lastBadHtml. In that case
                // the info runnable is posted directly, with no fetch.
                if (item.source.isLiveStream()) {
                    if (isNewHtml(item.url)) {
                        trackInfoItem = item;
                        MetadataTask task = new MetadataTask(new Audio624477_AudioItemLoadListener(this, item));
                        trackInfoTask = task;
                        task.execute(new String[]{item.url});
                    } else {
                        handler.post(new Audio624477_ShowTrackInfoRunnable(this, item));
                    }
                } else {
                    trackInfoItem = item;
                    final AudioItem fitem = item;
                    // The tags of a file track (artist, album, year) are read and shown.
                    BlinkListener listener = new Audio624477_AudioItemMetadataListener(this, item);
                    // Assets are read through a file descriptor opened from the app's assets.
                    // Other file tracks go through StreamInfoTask with their URL.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;

                        try {
                            String uri = item.url;
                            // A recreated activity may prepare the dialog before its playlist
                            // has loaded; the asset tracks are always in the screen's folder.
                            String folder = playlist != null ? playlist.folder : "Audio624477";
                            String fileName;
                            // A null or empty folder leaves the URL as the asset path. For
                            // example, folder Audio624477 and URL a.mp3 give Audio624477/a.mp3.
                            if (folder != null && !"".equals(folder)) {
                                fileName = folder + "/" + uri;
                            } else {
                                fileName = uri;
                            }
                            AssetFileDescriptor aid = getAssets().openFd(
                                    fileName);
                            task.execute(new AssetFileDescriptor[]{aid});

                        } catch (IOException e) {
                            // An asset that cannot be opened clears the fetch state, then posts
                            // removal of the progress dialog and a toast naming the URL.
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    private final AudioItem item = fitem;

                                    public void run() {
                                        removeDialog(3);
                                        String uri = item.url;
                                        String errMsg = getString(R.string.error_unable_to_load_audio_info, uri);
                                        showToast(errMsg);
                                    }
                                });
                            }
                        }
                    } else {
                        StreamInfoTask task = new StreamInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.url});
                    }
                }
            } else {
                // With no item, an error runnable is posted instead.
                if (handler != null) {
                    handler.post(new Audio624477_TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    /**
     * False for a null URL and for the last recorded one.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Finishes a storage permission request started by requestSoundPermissionAndSet. A grant sets
     * the pending track as a sound of the matching type. A denial, or the empty result of a
     * cancelled request, does nothing. The pending code and index are cleared for every request
     * code, and unknown codes also go to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Request codes 1, 2 and 3 match context menu groups 1, 2 and 3 and pick the
                    // ringtone, notification or alarm type.
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * The request code is also the context menu group id, 1 to 3, and is reused as the Android
     * permission request code. The position is kept in pendingTrackIndex so the asynchronous
     * result path in onRequestPermissionsResult can find the track again.
     */
    private void requestSoundPermissionAndSet(int requestCode, int position) {
        permissionRequestCode = requestCode;
        pendingTrackIndex = position;
        // If storage access is already granted, the sound is set at once and the pending state
        // cleared. Otherwise the system permission dialog takes over, preceded by an explanation
        // when the platform asks for one.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Only the positive button asks for the permission. The negative button, any other
                // button and cancel all drop the pending request.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new android.content.DialogInterface.OnClickListener() {
                            public void onClick(android.content.DialogInterface dialog, int which) {
                                switch (which) {
                                    case android.content.DialogInterface.BUTTON_NEGATIVE: {
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                    }
                                    break;
                                    case android.content.DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Audio624477.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                    }
                                    break;
                                    default: {
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                    }
                                    break;
                                }
                            }
                        },
                        new android.content.DialogInterface.OnCancelListener() {
                            public void onCancel(android.content.DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });


            } else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case 1: {
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                }
                break;
                case 2: {
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
                case 3: {
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * One click listener serves both buttons. Callers tell them apart by the which argument,
     * BUTTON_POSITIVE or BUTTON_NEGATIVE.
     */
    private void showConfirmDialog(String message, android.content.DialogInterface.OnClickListener onClick, android.content.DialogInterface.OnCancelListener onCancel) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClick)
                .setNegativeButton(android.R.string.cancel, onClick)
                .setOnCancelListener(onCancel)
                .create()
                .show();
    }

    /**
     * Only MEDIA_MOUNTED counts. Read-only, shared or removed storage all return false.
     */
    private static boolean isExternalStorageMounted() {
        // Check external storage
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Settings.System.canWrite exists from API 23 on, so older versions take the else branch.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true; // always true on Pre-Marshmallow Android
        }
        return canWrite;
    }

    /**
     * Stores the request, then asks the user to open the system write-settings screen for this
     * package. The positive button starts that screen with request code 50, which onActivityResult
     * checks. Negative and cancel drop the request.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        permissionRequestCode = requestCode;
        pendingTrackIndex = position;
        // On Android 6.0 (Marshmallow) and up, this requires special permission
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new android.content.DialogInterface.OnClickListener() {
                    public void onClick(android.content.DialogInterface dialog, int which) {
                        switch (which) {
                            case android.content.DialogInterface.BUTTON_NEGATIVE: {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                            break;
                            case android.content.DialogInterface.BUTTON_POSITIVE: {
                                // Manage Write Settings permissions on Android 6.0 (Marshmallow) and up
                                Intent manageWriteSettingsIntent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                manageWriteSettingsIntent.setData(Uri.parse("package:com.mivorio.dev783800.app1072122"));
                                startActivityForResult(manageWriteSettingsIntent, 50);
                            }
                            break;
                            default: {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                            break;
                        }
                    }
                },
                new android.content.DialogInterface.OnCancelListener() {
                    public void onCancel(android.content.DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Expands the refresh item's action view when the menu exists. Otherwise it records
     * startProgressWhenReady, so onCreateOptionsMenu can show the progress later.
     */
    private void showRefreshProgress() {
        boolean startWhenReady = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startWhenReady = false;
        }
        startProgressWhenReady = startWhenReady;
    }

    /**
     * Collapses the action view and clears any deferred request, so a menu built later shows no
     * progress.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Receives the playback service. On connection it refreshes the controls, starts the blink if
     * this list is paused, reconciles the playlists, serves auto-play and updates both indicators.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {

            // The binder exposes the service through its serviceRef field.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();

            // A service that is already paused on this list starts the blink right away.
            if (audioService != null && isCurrentPlaylistPlaying() && audioService.getPlaybackState() == PlaybackState.Paused) {
                if (blinkHelper != null) {
                    blinkHelper.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service takes this playlist. If the service already holds a matching
                // list, its own object is kept and this screen and the adapter adopt it, so both
                // share the current index and state. Any other list stays in the service.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // First time the service has been used
                    audioService.setPlaylist(Audio624477.this.playlist);
                    audioService.flowMode = 0;
                    audioService.setAutoStart(false);
                } else if (Audio624477.this.playlist.matches(servicePlaylist)) {
                    Audio624477.this.playlist = servicePlaylist;
                    Audio624477.this.audioService
                            .flowMode = 0;
                    Audio624477.this.audioService
                            .setAutoStart(false);
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // As in updateRecyclerAdapter, the requested track plays only when the service is
                // stopped, or paused on another playlist. The request is cleared so it runs once.
                if (autoPlayTrack >= 0) {
                    boolean isSamePlaylist = Audio624477.this.playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    // Unlike the track request, the first-track request plays without checking the
                    // service's state.
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());

            updateRepeatIndicator(getRepeatMode());
        }

        // Only the flag is cleared. audioService keeps its reference until onDestroy.
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Reconciles the cache service's records for this playlist's tracks with the files on disk and
     * with playback, off the UI thread. activity must be set before execute. doInBackground
     * returns whether any record changed, and onPostExecute then redraws the list unless the task
     * was cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio624477 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            // Nothing happens until both the list and the cache service exist.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // This flag holds NetworkUtils.isDownloadAllowed(). When it is false, every file
                // counts as missing below.
                boolean isExternalStorageMounted = NetworkUtils.isDownloadAllowed();
                boolean allowCacheQueueProcessing = NetworkUtils.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isSamePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // For another playlist the current item is AudioItem.empty(). The checks below
                    // also test isSamePlaylist, so no track of this list is treated as the playing
                    // one.
                    AudioItem currentItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        // Checked on each track, so a cancel from onStop ends the walk early.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            boolean isCached = activity.audioCacheService.isCached(url);
                            if (isCached) {
                                CacheItem ci = activity.audioCacheService.getItem(url);
                                // A record marked cached whose file is gone loses its flag. A
                                // record in DOWNLOADED state without the flag gets the flag back
                                // if the file exists, or drops to NONE if it doesn't.
                                if (ci.cached) {
                                    // Check file exists
                                    boolean fileExists = isExternalStorageMounted
                                            && activity.audioCacheService != null
                                            && ci.fileName != null
                                            && ci.fileName.length() > 0
                                            && new File(
                                            activity.audioCacheService
                                                    .getCacheDirPath(), ci.fileName)
                                            .exists();
                                    if (!fileExists) {
                                        activity.audioCacheService
                                                .setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else {
                                    if (ci.state == CacheState.DOWNLOADED) {
                                        boolean fileExists = isExternalStorageMounted
                                                && activity.audioCacheService != null
                                                && ci.fileName != null
                                                && ci.fileName.length() > 0
                                                && new File(
                                                activity.audioCacheService
                                                        .getCacheDirPath(), ci.fileName)
                                                .exists();
                                        if (fileExists) {
                                            activity.audioCacheService
                                                    .setItemFlag(url, true);
                                        } else {
                                            activity.audioCacheService
                                                    .setItemState(url,
                                                            CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }

                                CacheState cs = ci.state;
                                // With auto-download enabled, queued tracks start downloading
                                // here. A PLAYING or STREAMING record left on any track that isn't
                                // the service's current one becomes STOPPED.
                                if (allowCacheQueueProcessing
                                        && cs == CacheState.QUEUED) {
                                    // Only downloadable, non-stream items can be fetched
                                    if (item.isCacheable() && !item.source.isLiveStream()) {
                                        activity.audioCacheService
                                                .downloadFile(item.url);
                                    }
                                } else if (cs == CacheState.PLAYING
                                        || cs == CacheState.STREAMING) {
                                    if (!isSamePlaylist || !isCurrentItem) {
                                        activity.audioCacheService
                                                .setItemState(url,
                                                        CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track's record follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (isSamePlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    boolean isStreaming = activity.audioService
                                            .isStreaming();
                                    if (isStreaming) {
                                        activity.audioCacheService
                                                .setItemState(url,
                                                        CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService
                                                .setItemState(url,
                                                        CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService
                                            .setItemState(url,
                                                    CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the service, only the file checks run.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            boolean isCached = activity.audioCacheService.isCached(url);
                            if (isCached) {
                                CacheItem ci = activity.audioCacheService.getItem(url);
                                if (ci.cached) {
                                    // Check file exists
                                    boolean fileExists = isExternalStorageMounted
                                            && activity.audioCacheService != null
                                            && ci.fileName != null
                                            && ci.fileName.length() > 0
                                            && new File(
                                            activity.audioCacheService
                                                    .getCacheDirPath(), ci.fileName)
                                            .exists();
                                    if (!fileExists) {
                                        activity.audioCacheService
                                                .setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else {
                                    if (ci.state == CacheState.DOWNLOADED) {
                                        boolean fileExists = isExternalStorageMounted
                                                && activity.audioCacheService != null
                                                && ci.fileName != null
                                                && ci.fileName.length() > 0
                                                && new File(
                                                activity.audioCacheService
                                                        .getCacheDirPath(), ci.fileName)
                                                .exists();
                                        if (fileExists) {
                                            activity.audioCacheService
                                                    .setItemFlag(url, true);
                                        } else {
                                            activity.audioCacheService
                                                    .setItemState(url,
                                                            CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected void onPostExecute(Object result) {
            // doInBackground always returns a Boolean, so this cast holds.
            boolean changed = (Boolean) result;
            if (!isCancelled()) {
                if (changed) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }

                }
            }
        }

        @Override
        protected void onCancelled() {
        }

    }

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The shared cache index and this screen's playlist cache are loaded as soon as the
            // cache service binds, then the tracks' cache entries are synced.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.loadAndMerge("audio_cache.dat");
            audioCacheService.selectFile("Audio624477_cache.dat");
            // An adapter that already exists gets the cache now. One created later receives it
            // through its constructor.
            if (recyclerView.getAdapter() != null) {
                ((AudioListAdapter) recyclerView.getAdapter()).setCacheItemHolder(audioCacheService);
            }
            // A new sync task runs on each connection, and onStop cancels it.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio624477.this;
            cacheTask.execute();
        }

        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingLoader = null;
        }
    };

    /**
     * Takes the playlist manager's results. A loaded or expanded list replaces the local one,
     * keeps the preferred shuffle and repeat modes, and is pushed to the service and the adapter.
     * A list that is not loaded triggers an expansion, and an expansion error ends the refresh
     * progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev783800.app1072122.Audio624477.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old list, before the field is replaced. It is true when the
                // service has no list or holds a match, and false without a service.
                boolean isSamePlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio624477_PlaylistManager
                        .getLoadedPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    // The saved preferences override the modes stored in the loaded file.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Update audio service with latest data
                    updateServicePlaylist(playlist);

                    updateRecyclerAdapter();

                    updateShuffleIndicator(getShuffleMode());

                    updateRepeatIndicator(getRepeatMode());

                    savePlaylist();

                    // If the service was on the old form of this list, it is switched to the new
                    // object as well.
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.flowMode = 0;
                    }
                    updatePlaybackUi();

                    // A service already paused on this list starts the elapsed-time blink.
                    if (audioService != null && isCurrentPlaylistPlaying() && audioService.getPlaybackState() == PlaybackState.Paused) {
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev783800.app1072122.Audio624477.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // A load that fails turns into a fresh expansion.
                expandPlaylist();
            } else if ("com.mivorio.dev783800.app1072122.Audio624477.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {

                boolean isSamePlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio624477_PlaylistManager
                        .getLoadedPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Update audio service with latest data
                    updateServicePlaylist(playlist);

                    updateRecyclerAdapter();

                    updateShuffleIndicator(getShuffleMode());

                    updateRepeatIndicator(getRepeatMode());

                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.flowMode = 0;
                    }
                }
                // Progress ends even when no list came back.
                hideRefreshProgress();
            } else if ("com.mivorio.dev783800.app1072122.Audio624477.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Do nothing
            } else if ("com.mivorio.dev783800.app1072122.Audio624477.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String status;
                status = intent
                        .getStringExtra("com.mivorio.dev783800.app1072122.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for a status name not in PlaylistStatus. Only ERROR_EXPANDING
                    // needs action here.
                    PlaylistStatus ps = PlaylistStatus.valueOf(status);
                    switch (ps) {
                        case ERROR_EXPANDING: {
                            hideRefreshProgress();
                        }
                        break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Mirrors the playback service's broadcasts in the controls. Every broadcast is dropped unless
     * this playlist is the one in the service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.mivorio.dev783800.app1072122.broadcast.STATE_CHANGED".equals(action)) {
                String status;
                status = intent.getStringExtra("com.mivorio.dev783800.app1072122.extra.STATE");

                intent.getIntExtra("com.mivorio.dev783800.app1072122.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState name; a missing or unknown one makes
                // valueOf throw.
                PlaybackState ps = PlaybackState.valueOf(status);
                String resText;
                switch (ps) {
                    // Preparing shows the pause button and resets the position before playback
                    // begins.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                    }
                    break;
                    // Paused shows play and starts the elapsed-time blink.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                    break;
                    // Stopped resets the bar and the time. The title is blanked unless it already
                    // shows no_track.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);

                        stopTitleBlink();
                        resText = getString(R.string.no_track);
                        if (statusText != null
                                && !statusText.equals(resText)) {
                            setTrackTitle("");
                        }
                    }
                    break;
                    // Playing refreshes the whole control bar and ends any blink.
                    case Playing: {
                        updatePlaybackUi();

                        updatePlayPauseButtons(true);

                        stopTitleBlink();
                    }
                    break;
                    default:
                        break;
                }
                // Every state change also redraws the list, so each row can reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev783800.app1072122.broadcast.POSITION_CHANGED"
                    .equals(action)) {
                // The SEEK_POSITION extra defaults to 0.
                if (seekBar != null) {
                    int position = intent.getIntExtra(
                            "com.mivorio.dev783800.app1072122.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);

                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev783800.app1072122.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                String nowPlayingText = intent
                        .getStringExtra("com.mivorio.dev783800.app1072122.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. While the service is stopped, any other text blanks
                // the title, unless the title already shows no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null
                            && audioService.getPlaybackState() == PlaybackState.Stopped) {
                        String resText = getString(R.string.no_track);
                        if (statusText != null
                                && !statusText.equals(resText)) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev783800.app1072122.broadcast.ERROR".equals(action)) {
                String errorMessage = intent
                        .getStringExtra("com.mivorio.dev783800.app1072122.extra.ERROR_MESSAGE");
                // An error message takes the title's place until the next title update.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's success and error actions, and unregistered
     * in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev783800.app1072122.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev783800.app1072122.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

}
