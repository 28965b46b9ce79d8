/*
 * Drives AudioService under Robolectric as a screen would: bind() gives every data source a
 * 3-second duration, records states and seek positions from local broadcasts, and answers the bind
 * to AudioCacheService with a ServiceBinder holding null. Tests hand the bound instance the
 * playlist built from the Audio625806 resources and send actions through command(), which idles
 * the main looper so the broadcasts arrive. The last two tests send PLAY through a PendingIntent
 * for a playlist the service does not hold, then run the playlist manager's load service by hand
 * and poll until playback starts or an error arrives.
 */
package com.mivorio.dev783800.app1072122;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPendingIntent;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** AudioService driven as a screen drives it: bound, handed a playlist, sent action intents. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix of the fully qualified action, extra and broadcast names the tests build by hand.
     */
    static final String P = "com.mivorio.dev783800.app1072122.";

    final Application app = RuntimeEnvironment.getApplication();
    final List<String> states = new ArrayList<>();
    /**
     * Stays -1 until a POSITION_CHANGED broadcast arrives.
     */
    int seekPosition = -1;
    ServiceController<AudioService> controller;
    AudioService service;

    @Before
    public void bind() {
        // The host's part: every data source "plays" for three seconds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
        filter.addAction(P + "broadcast.POSITION_CHANGED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // State broadcasts carry the STATE extra; anything else caught here is a position
                // broadcast, read with -1 as the default.
                if (intent.hasExtra(P + "extra.STATE")) {
                    states.add(intent.getStringExtra(P + "extra.STATE"));
                } else {
                    seekPosition = intent.getIntExtra(P + "extra.SEEK_POSITION", -1);
                }
            }
        }, filter);
        // The cache service it binds is not there, so it keeps no positions.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), new ServiceBinder<AudioCacheService>(null));
        controller = Robolectric.buildService(AudioService.class,
                new Intent(P + "audio.action.START").putExtra(P + "extra.PLAYER_TYPE", 0)).create();
        // Robolectric lists the bind among the started services.
        shadowOf(app).clearStartedServices();
        service = (AudioService) ((ServiceBinder<?>) controller.get().onBind(controller.getIntent())).serviceRef.get();
    }

    /**
     * Actions that name no track pass -1 as the index.
     */
    void command(String action, int trackIndex) {
        controller.withIntent(new Intent(action, null, app, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", trackIndex)).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The playlist as the Audio625806 screen builds it from its arrays: two assets, a remote file, a live stream. */
    Playlist screenPlaylist() {
        // The expander is given an Activity000, the screen the notification later points back to.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Robolectric.buildActivity(Activity000.class).get());
        expander.folder = "Audio625806/playlist_3";
        expander.id = "Audio625806";
        return expander.addTracks(app, R.array.Audio625806_track_files, R.array.Audio625806_track_titles,
                R.array.Audio625806_track_descriptions, R.array.Audio625806_track_types).build();
    }

    String now(Playlist playlist) {
        // Gives "index state text"; after a stop the text is empty, which leaves a trailing space,
        // as in "1 Stopped ".
        return playlist.getCurrentIndex() + " " + playlist.playerState + " " + service.getNowPlayingText();
    }

    @Test
    public void playsPausesResumesAndSeeks() {
        Playlist playlist = screenPlaylist();
        service.setPlaylist(playlist);
        service.flowMode = 0;
        service.setAutoStart(false);
        command(service.getPlayAction(), 1);
        assertEquals("[Preparing, Playing]", states.toString());
        assertEquals("1 Playing High tone", now(playlist));
        assertEquals(3000, service.getDuration());
        // The foreground notification must open Activity000 and mark the launch as coming from the
        // notification.
        ShadowPendingIntent screen = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent);
        assertEquals(Activity000.class.getName(), screen.getSavedIntent().getComponent().getClassName());
        assertTrue(screen.getSavedIntent().getBooleanExtra("fromNotification", false));

        command(service.getPauseAction(), -1);
        // The seek is made while paused; the idle delivers the position broadcast, and resuming
        // keeps the 1000 ms position.
        service.seekTo(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1000, seekPosition);
        command(service.getPlayAction(), 1);
        assertEquals("[Preparing, Playing, Paused, Playing]", states.toString());
        assertEquals(1000, service.getCurrentPosition());
        command(service.getStopAction(), -1);
        assertEquals("1 Stopped ", now(playlist));
        // After a stop no duration is known, so -1 is returned.
        assertEquals(-1, service.getDuration());
    }

    @Test
    public void aRemoteTrackPlaysItsCachedCopyWhenTheCacheHoldsOne() throws Exception {
        Playlist playlist = screenPlaylist();
        service.setPlaylist(playlist);
        service.setAutoStart(false);
        command(service.getPlayAction(), 2);
        assertTrue(service.isStreaming());
        command(service.getStopAction(), -1);
        Robolectric.buildService(AudioCacheService.class).create().destroy();
        // An empty file at the path AudioCacheMap.EMPTY computes for the track's url is enough for
        // the service to play it locally.
        File copy = new File(AudioCacheMap.EMPTY.getCacheDir(), AudioCacheMap.EMPTY.generateFilename(playlist.getItem(2).url));
        copy.getParentFile().mkdirs();
        new FileOutputStream(copy).close();
        command(service.getPlayAction(), 2);
        // Only "2 Playing" is compared; the text after it is not checked.
        assertEquals("2 Playing", now(playlist).substring(0, 9));
        assertFalse(service.isStreaming());
    }

    @Test
    public void nextAndPreviousFollowRepeatAndShuffle() {
        Playlist playlist = screenPlaylist();
        service.setPlaylist(playlist);
        command(service.getPlayAction(), 0);
        // With repeat off, previous from the first track stays on track 0.
        command(service.getPreviousAction(), -1);
        assertEquals("0 Playing Low tone", now(playlist));
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // ALL_TRACKS wraps previous from 0 to the last index, 3, and next from 3 back to 0.
        command(service.getPreviousAction(), -1);
        assertEquals("3 Playing Live tone", now(playlist));
        command(service.getNextAction(), -1);
        assertEquals("0 Playing Low tone", now(playlist));

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        command(service.getNextAction(), -1);
        // Idling 3100 ms passes the 3000 ms end; with ONE_TRACK the same track is prepared and
        // played again, adding a second Preparing, Playing pair.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertEquals("1 Playing High tone", now(playlist));
        assertEquals("[Preparing, Playing, Preparing, Playing]", states.subList(states.size() - 4, states.size()).toString());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        Set<Integer> played = new HashSet<>();
        played.add(playlist.getCurrentIndex());
        // Three nexts after the start must visit all four tracks once in the shuffled order.
        for (int i = 0; i < 3; i++) {
            command(service.getNextAction(), -1);
            played.add(playlist.getCurrentIndex());
        }
        assertEquals(4, played.size());
        command(service.getNextAction(), -1);
        // With repeat off, the next after the last shuffled track plays until its end, and then
        // the service stops.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertEquals("Stopped", service.getPlaybackState().name());
    }

    /** A PLAY from a PendingIntent, as a screen's "Download and play" sends it, for a playlist this service doesn't hold. */
    Intent playFromPendingIntent(String playlistId, String filename) throws Exception {
        Intent loadIntent = Audio625806_PlaylistManager.createLoadIntent(app, filename);
        Intent play = new Intent(P + "audio.action.PLAY", null, app, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", 1).putExtra(P + "extra.PLAYER_TYPE", 0)
                .putExtra(P + "extra.PLAYLIST_ID", playlistId)
                .putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", Audio625806_PlaylistManager.getPrefix())
                .putExtra(P + "extra.TITLE", "High tone")
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, loadIntent, 0));
        // The sent PendingIntent is queued as a started-service intent, which the next line hands
        // to the service that is already bound.
        PendingIntent.getService(app, 2, play, 0).send();
        controller.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
        // Handling PLAY for an unknown playlist makes the service start the load intent it was
        // given.
        Intent load = shadowOf(app).getNextStartedService();
        assertEquals(loadIntent.getAction(), load.getAction());
        Robolectric.buildService(Audio625806_PlaylistManager.class, load).create().startCommand(0, 1);
        return load;
    }

    @Test
    public void playFromAPendingIntentReloadsThePlaylistThroughItsManager() throws Exception {
        Playlist saved = screenPlaylist();
        new Playlist.PlaylistLoader(saved).save(app, "Audio625806_playlist.json");
        playFromPendingIntent(saved.id, "Audio625806_playlist.json");
        // Playback starts only after the load ends, so the test polls up to 1000 × 10 ms, about 10
        // s.
        for (int i = 0; i < 1000 && !service.isPlaying(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("1 Playing High tone", now(service.getPlaylist()));
        assertEquals("Audio625806", service.getPlaylist().id);
    }

    @Test
    public void aPlaylistThatCannotBeLoadedIsAnErrorAndWhatPlaysKeepsItsTitle() throws Exception {
        final List<String> errors = new ArrayList<>();
        IntentFilter filter = new IntentFilter(P + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent.getStringExtra(P + "extra.ERROR_MESSAGE"));
            }
        }, filter);
        service.setPlaylist(screenPlaylist());
        command(service.getPlayAction(), 0);
        // The file does not exist, so the load fails and an error is broadcast.
        playFromPendingIntent("Audio624477", "missing.json");
        for (int i = 0; i < 1000 && errors.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("[Unable to load the playlist]", errors.toString());
        // The failed load leaves the playlist in place and track 0 still playing with its title.
        assertEquals("0 Playing Low tone", now(service.getPlaylist()));
    }
}
