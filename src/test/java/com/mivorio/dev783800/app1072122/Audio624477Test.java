/*
 * Drives the Audio624477 screen end to end under Robolectric with ScreenHarness helpers such as
 * open, settle, click, pick and titles. The list comes from a served podcast feed: two fixed
 * entries, Chime and Live radio, are followed by the feed's episodes, as the refresh test shows
 * when only the episodes change. Tests that check what is kept destroy the controller and open the
 * screen again so the stored state is read back.
 */
package com.mivorio.dev783800.app1072122;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;


import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Every job of the Audio624477 screen, whose list is expanded from a podcast feed, opened from the home screen. */
@RunWith(RobolectricTestRunner.class)
public class Audio624477Test extends ScreenHarness<Audio624477> {
    /**
     * Row titles in list order, each followed by "; ", as titles() should return them while
     * nothing is current.
     */
    static final String TRACKS = "Chime; Live radio; Episode 2; Episode 1; ";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    public Audio624477Test() {
        super(Audio624477.class, R.string.Audio624477_activity_title);
    }

    /**
     * The STATUS value this screen's playlist manager keeps in its shared preferences, or null if
     * none was stored; tests compare it with PlaylistStatus names.
     */
    String managerStatus() {
        return app.getSharedPreferences(P + "Audio624477.PlaylistManager", 0).getString("STATUS", null);
    }

    @Test
    public void theListIsExpandedFromTheFeedSavedAndLoadedFromTheFileOnTheNextStart() throws Exception {
        open(null, 0);
        assertEquals(TRACKS, titles());
        // SAVED shows the expanded list was written out, and the JSON file checked next is where
        // it went.
        assertEquals("SAVED", managerStatus());
        assertTrue(new File(app.getFilesDir(), "Audio624477_playlist.json").exists());
        controller.pause().stop().destroy();
        // With the host stopped and cleared, the second open cannot reach the feed, so the same
        // titles can only come from the saved file.
        host.stop();
        host = null;
        open(null, 0);
        assertEquals(TRACKS, titles());
    }

    @Test
    public void refreshExpandsTheFeedAgainWithTheSpinner() throws Exception {
        open(null, 0);
        File content = folder.newFolder();
        // A replacement feed with a single episode, so a refreshed list can be told apart from the
        // first one.
        Files.write(new File(content, "feed.xml").toPath(), ("<rss><channel><title>Sample podcast</title><item>"
                + "<title>Episode 3</title><enclosure url=\"http://127.0.0.1:8765/remote_tone.wav\"/>"
                + "</item></channel></rss>").getBytes("UTF-8"));
        host.stop();
        host = new ContentHost(content, 0);
        // proxyTo is pointed at the new host's port before the refresh asks for the feed.
        proxyTo(host.getPort());
        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        screen.onOptionsItemSelected(refresh);
        // The refresh item's expanded action view is the spinner: it is expanded while the expand
        // runs and collapsed once settle lets it finish.
        assertTrue(refresh.isActionViewExpanded());
        settle();
        assertFalse(refresh.isActionViewExpanded());
        // Chime and Live radio survive the refresh, while the two old episodes are replaced by
        // Episode 3.
        assertEquals("Chime; Live radio; Episode 3; ", titles());
    }

    @Test
    public void aTapPlaysPauseAndPlayResumeAndStopEnds() throws Exception {
        open(null, 0);
        rows().get(0).performClick();
        settle();
        assertEquals("Playing Chime", playing());
        // "0:03" is the 3000 ms duration in TimeFormatter's m:ss form, and the asterisk in the
        // titles text marks the current track.
        assertEquals("0:03", text(R.id.time_total));
        assertTrue(titles().startsWith("Chime*; "));
        click(R.id.pause);
        assertEquals("Paused Chime", playing());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertEquals("Playing Chime", playing());
        menu(R.id.stop);
        // Once stopped, the title part of playing() is empty, hence the trailing space.
        assertEquals("Stopped ", playing());
        assertEquals("No track", text(R.id.track_title));
    }

    @Test
    public void previousAndNext() throws Exception {
        open(null, 0);
        // With nothing chosen, next selects the first row, Chime.
        click(R.id.next);
        assertTrue(titles().startsWith("Chime*; "));
        rows().get(2).performClick();
        settle();
        // From Episode 2 (row 2), next goes to Episode 1 and previous goes back to Episode 2.
        click(R.id.next);
        assertEquals("Playing Episode 1", playing());
        click(R.id.prev);
        assertEquals("Playing Episode 2", playing());
    }

    @Test
    public void theNotificationOpensTheScreenWithTheTrackThatPlays() throws Exception {
        open(null, 0);
        rows().get(2).performClick();
        settle();
        // The activity is destroyed while the service keeps playing, and the content intent of the
        // service's last foreground notification then starts a fresh activity.
        controller.pause().stop().destroy();
        Intent tap = shadowOf(shadowOf(audio).getLastForegroundNotification().contentIntent).getSavedIntent();
        controller = Robolectric.buildActivity(Audio624477.class, tap).setup();
        screen = controller.get();
        settle();
        // The new screen marks Episode 2 and next continues from it, so the intent brought the
        // screen back to the playing track.
        assertTrue(titles().contains("; Episode 2*; "));
        click(R.id.next);
        assertEquals("Playing Episode 1", playing());
    }

    @Test
    public void seek() throws Exception {
        open(null, 0);
        rows().get(2).performClick();
        settle();
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Passing fromUser true makes the listener treat 2000 as a user seek; the position and the
        // "0:02" label follow after settle.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        settle();
        assertEquals(2000, audio.getCurrentPosition());
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void autoPlayTrackPlaysOnceTheListIsExpanded() throws Exception {
        // Row 3, Episode 1, exists only after the feed has been expanded.
        autoPlaysTheTrackOnlyOnOpening(3, "Episode 1");
    }

    @Test
    public void autoPlayTrackLeavesAnotherPlaylistPlaying() throws Exception {
        autoPlayLeavesAnotherPlaylistPlaying();
    }

    @Test
    public void shuffleIsSetByTheIndicatorAndTheMenuAndKept() throws Exception {
        open(null, 0);
        click(R.id.indicator_shuffle);
        // The indicator toggles shuffle, confirms it with a toast and passes the mode to the
        // service.
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        controller.pause().stop().destroy();
        // After the destroy, reopening shows the shuffle menu item checked, so the mode was kept.
        open(null, 0);
        assertTrue(checked(R.id.shuffle_mode_on));
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getShuffleMode());
    }

    @Test
    public void repeatIsSetByTheIndicatorAndTheMenuAndKept() throws Exception {
        open(null, 0);
        // The first click repeats the current track and the second click repeats all tracks.
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
        controller.pause().stop().destroy();
        open(null, 0);
        assertTrue(checked(R.id.repeat_mode_all));
        menu(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, audio.getRepeatMode());
    }

    @Test
    public void shareWhatIsPlayingAndATrack() throws Exception {
        open(null, 0);
        rows().get(0).performClick();
        settle();
        // The toolbar share uses the playing track, while the context menu share uses the picked
        // row.
        menu(R.id.share);
        assertEquals("Listening to Chime", shared());
        pick(2, R.string.audio_context_menu_share);
        assertEquals("Listening to Episode 2", shared());
    }

    @Test
    public void goToCurrentTrack() throws Exception {
        // Saves a long list into the file the screen loads its playlist from, the same
        // Audio624477_playlist.json the first test finds.
        new Playlist.PlaylistLoader(longList(Audio624477.class.getName())).save(app, "Audio624477_playlist.json");
        open(null, 0);
        goesToTheCurrentTrackInALongList();
    }

    @Test
    public void trackInfoOfTheAssetShowsItsTags() throws Exception {
        // The transform turns an asset descriptor into a key built from its offset, so any
        // descriptor into this asset at that offset finds the tags registered below.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        AssetFileDescriptor fd = app.getAssets().openFd("Audio624477/chime.wav");
        DataSource chime = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(chime, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio");
        ShadowMediaMetadataRetriever.addMetadata(chime, MediaMetadataRetriever.METADATA_KEY_YEAR, "2021");
        // No title or album tag is registered: the title shown comes from the playlist, and the
        // empty album hides its view (GONE).
        open(null, 0);
        pick(0, R.string.audio_context_menu_track_info);
        assertEquals("Chime", dialogText(R.id.title_text).getText().toString());
        assertEquals("Mivorio", dialogText(R.id.artist_text).getText().toString());
        assertEquals(View.GONE, dialogText(R.id.album_text).getVisibility());
        assertEquals("2021", dialogText(R.id.year_text).getText().toString());
        assertEquals("A short chime at 523 Hz.", dialogText(R.id.description_text).getText().toString());
    }

    @Test
    public void trackInfoOfTheAssetComesThroughARecreateWhileThePlaylistLoads() throws Exception {
        open(null, 0);
        asksForTrackInfoThroughARecreate(0);
        assertEquals("Chime", dialogText(R.id.title_text).getText().toString());
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsItsStatus() throws Exception {
        open(null, 0);
        pick(1, R.string.audio_context_menu_track_info);
        // The title is followed by a blank line and then the stream's current song, and the status
        // text starts with the online state and the counts of 3 listeners, 2 of them unique.
        assertEquals("Live radio\n\nMivorio Radio - Evening Session", dialogText(R.id.title_text).getText().toString());
        String status = dialogText(R.id.shoutcast_text).getText().toString();
        assertTrue(status, status.startsWith("Stream online\nListeners: 3 (2 unique)\n"));
    }

    @Test
    public void setAsRingtoneNotificationAndAlarmSound() throws Exception {
        // The helper sets row 0, Chime, as the ringtone; rows 2 and 3 then become the notification
        // and alarm sounds, each confirmed by SetRingtoneService's toast.
        setsTheRingtoneOnceTheSettingAndStorageAreAllowed();
        assertEquals("Ringtone set to Chime", ShadowToast.getTextOfLatestToast());
        pick(2, R.string.audio_context_menu_notification_sound);
        assertEquals("Notification sound set to Episode 2", ShadowToast.getTextOfLatestToast());
        pick(3, R.string.audio_context_menu_alarm_sound);
        assertEquals("Alarm sound set to Episode 1", ShadowToast.getTextOfLatestToast());
    }

    /** The cache sync of the screen's next start keeps the offline copy. */
    @Test
    public void downloadAndPlayFromTheCache() throws Exception {
        open(null, 0);
        pick(2, R.string.audio_context_menu_download_and_play);
        // The download runs in the background, so the test waits until playback has started.
        await(() -> audio.isPlaying());
        assertEquals("Playing Episode 2", playing());
        // isStreaming false shows Episode 2 plays from the local copy.
        assertFalse(audio.isStreaming());
        controller.pause().stop();
        controller.restart().start().resume();
        settle();
        // The restarted screen's private cacheTask is read by reflection and awaited before the
        // row's menu is checked.
        await(() -> ((AsyncTask<?, ?, ?>) ReflectionHelpers.getField(screen, "cacheTask")).getStatus() == AsyncTask.Status.FINISHED);
        assertTrue(offers(2, R.string.audio_context_menu_play));
    }

    @Test
    public void cancelADownload() throws Exception {
        open(null, 0);
        cancelsTheDownloadOfRow(2);
    }

    @Test
    public void deleteTheOfflineCopy() throws Exception {
        open(null, 0);
        pick(2, R.string.audio_context_menu_download);
        // cache.getLocalPath(REMOTE) gives the copy's file, which must exist once the download
        // pick returns.
        final File copy = new File(cache.getLocalPath(REMOTE));
        assertTrue(copy.exists());
        pick(2, R.string.audio_context_menu_delete_cached);
        // Deletion finishes in the background; the row offering Download again marks its end,
        // after which the file is gone.
        await(() -> offers(2, R.string.audio_context_menu_download));
        assertFalse(copy.exists());
    }

    @Test
    public void resetThePositionOfThePlayingTrack() throws Exception {
        open(null, 0);
        rows().get(2).performClick();
        settle();
        // seekTo on the service moves the position directly, and the reset on the same row must
        // bring it back to 0.
        audio.seekTo(2000);
        pick(2, R.string.audio_context_menu_reset_position);
        assertEquals(0, audio.getCurrentPosition());
    }
}
