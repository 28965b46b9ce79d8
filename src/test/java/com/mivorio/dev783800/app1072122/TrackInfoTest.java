/*
 * Tests the background tasks MetadataTask and AssetInfoTask against a local ContentHost and
 * Robolectric's media metadata shadow. Each task gets a Report as its listener; Report.await polls
 * and idles the main looper until onComplete has run, then asserts it ran exactly once. The status
 * page is written at live/7.html in a temporary folder served on a free port, and the task is
 * given the url ending in /live. Failures are checked by the StatusException's url and code: a
 * missing page, then a stopped host.
 */
package com.mivorio.dev783800.app1072122;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private ContentHost host;

    /** What a task reported through onComplete. */
    static class Report implements BlinkListener {
        Object task, result;
        Exception exception;
        /**
         * Counts completions, so await can tell a double report from a single one.
         */
        int calls;

        /**
         * Progress calls are ignored; only the final report is checked.
         */
        @Override
        public void onBlink(Object state) {
        }

        @Override
        public void onComplete(Object task, Object result, Exception exception) {
            this.task = task;
            this.result = result;
            this.exception = exception;
            calls++;
        }

        /** Waits for the task's background work, then runs its report on the main thread. */
        Report await() throws InterruptedException {
            // Gives the task fifteen seconds; the assertion after the loop fails both when no
            // report came and when more than one did.
            long end = System.currentTimeMillis() + 15000;
            while (calls == 0 && System.currentTimeMillis() < end) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(1, calls);
            return this;
        }
    }

    @Before
    public void startHost() throws Exception {
        File live = temp.newFolder("live");
        Files.write(new File(live, "7.html").toPath(),
                "<html><body>3,1,10,100,2,128,Artist - Song, Part 2</body></html>".getBytes("UTF-8"));
        // Serves the temporary folder's root on a free port.
        host = new ContentHost(temp.getRoot(), 0);
    }

    @After
    public void stopHost() {
        host.stop();
    }

    @Test
    public void metadataTaskReadsTheStatusPage() throws Exception {
        Report report = new Report();
        MetadataTask task = new MetadataTask(report);
        task.execute("http://127.0.0.1:" + host.getPort() + "/live");
        StreamInfo info = (StreamInfo) report.await().result;
        // The listener is handed the task that ran, the same object execute was called on.
        assertEquals(task, report.task);
        assertNull(report.exception);
        assertEquals(3, info.currentListeners);
        assertEquals(1, info.serverStatus);
        assertEquals(10, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(2, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        // The title is everything after the sixth comma, so "Artist - Song, Part 2" stays whole
        // despite its own comma.
        assertEquals("Artist - Song, Part 2", info.getSongTitle());
    }

    @Test
    public void metadataTaskFailuresNameTheUrlAndWhy() throws Exception {
        // No status page there: -3
        String noPage = "http://127.0.0.1:" + host.getPort() + "/other";
        Report report = new Report();
        new MetadataTask(report).execute(noPage);
        MetadataTask.StatusException e = (MetadataTask.StatusException) report.await().exception;
        assertNull(report.result);
        assertEquals(noPage, e.url);
        assertEquals(MetadataTask.ERROR_NO_STATUS, e.code);

        // No server at all: -1
        String unreachable = "http://127.0.0.1:" + host.getPort() + "/live";
        // Stopping the host makes the connection fail, which is the unreachable case.
        host.stop();
        report = new Report();
        new MetadataTask(report).execute(unreachable);
        e = (MetadataTask.StatusException) report.await().exception;
        assertNull(report.result);
        assertEquals(unreachable, e.url);
        assertEquals(MetadataTask.ERROR_UNREACHABLE, e.code);
    }

    @Test
    public void assetInfoTaskReadsTheTags() throws Exception {
        AssetFileDescriptor descriptor = RuntimeEnvironment.getApplication().getAssets().openFd("Audio625806/tone1.wav");
        // Metadata is stored under this data source; the task finds it only by reading the same
        // descriptor's file, offset and length.
        DataSource source = DataSource.toDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        Report report = new Report();
        new AssetInfoTask(report).execute(descriptor);
        TrackMetadata metadata = (TrackMetadata) report.await().result;
        assertEquals("Tone", metadata.title);
        assertEquals("Mivorio", metadata.artist);
        // No album was added, and the result holds an empty string for it, not null.
        assertEquals("", metadata.album);
        assertEquals("2020", metadata.year);
    }
}
