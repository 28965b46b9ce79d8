/*
 * Checks the Audio625806 screen through ScreenHarness helpers against a six-track list of asset
 * tones, a remote tone, a live stream and two episodes. Besides playback, modes, sharing and track
 * info, it covers the mode stored in the screen's preferences, the manager's SAVED status after a
 * refresh, a track whose tags cannot be read, setting a sound from a downloaded copy with the host
 * down, resume positions of a remote track and the Up button.
 */
package com.mivorio.dev783800.app1072122;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;


import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Every job of the Audio625806 screen, opened from the home screen. */
@RunWith(RobolectricTestRunner.class)
public class Audio625806Test extends ScreenHarness<Audio625806> {

    public Audio625806Test() {
        super(Audio625806.class, R.string.Audio625806_activity_title);
    }

    @Test
    public void theListShowsTheTracks() throws Exception {
        open(null, 0);
        // The row order every index below relies on: 0 Low tone, 1 High tone, 2 Remote tone, 3
        // Live tone, 4 Episode 2, 5 Episode 1.
        assertEquals("Low tone; High tone; Remote tone; Live tone; Episode 2; Episode 1; ", titles());
    }

    @Test
    public void aTapPlaysTheTrack() throws Exception {
        final List<String> states = new ArrayList<>();
        // The receiver is registered before opening so it records every state the tap causes. The
        // filter also lists the default category, since a filter matches only when it lists every
        // category an intent carries.
        IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent.getStringExtra(P + "extra.STATE"));
            }
        }, filter);
        open(null, 0);
        rows().get(1).performClick();
        settle();
        // The tap yields exactly a Preparing state followed by a Playing state.
        assertEquals("[Preparing, Playing]", states.toString());
        assertEquals("High tone", text(R.id.track_title));
        assertEquals("0:03", text(R.id.time_total));
        assertTrue(titles().contains("; High tone*; "));
        // The played row shows its playing indicator, and the controls switch to the pause button.
        assertEquals(View.VISIBLE, rows().get(1).findViewById(R.id.playing).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void pauseAndPlayAgain() throws Exception {
        open(null, 0);
        rows().get(0).performClick();
        settle();
        click(R.id.pause);
        assertEquals("Paused Low tone", playing());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertEquals("Playing Low tone", playing());
    }

    @Test
    public void stopFromTheMenu() throws Exception {
        open(null, 0);
        rows().get(0).performClick();
        settle();
        menu(R.id.stop);
        assertEquals("Stopped ", playing());
        assertEquals("No track", text(R.id.track_title));
    }

    @Test
    public void previousAndNext() throws Exception {
        open(null, 0);
        click(R.id.next);
        // With nothing chosen, next marks Low tone. The 22 characters cover the first two titles,
        // "Low tone*; " and "High tone; ", at 11 characters each.
        assertEquals("Low tone*; High tone; ", titles().substring(0, 22));
        rows().get(1).performClick();
        settle();
        click(R.id.next);
        assertEquals("Playing Remote tone", playing());
        click(R.id.prev);
        assertEquals("Playing High tone", playing());
    }

    @Test
    public void comingBackWhileATrackPlaysKeepsIt() throws Exception {
        open(null, 0);
        rows().get(2).performClick();
        settle();
        // Destroying the screen leaves Remote tone playing; reopening shows it marked, and next
        // continues with Live tone.
        controller.pause().stop().destroy();
        open(null, 0);
        assertTrue(titles().contains("; Remote tone*; "));
        click(R.id.next);
        assertTrue(playing().endsWith(" Live tone"));
    }

    @Test
    public void seek() throws Exception {
        open(null, 0);
        rows().get(0).performClick();
        settle();
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        settle();
        assertEquals(2000, audio.getCurrentPosition());
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void autoPlayTrackPlaysWhenTheScreenOpens() throws Exception {
        autoPlaysTheTrackOnlyOnOpening(2, "Remote tone");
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
        controller.pause().stop().destroy();
        open(null, 0);
        assertTrue(checked(R.id.shuffle_mode_on));
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getShuffleMode());
        // Besides going to the service, the mode is stored as SEQUENTIAL under PLAYLIST_MODE in
        // the screen's own preferences.
        assertEquals("SEQUENTIAL", app.getSharedPreferences(Audio625806.PREFS_NAME, 0).getString("PLAYLIST_MODE", null));
    }

    @Test
    public void repeatIsSetByTheIndicatorAndTheMenuAndKept() throws Exception {
        open(null, 0);
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        // After the first click the indicator shows the repeat-one icon.
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
                shadowOf(((ImageButton) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
        controller.pause().stop().destroy();
        open(null, 0);
        assertTrue(checked(R.id.repeat_mode_all));
        menu(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, audio.getRepeatMode());
    }

    @Test
    public void shareWhatIsPlaying() throws Exception {
        open(null, 0);
        rows().get(1).performClick();
        settle();
        menu(R.id.share);
        assertEquals("Listening to High tone", shared());
    }

    @Test
    public void shareATrack() throws Exception {
        open(null, 0);
        pick(2, R.string.audio_context_menu_share);
        assertEquals("Listening to Remote tone", shared());
    }

    @Test
    public void refreshExpandsThePlaylistAgainWithASpinner() throws Exception {
        open(null, 0);
        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        screen.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        settle();
        assertFalse(refresh.isActionViewExpanded());
        // After the refresh the manager reports SAVED, so the expanded list was written again.
        assertEquals(PlaylistStatus.SAVED, Audio625806_PlaylistManager.getStatus(screen));
    }

    @Test
    public void goToCurrentTrack() throws Exception {
        // The long list goes into PLAYLIST_FILENAME, the file the screen loads when it opens.
        new Playlist.PlaylistLoader(longList(Audio625806.class.getName())).save(app, Audio625806.PLAYLIST_FILENAME);
        open(null, 0);
        goesToTheCurrentTrackInALongList();
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws Exception {
        // The same offset-keyed transform as for assets elsewhere; this time an album tag is
        // registered too, so the album view shows "Tones".
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        AssetFileDescriptor fd = app.getAssets().openFd("Audio625806/playlist_3/tone_2.wav");
        DataSource tone = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio");
        ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        open(null, 0);
        pick(1, R.string.audio_context_menu_track_info);
        assertEquals("High tone", dialogText(R.id.title_text).getText().toString());
        assertEquals("Mivorio", dialogText(R.id.artist_text).getText().toString());
        assertEquals("Tones", dialogText(R.id.album_text).getText().toString());
        assertEquals("2020", dialogText(R.id.year_text).getText().toString());
        assertEquals("A short tone at 660 Hz.", dialogText(R.id.description_text).getText().toString());
    }

    @Test
    public void trackInfoOfAnAssetComesThroughARecreateWhileThePlaylistLoads() throws Exception {
        open(null, 0);
        asksForTrackInfoThroughARecreate(1);
        assertEquals("High tone", dialogText(R.id.title_text).getText().toString());
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsItsStatus() throws Exception {
        open(null, 0);
        pick(3, R.string.audio_context_menu_track_info);
        assertEquals("Live tone\n\nMivorio Radio - Evening Session", dialogText(R.id.title_text).getText().toString());
        String status = dialogText(R.id.shoutcast_text).getText().toString();
        assertTrue(status, status.startsWith("Stream online\nListeners: 3 (2 unique)\n"));
    }

    @Test
    public void trackInfoOfATrackThatCannotBeReadIsAnError() throws Exception {
        // Saves a one-track playlist, missing.wav in the playlist_3 asset folder, before opening.
        // That asset cannot be read, so the track info request ends in the error toast.
        Playlist.PlaylistExpander stored = new Playlist.PlaylistExpander(Audio625806.class.getName(), null);
        stored.folder = "Audio625806/playlist_3";
        new Playlist.PlaylistLoader(stored.expand(new String[] {"missing.wav"}, new String[] {"Missing"}, null, null).build())
                .save(app, Audio625806.PLAYLIST_FILENAME);
        open(null, 0);
        pick(0, R.string.audio_context_menu_track_info);
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setAsRingtoneNotificationAndAlarmSound() throws Exception {
        setsTheRingtoneOnceTheSettingAndStorageAreAllowed();
        assertEquals("Ringtone set to Low tone", ShadowToast.getTextOfLatestToast());
        pick(1, R.string.audio_context_menu_notification_sound);
        assertEquals("Notification sound set to High tone", ShadowToast.getTextOfLatestToast());
        pick(2, R.string.audio_context_menu_alarm_sound);
        assertEquals("Alarm sound set to Remote tone", ShadowToast.getTextOfLatestToast());
        // Each of the three defaults must now have a uri.
        for (int type : new int[] {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
            assertTrue(RingtoneManager.getActualDefaultRingtoneUri(app, type) != null);
        }
    }

    @Test
    public void aDownloadedTrackIsSetAsASoundWhenItsHostIsDown() throws Exception {
        // Allows writing system settings and external storage before the pick below.
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        open(null, 0);
        pick(2, R.string.audio_context_menu_download);
        byte[] downloaded = Files.readAllBytes(new File(cache.getLocalPath(REMOTE)).toPath());
        // With the host stopped, SetRingtoneService can only use the cached file, since
        // getPlaySource then gives a local path instead of the url.
        host.stop();
        host = null;
        pick(2, R.string.audio_context_menu_alarm_sound);
        assertEquals("Alarm sound set to Remote tone", ShadowToast.getTextOfLatestToast());
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
        // The alarm entry's bytes must equal the downloaded copy's bytes exactly.
        assertArrayEquals(downloaded, app.getContentResolver().openInputStream(sound).readAllBytes());
    }

    /** The cache sync of the screen's next start (it binds the cache again) keeps the offline copy. */
    @Test
    public void aDownloadedTrackPlaysFromTheCache() throws Exception {
        open(null, 0);
        pick(2, R.string.audio_context_menu_download_and_play);
        await(() -> audio.isPlaying());
        assertEquals("Playing Remote tone", playing());
        assertFalse(audio.isStreaming());
        assertEquals(8044, new File(cache.getLocalPath(REMOTE)).length());
        controller.pause().stop();
        controller.restart().start().resume();
        settle();
        // The restarted screen's private cacheSyncTask is read by reflection and awaited.
        // Afterwards the row still offers both Play and Delete cached, so the copy survived.
        await(() -> ((AsyncTask<?, ?, ?>) ReflectionHelpers.getField(screen, "cacheSyncTask")).getStatus() == AsyncTask.Status.FINISHED);
        assertTrue(offers(2, R.string.audio_context_menu_play));
        assertTrue(offers(2, R.string.audio_context_menu_delete_cached));
    }

    @Test
    public void cancelADownload() throws Exception {
        open(null, 0);
        cancelsTheDownloadOfRow(2);
    }

    @Test
    public void deleteTheOfflineCopyWithNoNetwork() throws Exception {
        open(null, 0);
        pick(2, R.string.audio_context_menu_download);
        final File copy = new File(cache.getLocalPath(REMOTE));
        assertTrue(copy.exists());
        // With no active network, deleting the cached copy must still work.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        pick(2, R.string.audio_context_menu_delete_cached);
        await(() -> offers(2, R.string.audio_context_menu_download));
        assertFalse(copy.exists());
    }

    @Test
    public void resetThePositionOfThePlayingTrack() throws Exception {
        open(null, 0);
        rows().get(0).performClick();
        settle();
        audio.seekTo(2000);
        pick(0, R.string.audio_context_menu_reset_position);
        assertEquals(0, audio.getCurrentPosition());
    }

    @Test
    public void aRemoteTrackGoesOnFromItsSavedPositionTillThatIsReset() throws Exception {
        open(null, 0);
        rows().get(2).performClick();
        settle();
        audio.seekTo(2000);
        click(R.id.pause);
        rows().get(0).performClick();
        settle();
        // Paused at 2 s and then left for row 0, the remote row's title carries its saved
        // position, and the reset entry is offered.
        assertTrue(titles().contains("; Remote tone 0:02; "));
        assertTrue(offers(2, R.string.audio_context_menu_reset_position));
        rows().get(2).performClick();
        settle();
        // Whole seconds are compared, so any position from 2000 to 2999 ms passes.
        assertEquals(2, audio.getCurrentPosition() / 1000);
        rows().get(0).performClick();
        settle();
        pick(2, R.string.audio_context_menu_reset_position);
        // After the reset the title loses its time, and playing again starts at 0 s.
        assertTrue(titles().contains("; Remote tone; "));
        rows().get(2).performClick();
        settle();
        assertEquals(0, audio.getCurrentPosition() / 1000);
    }

    @Test
    public void anActivityEntryOpensItsScreenAndUpReturnsHome() throws Exception {
        open(null, 0);
        assertEquals("Sample Tones", screen.getTitle().toString());
        // A menu item with android.R.id.home stands for the Up button, which must start
        // Activity000 and finish this screen.
        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        Intent home = shadowOf(screen).getNextStartedActivity();
        assertEquals(Activity000.class.getName(), home.getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
