/*
 * Drives the audio player screen through the shared screen harness under Robolectric and checks
 * each job a user can reach from it: the track list, the playback controls, seeking, shuffle and
 * repeat, sharing, the track info dialogs, setting sounds, and downloading to the cache. Each test
 * opens the screen with open(null, 0), acts through rows, buttons, menu items or context menu
 * picks, and then reads back the screen's views and the bound audio service's state. Rows are
 * addressed by their index in the five-track list, so the row numbers used throughout depend on
 * the order checked in theListShowsTheTracks. The settings tests destroy the controller and open
 * the screen again to show that a choice was kept.
 */
package com.mivorio.dev783800.app1072122;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;


import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Every job of the Audioplayer_1601900041_985b376f8e screen, opened from the home screen. */
@RunWith(RobolectricTestRunner.class)
public class Audioplayer_1601900041_985b376f8eTest extends ScreenHarness<Audioplayer_1601900041_985b376f8e> {

    /**
     * Gives the harness the screen class and its title resource; every test below starts the
     * screen through the harness's open().
     */
    public Audioplayer_1601900041_985b376f8eTest() {
        super(Audioplayer_1601900041_985b376f8e.class, R.string.Audioplayer_1601900041_985b376f8e_activity_title);
    }

    /**
     * Clicks the row at the given index, then calls settle() before the caller asserts; for
     * example, index 1 is Second Tone.
     */
    void tap(int row) throws Exception {
        rows().get(row).performClick();
        settle();
    }

    @Test
    public void theListShowsTheTracks() throws Exception {
        open(null, 0);
        // Each title is followed by "; ", so the trailing separator is part of the expected text;
        // the playing row gets a "*" after its title, as aTapPlaysTheTrack checks.
        assertEquals("First Tone; Second Tone; Tone of the Day; Remote Tone; Mivorio Radio; ", titles());
    }

    /** The playlist has no asset folder: its assets play from the assets root. */
    @Test
    public void aTapPlaysTheTrack() throws Exception {
        open(null, 0);
        tap(1);
        assertEquals("Playing Second Tone", playing());
        assertEquals("Second Tone", text(R.id.track_title));
        assertEquals("0:03", text(R.id.time_total));
        // The separators on both sides make sure the star belongs to Second Tone and not to a
        // longer title that contains it.
        assertTrue(titles().contains("; Second Tone*; "));
        // Playing shows the pause button in place of play, which pauseAndPlayAgain relies on when
        // it clicks pause.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void pauseAndPlayAgain() throws Exception {
        open(null, 0);
        tap(0);
        click(R.id.pause);
        assertEquals("Paused First Tone", playing());
        // Once paused, the play button is the one shown again, so the next click resumes the same
        // track.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertEquals("Playing First Tone", playing());
    }

    @Test
    public void stopFromTheMenu() throws Exception {
        open(null, 0);
        tap(0);
        menu(R.id.stop);
        // After a stop the status is "Stopped " with a trailing space and no title, and the title
        // view shows "No track".
        assertEquals("Stopped ", playing());
        assertEquals("No track", text(R.id.track_title));
    }

    @Test
    public void previousAndNext() throws Exception {
        open(null, 0);
        // With nothing playing, next selects the first track rather than the second, which is why
        // the star lands on First Tone.
        click(R.id.next);
        assertTrue(titles().startsWith("First Tone*; Second Tone; "));
        tap(1);
        // From Second Tone, next plays row 2 and prev then plays row 1 again.
        click(R.id.next);
        assertEquals("Playing Tone of the Day", playing());
        click(R.id.prev);
        assertEquals("Playing Second Tone", playing());
    }

    @Test
    public void seek() throws Exception {
        open(null, 0);
        tap(0);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calls the listener directly as a drag to 2000 would, passing fromUser true.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        settle();
        // The progress value is in milliseconds: 2000 becomes the service position, and the
        // current time label reads 0:02.
        assertEquals(2000, audio.getCurrentPosition());
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void autoPlayTrackPlaysWhenTheScreenOpens() throws Exception {
        // Row 3, Remote Tone, is the track expected to play when the screen opens.
        autoPlaysTheTrackOnlyOnOpening(3, "Remote Tone");
    }

    @Test
    public void autoPlayTrackLeavesAnotherPlaylistPlaying() throws Exception {
        autoPlayLeavesAnotherPlaylistPlaying();
    }

    @Test
    public void shuffleIsSetByTheIndicatorAndTheMenuAndKept() throws Exception {
        open(null, 0);
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        // Pausing, stopping and destroying the activity before opening it again shows that the
        // shuffle choice outlives the screen and is shown as the checked menu item.
        controller.pause().stop().destroy();
        open(null, 0);
        assertTrue(checked(R.id.shuffle_mode_on));
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getShuffleMode());
    }

    @Test
    public void repeatIsSetByTheIndicatorAndTheMenuAndKept() throws Exception {
        open(null, 0);
        // The first tap on the repeat indicator chooses repeat-one, shown by the icon; a second
        // tap moves on to repeating all tracks.
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
                shadowOf(((ImageButton) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
        controller.pause().stop().destroy();
        open(null, 0);
        assertTrue(checked(R.id.repeat_mode_all));
        menu(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, audio.getRepeatMode());
    }

    @Test
    public void shareWhatIsPlayingWithTheLiveUrl() throws Exception {
        open(null, 0);
        tap(2);
        menu(R.id.share);
        // Sharing from the menu while a track plays adds its live URL to the message, while the
        // context menu share in shareATrack sends the title only.
        assertEquals("Listening to Tone of the Day http://127.0.0.1:8765/live_tone.wav", shared());
    }

    @Test
    public void shareATrack() throws Exception {
        open(null, 0);
        // Picks the share entry from row 3's context menu, so no track needs to be playing.
        pick(3, R.string.audio_context_menu_share);
        assertEquals("Listening to Remote Tone", shared());
    }

    @Test
    public void goToCurrentTrack() throws Exception {
        // The screen's own list has five tracks; it shows the service's copy of its playlist, here a long one
        audio.setPlaylist(longList("Audioplayer_1601900041_985b376f8e/playlist_1"));
        // The long list is put in the service before the screen opens, so the screen lists it from
        // the start.
        open(null, 0);
        goesToTheCurrentTrackInALongList();
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTitleAndDescription() throws Exception {
        open(null, 0);
        pick(1, R.string.audio_context_menu_track_info);
        assertEquals("Second Tone", dialogText(R.id.title_text).getText().toString());
        assertEquals("A short tone at 660 Hz.", dialogText(R.id.description_text).getText().toString());
        // An asset has no stream status, so the status view is gone rather than empty.
        assertEquals(View.GONE, dialogText(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsItsStatus() throws Exception {
        open(null, 0);
        pick(4, R.string.audio_context_menu_track_info);
        // For the live stream, the title text joins the station name, a blank line and the current
        // stream title, and the status starts with the online state and the listener counts.
        assertEquals("Mivorio Radio\n\nMivorio Radio - Evening Session", dialogText(R.id.title_text).getText().toString());
        String status = dialogText(R.id.shoutcast_text).getText().toString();
        assertTrue(status, status.startsWith("Stream online\nListeners: 3 (2 unique)\n"));
    }

    @Test
    public void setAsRingtoneNotificationAndAlarmSound() throws Exception {
        // The helper sets row 0 as the ringtone once the permissions are granted; the toast below
        // confirms it.
        setsTheRingtoneOnceTheSettingAndStorageAreAllowed();
        assertEquals("Ringtone set to First Tone", ShadowToast.getTextOfLatestToast());
        pick(1, R.string.audio_context_menu_notification_sound);
        assertEquals("Notification sound set to Second Tone", ShadowToast.getTextOfLatestToast());
        pick(3, R.string.audio_context_menu_alarm_sound);
        assertEquals("Alarm sound set to Remote Tone", ShadowToast.getTextOfLatestToast());
        // Each of the three default sound types must now hold a URI, which shows that the picks
        // changed the system settings and did not only show toasts.
        for (int type : new int[] {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
            assertTrue(RingtoneManager.getActualDefaultRingtoneUri(app, type) != null);
        }
    }

    /** The cache sync of the screen's next start (it binds the cache again) keeps the offline copy. */
    @Test
    public void aDownloadedTrackPlaysFromTheCache() throws Exception {
        open(null, 0);
        pick(3, R.string.audio_context_menu_download_and_play);
        // Download and play finishes in the background, so the test polls until the service plays;
        // isStreaming being false shows that the local copy is playing.
        await(() -> audio.isPlaying());
        assertEquals("Playing Remote Tone", playing());
        assertFalse(audio.isStreaming());
        // Stopping and restarting the activity makes the screen start its cache sync again; the
        // test reads the private cacheSyncTask by reflection and waits for it to finish before
        // checking that row 3 now offers plain play.
        controller.pause().stop();
        controller.restart().start().resume();
        settle();
        await(() -> ((AsyncTask<?, ?, ?>) ReflectionHelpers.getField(screen, "cacheSyncTask")).getStatus() == AsyncTask.Status.FINISHED);
        assertTrue(offers(3, R.string.audio_context_menu_play));
    }

    /** The playback service ended with its last binding: the play loads the screen's playlist anew. */
    @Test
    public void downloadAndPlayPlaysOnceThePlaybackServiceHasEnded() throws Exception {
        open(null, 0);
        // Removing and destroying the service's controller ends the playback service, so the pick
        // must start a new one, which is fetched from the services map before the wait.
        services.remove(AudioService.class).destroy();
        pick(3, R.string.audio_context_menu_download_and_play);
        audio = (AudioService) services.get(AudioService.class).get();
        await(() -> audio.isPlaying());
        assertEquals("Playing Remote Tone", playing());
        assertFalse(audio.isStreaming());
    }

    @Test
    public void cancelADownload() throws Exception {
        open(null, 0);
        cancelsTheDownloadOfRow(3);
    }

    @Test
    public void downloadForOfflineThenDeleteTheCopy() throws Exception {
        open(null, 0);
        pick(3, R.string.audio_context_menu_download);
        // The offline copy's path comes from the cache for the remote track, and the file must
        // have the expected length.
        final File copy = new File(cache.getLocalPath(REMOTE));
        assertEquals(8044, copy.length());
        pick(3, R.string.audio_context_menu_delete_cached);
        // Deletion finishes asynchronously, so the test waits until row 3 offers download again,
        // then checks that the file is gone.
        await(() -> offers(3, R.string.audio_context_menu_download));
        assertFalse(copy.exists());
    }

    @Test
    public void resetThePositionOfThePlayingTrack() throws Exception {
        open(null, 0);
        tap(0);
        // The seek happens directly on the service, so the reset must act on the service's
        // position for the playing row.
        audio.seekTo(2000);
        pick(0, R.string.audio_context_menu_reset_position);
        assertEquals(0, audio.getCurrentPosition());
    }
}
