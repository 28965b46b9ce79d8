/*
 * Turns control intents into playback of one playlist at a time: onStartCommand dispatches to
 * play, pause, stop or a playlist step, and every track change goes through prepareCurrent, which
 * releases the old MediaPlayer, builds a new one and prepares it asynchronously. The player's
 * callbacks then drive the rest: onPrepared seeks and starts, onCompletion advances or stops, and
 * onError stops and reports. Each state change passes through setState, which mirrors it onto the
 * playlist, moves the service into or out of the foreground and broadcasts it. Playlists that
 * managers load or expand on worker threads reach the service through its static instance and are
 * applied on the main thread through the handler.
 */
package com.mivorio.dev783800.app1072122;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the Playlist handed to it with MediaPlayer: assets from the playlist's folder, other
 * tracks from their url. Screens bind to it (the binder is a ServiceBinder) and send it the
 * action intents; it keeps the current index and play state on the playlist it was handed and
 * tells the screens about changes through local broadcasts. While it plays, a notification leads
 * back to the playlist's screen. Where it leaves a track part-way is kept in the track's cache
 * record (its size) in the bound AudioCacheService, and the track goes on from there next time.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * The states a screen reads back from getPlaybackState or from a STATE_CHANGED broadcast,
     * where the state travels as the constant's name.
     */
    public enum PlaybackState {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    /**
     * Every action, extra and broadcast name below is this prefix plus a suffix, for example
     * ACTION_PLAY ends in ".audio.action.PLAY".
     */
    private static final String PACKAGE = "com.mivorio.dev783800.app1072122";
    private static final String ACTION_PLAY = PACKAGE + ".audio.action.PLAY";
    private static final String ACTION_PAUSE = PACKAGE + ".audio.action.PAUSE";
    private static final String ACTION_STOP = PACKAGE + ".audio.action.STOP";
    private static final String ACTION_PREVIOUS = PACKAGE + ".audio.action.PREVIOUS";
    private static final String ACTION_NEXT = PACKAGE + ".audio.action.NEXT";
    private static final String EXTRA_TRACK_INDEX = PACKAGE + ".extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PACKAGE + ".extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = PACKAGE + ".extra.PLAYLIST_ID";
    /**
     * The managers' own prefix; awaitPlaylist appends "broadcast.PLAYLIST_NOT_LOADED" and
     * "broadcast.ERROR" to it to hear of a failed load.
     */
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PACKAGE + ".extra.PLAYLIST_MANAGER_PREFIX";
    /**
     * A PendingIntent that makes a playlist's manager load that playlist; it is sent only when the
     * named playlist differs from the one held.
     */
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PACKAGE + ".extra.PLAYLIST_LOAD_INTENT";
    private static final String BROADCAST_STATE_CHANGED = PACKAGE + ".broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = PACKAGE + ".broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PACKAGE + ".broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = PACKAGE + ".broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = PACKAGE + ".broadcast.ERROR";
    private static final String EXTRA_STATE = PACKAGE + ".extra.STATE";
    private static final String EXTRA_SEEK_POSITION = PACKAGE + ".extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = PACKAGE + ".extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = PACKAGE + ".extra.ERROR_MESSAGE";
    private static final String CHANNEL_ID = "playback";
    /**
     * One fixed id, so every startForeground call replaces the same notification instead of adding
     * another.
     */
    private static final int NOTIFICATION_ID = 1;

    /** The running service, which the managers' worker threads hand playlists to. */
    private static volatile AudioService instance;

    /**
     * Where the next track starts, in ms; 0, the manual user flow, plays it from its saved position
     * (from its start when it has none).
     */
    public int flowMode;

    /**
     * The binder onBind returns; screens reach this instance through it, just as cacheConnection
     * reaches AudioCacheService through its binder.
     */
    private final ServiceBinder<AudioService> binder = new ServiceBinder<>(this);
    /**
     * Main-looper handler that onPlaylistLoaded and onPlaylistExpanded post to, so worker threads
     * never change the playlist fields directly.
     */
    private Handler handler;
    private LocalBroadcastManager broadcastManager;
    private Playlist playlist;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private MediaPlayer player;
    /**
     * True from onPrepared until the player is released or a track completes; position, duration
     * and seeking are asked of the player only while it holds.
     */
    private boolean prepared;
    /**
     * Set for each track in setDataSource; it is meaningful only while prepared, which isStreaming
     * checks.
     */
    private boolean streaming;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * The track the player is set up for; play compares against it to tell a resume from a new
     * track, and keepPosition saves this track's position.
     */
    private AudioItem currentItem;
    /**
     * Kept for the notification title and for onError's message, which must read it before stop()
     * clears it.
     */
    private String nowPlayingText = "";
    /** A play the service scheduled itself, waiting for its playlist to be loaded. */
    private boolean autoStart;
    /**
     * Id awaited after a PLAY named a playlist that is not held; it is non-null only between
     * awaitPlaylist and the load or its failure, and adopt plays only a playlist with this id.
     */
    private String pendingPlaylistId;
    /**
     * Track index to play once that playlist arrives; -1 means its current track.
     */
    private int pendingIndex;
    /**
     * Listens for the manager's failure broadcasts while a load is awaited; at most one is
     * registered at a time.
     */
    private BroadcastReceiver loadFailedReceiver;
    /** Keeps the saved positions; null until it binds. */
    private AudioCacheService cacheService;
    /**
     * Fills cacheService once the bind from onCreate completes; until then, and after a
     * disconnect, keepsPosition is false, so no position is saved or restored.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Main looper, so the posts from the managers' worker threads run on the UI thread.
        handler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Published so the static onPlaylistLoaded and onPlaylistExpanded can reach this service;
        // while it is null, those hand-overs are dropped.
        instance = this;
        // BIND_AUTO_CREATE creates the cache service if it is not running; the connection arrives
        // later, asynchronously.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action does nothing but return.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // The playlist is loaded first only when the PLAY carries both an id and a load intent
            // and the held playlist is missing or different; otherwise the held playlist plays at
            // once, so a PLAY with index 2 for the held playlist just calls play(2).
            if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
                awaitPlaylist(intent, playlistId, loadIntent);
            } else {
                play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // A new track is prepared only when advance succeeds; otherwise playback is left as it
            // is.
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                prepareCurrent();
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                // Unlike NEXT, the result of previous is not checked: the current track after it
                // is always prepared anew, from its saved position or from its start.
                playlist.previous();
                prepareCurrent();
            }
        }
        // If the process is killed, the system does not recreate the service until a new start
        // command arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Cleared first, so a load that finishes on a worker thread during teardown is no longer
        // posted here.
        instance = null;
        // Releasing before unbinding lets releasePlayer still save a part-played track's position
        // through cacheService.
        releasePlayer();
        unbindService(cacheConnection);
        // Passing null unregisters any receiver still waiting on a load.
        setLoadFailedReceiver(null);
        super.onDestroy();
    }

    /** Called on a manager's worker thread with a playlist it loaded. */
    public static void onPlaylistLoaded(final Playlist loaded) {
        // Read once into a local, so a concurrent onDestroy clearing instance cannot make it null
        // between the check and the post.
        final AudioService service = instance;
        if (service != null && loaded != null) {
            // Posted rather than applied here, so adopt changes the playlist on the main thread.
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.adopt(loaded);
                }
            });
        }
    }

    /**
     * Called on a manager's worker thread with the playlist it has just expanded anew. A stopped
     * service lets go of its outdated copy, so the screens hand it the new one.
     */
    public static void onPlaylistExpanded(final Playlist expanded) {
        final AudioService service = instance;
        if (service != null && expanded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Only a stopped service drops its copy, and only when the expanded playlist
                    // matches it; a playing or paused service keeps its copy so playback can go
                    // on.
                    if (service.state == PlaybackState.Stopped && expanded.matches(service.playlist)) {
                        service.playlist = null;
                    }
                }
            });
        }
    }

    /**
     * The playlist named by a PLAY from a PendingIntent is not held (any more): has its manager
     * load it, and plays once it comes (onPlaylistLoaded), unless the manager reports a failure.
     */
    private void awaitPlaylist(Intent intent, String playlistId, PendingIntent loadIntent) {
        // Recorded before anything is sent, because onLoadFailed and adopt both test
        // pendingPlaylistId.
        pendingPlaylistId = playlistId;
        pendingIndex = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        autoStart = true;
        String prefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        // Without a prefix no failure broadcast is heard, and only a cancelled load intent reports
        // a failure.
        if (prefix != null) {
            IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(prefix + "broadcast.ERROR");
            // A filter with CATEGORY_DEFAULT matches broadcasts sent with that category as well as
            // those sent with none.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Registered before the intent is sent, so a failure broadcast sent in reply cannot
            // arrive before the receiver exists.
            setLoadFailedReceiver(filter);
        }
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            // A cancelled PendingIntent will never load anything, so this counts as a failed load
            // at once.
            onLoadFailed();
        }
    }

    private void setLoadFailedReceiver(IntentFilter filter) {
        // Any earlier receiver is always unregistered first, so a new wait replaces the old one
        // and null simply clears it.
        if (loadFailedReceiver != null) {
            broadcastManager.unregisterReceiver(loadFailedReceiver);
            loadFailedReceiver = null;
        }
        if (filter != null) {
            loadFailedReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    onLoadFailed();
                }
            };
            broadcastManager.registerReceiver(loadFailedReceiver, filter);
        }
    }

    private void onLoadFailed() {
        // The check reports a failure only once: after the first PLAYLIST_NOT_LOADED, ERROR or
        // cancelled send, the id is null, so later reports are ignored and a playlist that arrives
        // afterwards is not played.
        if (pendingPlaylistId != null) {
            pendingPlaylistId = null;
            setLoadFailedReceiver(null);
            sendError(getString(R.string.error_playlist_not_loaded));
        }
    }

    private void adopt(Playlist loaded) {
        // A load is adopted only while a self-scheduled play is still wanted and the playlist is
        // the awaited one; other playlists, or any load after setAutoStart(false), are ignored
        // here.
        if (autoStart && loaded.id != null && loaded.id.equals(pendingPlaylistId)) {
            pendingPlaylistId = null;
            setLoadFailedReceiver(null);
            setPlaylist(loaded);
            play(pendingIndex);
        }
    }

    /** Plays the track at the index (-1: the current one, else the first); resumes it when paused. */
    private void play(int index) {
        // With no playlist, a PLAY does nothing; a playlist must first be handed over through
        // setPlaylist or arrive from a load.
        if (playlist == null) {
            return;
        }
        if (index == -1) {
            // For example, a current index of -1 gives 0, the first track, while 3 stays 3.
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        AudioItem item = playlist.getItem(index);
        // When getItem gives null for the index, nothing changes, not even the current index.
        if (item == null) {
            return;
        }
        playlist.setCurrentIndex(index);
        // The same track is not restarted while not stopped: a paused track resumes where it was,
        // and a playing or preparing track is left alone.
        if (state != PlaybackState.Stopped && AudioItem.areSame(item, currentItem)) {
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
            return;
        }
        prepareCurrent();
    }

    private void prepareCurrent() {
        // Every caller has already checked that playlist is non-null.
        AudioItem item = playlist.getCurrentItem();
        // Released before currentItem changes, so the old track's position is saved under the old
        // track's url.
        releasePlayer();
        if (item == null) {
            // With no current item, the service stops.
            stop();
            return;
        }
        currentItem = item;
        // Falls back to the url when the title is null or empty.
        setNowPlayingText(item.title != null && item.title.length() != 0 ? item.title : item.url);
        broadcastManager.sendBroadcast(new Intent(BROADCAST_TRACK_CHANGED).addCategory(Intent.CATEGORY_DEFAULT));
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            setDataSource(player, item);
            player.prepareAsync();
            // Preparing is announced only once prepareAsync has been accepted; onPrepared follows
            // later as the player's callback.
            setState(PlaybackState.Preparing);
        } catch (IOException | RuntimeException e) {
            // A synchronous failure, such as an IOException from openFd, takes the same path as a
            // player error: stop plus an error broadcast.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    /**
     * Assets play from the playlist's folder (from the assets root when it has none), other tracks
     * from {@link #getPlaySource}.
     */
    private void setDataSource(MediaPlayer mediaPlayer, AudioItem item) throws IOException {
        if (item.isAsset()) {
            streaming = false;
            String folder = playlist.folder;
            // For example, folder "music" and url "song.mp3" open "music/song.mp3"; a null or
            // empty folder opens "song.mp3" at the assets root.
            AssetFileDescriptor fd = getAssets().openFd(folder != null && !"".equals(folder) ? folder + "/" + item.url : item.url);
            try {
                mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            } finally {
                // MediaPlayer does not need the descriptor after setDataSource returns, so it is
                // closed here on success and failure alike.
                fd.close();
            }
        } else {
            String source = getPlaySource(item);
            // Only http and https count as streaming; a cached copy's file path does not.
            streaming = source.startsWith("http://") || source.startsWith("https://");
            mediaPlayer.setDataSource(source);
        }
    }

    /** Where a track that is not an asset plays from: its cached copy when the cache holds one, else its url. */
    static String getPlaySource(AudioItem item) {
        // The cached copy is looked for in the cache map's directory, under the file name it
        // generates from the url; only an existing regular file is used, otherwise the url is
        // returned.
        File cached = new File(AudioCacheMap.EMPTY.getCacheDir(), AudioCacheMap.EMPTY.generateFilename(item.url));
        return cached.isFile() ? cached.getPath() : item.url;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        prepared = true;
        // A non-zero flowMode set before preparing wins, and only 0 looks up the saved position: a
        // saved size of 42000 seeks to 42 s, while a flowMode of 10000 seeks to 10 s whatever was
        // saved.
        if (flowMode == 0 && keepsPosition()) {
            flowMode = cacheService.getItem(currentItem.url).size;
        }
        if (flowMode > 0) {
            mediaPlayer.seekTo(flowMode);
        }
        // Reset so the start point applies to this one track only; the next track starts from its
        // own saved position or from 0.
        flowMode = 0;
        mediaPlayer.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // The finished track's position is reset to 0 so it starts from the beginning next time;
        // clearing prepared right after keeps releasePlayer from overwriting that with the end
        // position.
        keepPosition(0, CacheItem.CacheState.STOPPED);
        prepared = false;
        // advance with TRACK_ENDED picks the next track by the playlist's own rules; when it gives
        // none, playback stops.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
            prepareCurrent();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // Read before stop(), which clears nowPlayingText.
        String title = nowPlayingText;
        stop();
        sendError(getString(R.string.error_playing_track, title));
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void pause() {
        // Only a playing track pauses; a PAUSE while preparing or stopped is ignored.
        if (state == PlaybackState.Playing) {
            player.pause();
            // The position is saved at the pause, so it survives the service being stopped later.
            keepPosition(player.getCurrentPosition(), CacheItem.CacheState.PAUSED);
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        setNowPlayingText("");
        setState(PlaybackState.Stopped);
        // The service ends itself whenever playback stops, including after an error or at the end
        // of the playlist; while screens are still bound, it lives on until they unbind.
        stopSelf();
    }

    /** A track left part-way keeps its position; one that has come to its end kept 0 on completion. */
    private void releasePlayer() {
        // Only a prepared player has a meaningful position; a player still preparing saves
        // nothing.
        if (prepared) {
            keepPosition(player.getCurrentPosition(), CacheItem.CacheState.STOPPED);
        }
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /** Whether the current track keeps a saved position: live streams and tracks no cache holds don't. */
    private boolean keepsPosition() {
        // No cache service yet, no track, an uncacheable track or a live stream each mean that no
        // position is read or written.
        return cacheService != null && currentItem != null && currentItem.isCacheable() && !currentItem.source.isLiveStream();
    }

    /** Saves the current track's position in its cache record, with the state the track is left in. */
    private void keepPosition(int position, CacheItem.CacheState cacheState) {
        if (keepsPosition()) {
            cacheService.setItemSizeState(currentItem.url, position, cacheState);
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // Mirrored onto the playlist instance the screens hold, so they can read the state
            // from it without the service.
            playlist.playerState = newState;
        }
        if (newState == PlaybackState.Playing) {
            // Called on every change to Playing, which also refreshes the notification's title
            // after a track change.
            startForeground(NOTIFICATION_ID, buildNotification());
        } else if (newState == PlaybackState.Stopped) {
            // Passing true also removes the notification; Paused keeps the service in the
            // foreground with its notification.
            stopForeground(true);
        }
        // Receivers read the state by its enum name from EXTRA_STATE.
        broadcastManager.sendBroadcast(new Intent(BROADCAST_STATE_CHANGED).addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_STATE, newState.name()).putExtra(EXTRA_PLAYER_TYPE, 0));
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        broadcastManager.sendBroadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_NOW_PLAYING_TEXT, text));
    }

    private void sendError(String message) {
        broadcastManager.sendBroadcast(new Intent(BROADCAST_ERROR).addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    /** Shows what plays; a tap opens the playlist's screen. */
    private android.app.Notification buildNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels are needed from Android O on, and creating one that already exists does
            // nothing, so this repeats safely on each build.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.playback_channel_name), NotificationManager.IMPORTANCE_LOW));
        }
        // Opens the playlist's owner screen when it is known, else the app's launch intent.
        Intent screen = playlist != null && playlist.ownerClassName != null
                ? new Intent().setClassName(this, playlist.ownerClassName)
                : getPackageManager().getLaunchIntentForPackage(getPackageName());
        // SINGLE_TOP reuses the screen when it is already on top instead of stacking a new one.
        screen.putExtra("fromNotification", true).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setContentText(playlist != null ? playlist.name : null)
                .setContentIntent(PendingIntent.getActivity(this, 0, screen,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .setOngoing(true)
                .build();
    }

    /**
     * The action strings are private, so clients build their intents with these getters.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    /** The playlist handed over last, the very instance; null when there is none. */
    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist newPlaylist) {
        // The playlist being replaced is marked stopped so its screen no longer shows it as
        // playing; handing over the same instance changes nothing.
        if (playlist != null && playlist != newPlaylist) {
            playlist.playerState = PlaybackState.Stopped;
        }
        playlist = newPlaylist;
    }

    /** false drops a play the service scheduled itself. */
    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** Whether a track is loaded, so its position and duration are known. */
    public boolean isPrepared() {
        return prepared;
    }

    /** Whether the track plays from the network. */
    public boolean isStreaming() {
        // streaming keeps its value after the player is released, so prepared is checked too.
        return prepared && streaming;
    }

    /** The position in ms, -1 when unknown. */
    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** The duration in ms, -1 when unknown. */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        // Ignored while not prepared; otherwise the screens are told the new position by
        // broadcast.
        if (prepared) {
            player.seekTo(position);
            broadcastManager.sendBroadcast(new Intent(BROADCAST_POSITION_CHANGED)
                    .addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_SEEK_POSITION, position));
        }
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // Kept here as well, so a mode set while no playlist is held is still returned by
        // getRepeatMode, which prefers the playlist's own mode.
        repeatMode = mode;
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // Sequential when no playlist is held.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** The track playing (or preparing or paused), null when stopped. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }
}
