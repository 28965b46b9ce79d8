/*
 * Exercises the offline audio cache under Robolectric: each test sends AudioCacheService a start
 * intent or calls its bound instance, then runs by hand the IntentServices it asks to start
 * (FileDownloader, AudioCacheLoader, AudioCacheSaver, AudioCacheUpdater) and idles loopers so
 * their local broadcasts arrive. A ContentHost serves a seeded random track and an HTML page from
 * a temporary folder. A second server, built per test, sends half a body and stalls on a latch so
 * a download can be cancelled while it runs. Every broadcast the receiver catches is kept in
 * received, which the helpers filter by action.
 */
package com.mivorio.dev783800.app1072122;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The offline cache, driven through AudioCacheService's intents and bound API. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Filled in setUp with 3 * 1024 * 1024 + 123 = 3,145,851 bytes, so a byte-for-byte comparison
     * catches any copy that is cut short or padded.
     */
    private final byte[] track = new byte[3 * 1024 * 1024 + 123];
    private ContentHost host;
    private Application app;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService cache;
    /**
     * Collects every matching local broadcast in arrival order; tests that loop clear it between
     * rounds.
     */
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // The fixed seed gives the same content on every run.
        new Random(7).nextBytes(track);
        File site = temp.newFolder("site");
        Files.write(new File(site, "track.mp3").toPath(), track);
        Files.write(new File(site, "page.html").toPath(), "<html>Not audio</html>".getBytes("UTF-8"));
        // Port 0 is passed in, and url() reads the port back from host.getPort(), so the address
        // is always the one the host actually holds.
        host = new ContentHost(site, 0);
        app = RuntimeEnvironment.getApplication();
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // The bound API is reached through the binder's serviceRef, as a client would reach it,
        // and not through controller.get().
        cache = (AudioCacheService) ((ServiceBinder<?>) controller.get().onBind(new Intent())).serviceRef.get();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {AudioCacheService.BROADCAST_DOWNLOADED, AudioCacheService.BROADCAST_ALREADY_IN_CACHE,
                AudioCacheService.BROADCAST_ERROR, AudioCacheService.BROADCAST_DELETED, AudioCacheService.BROADCAST_SAVED,
                AudioCacheService.BROADCAST_LOADED, FileDownloader.BROADCAST_PROGRESS, FileDownloader.BROADCAST_CANCELLED,
                FileDownloader.BROADCAST_ERROR})
            filter.addAction(action);
        // An intent matches only if every category it carries is also in the filter, so DEFAULT
        // must be listed for broadcasts sent with that category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    /**
     * A field initializer, so the receiver already exists when setUp registers it and when
     * tearDown unregisters the same instance.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };

    /** LocalBroadcastManager outlives the test: its receivers must go. */
    @After
    public void tearDown() {
        // The host is stopped before the service is destroyed; the receiver is unregistered last,
        // so broadcasts sent during destroy are still recorded.
        host.stop();
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    private String url(String name) {
        return "http://127.0.0.1:" + host.getPort() + "/" + name;
    }

    /**
     * LocalBroadcastManager delivers through the main looper, so broadcasts reach received only
     * after this idle.
     */
    private static void idleMain() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void start(String action, String uri) {
        // Flags 0 and start id 1; the cancel tests use ids 2 and 3 to give one downloader several
        // commands.
        controller.withIntent(new Intent(action).putExtra(AudioCacheService.EXTRA_FROM_URI, uri)).startCommand(0, 1);
    }

    /** The next start of the given service among those the app asked for. */
    private Intent nextStarted(Class<?> cls) {
        Intent intent;
        // getNextStartedService consumes each entry, so starts of other classes skipped here are
        // gone for later calls.
        while ((intent = shadowOf(app).getNextStartedService()) != null)
            if (intent.getComponent().getClassName().equals(cls.getName()))
                return intent;
        throw new AssertionError("not started: " + cls.getSimpleName());
    }

    private static <T extends IntentService> void awaitWorker(T service) {
        // Idling the IntentService's own worker looper, read from its private mServiceLooper
        // field, runs its queued intents; the main looper is idled afterwards so the broadcasts
        // they sent are delivered.
        shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
        idleMain();
    }

    /** Runs the next requested start of an IntentService to its end and delivers its broadcasts. */
    private <T extends IntentService> ServiceController<T> run(Class<T> cls) {
        // The service is built with the captured start intent, so it sees the extras
        // AudioCacheService put there.
        ServiceController<T> service = Robolectric.buildService(cls, nextStarted(cls)).create().startCommand(0, 1);
        awaitWorker(service.get());
        return service;
    }

    private List<Intent> received(String action) {
        List<Intent> list = new ArrayList<>();
        for (Intent intent : received)
            if (action.equals(intent.getAction()))
                list.add(intent);
        return list;
    }

    private boolean downloadNotificationShown() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A non-null notification under this id means a download is still shown as running.
        return shadowOf(manager).getNotification(R.id.audio_download_notification) != null;
    }

    private String download(String uri) {
        start(AudioCacheService.ACTION_DOWNLOAD, uri);
        run(FileDownloader.class);
        // getFilePath gives a path even when the download failed; the error test checks that no
        // file exists there.
        return cache.getFilePath(uri);
    }

    @Test
    public void downloadStoresTheFileFiresAutoplayAndEndsTheNotification() throws Exception {
        String uri = url("track.mp3");
        Intent play = new Intent("test.PLAY");
        // The PendingIntent wraps an ordinary app broadcast, so when it fires it shows up in the
        // shadow's broadcast list and not in received.
        controller.withIntent(new Intent(AudioCacheService.ACTION_DOWNLOAD)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, uri)
                .putExtra(AudioCacheService.EXTRA_AUTOPLAY, true)
                .putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT,
                        PendingIntent.getBroadcast(app, 0, play, PendingIntent.FLAG_IMMUTABLE))).startCommand(0, 1);
        assertTrue(downloadNotificationShown());
        run(FileDownloader.class);

        Intent downloaded = received(AudioCacheService.BROADCAST_DOWNLOADED).get(0);
        assertEquals(uri, downloaded.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        String path = downloaded.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        // The file lands directly in the cache directory, not in a subfolder of it.
        assertEquals(new File(cache.getCacheDirPath()), new File(path).getParentFile());
        assertArrayEquals(track, Files.readAllBytes(new File(path).toPath()));
        assertTrue(cache.getItem(uri).cached);
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(uri).state);
        assertEquals(path, cache.getLocalPath(uri));
        // The autoplay PendingIntent was sent once the file was stored.
        assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertFalse(downloadNotificationShown());

        // Asked again, the cached file is reported at once and no notification stays behind.
        start(AudioCacheService.ACTION_DOWNLOAD, uri);
        // A second request for a cached uri is answered on the main looper alone: the next line
        // shows no downloader is started.
        idleMain();
        assertEquals(path, received(AudioCacheService.BROADCAST_ALREADY_IN_CACHE).get(0).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(downloadNotificationShown());
    }

    @Test
    public void missingOrNonAudioAnswersEndInErrorWithNoFile() {
        // A 404 and a non-audio answer must both end in ERROR; received is cleared so each round
        // reads only its own broadcasts.
        for (String name : new String[] {"missing.mp3", "page.html"}) {
            String uri = url(name);
            received.clear();
            String path = download(uri);

            Intent error = received(AudioCacheService.BROADCAST_ERROR).get(0);
            assertEquals(uri, error.getStringExtra(AudioCacheService.EXTRA_FILE));
            assertTrue(error.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE).length() > 0);
            assertTrue(received(AudioCacheService.BROADCAST_DOWNLOADED).isEmpty());
            assertEquals(CacheItem.CacheState.ERROR, cache.getItem(uri).state);
            assertFalse(new File(path).exists());
            // The cache directory must stay empty, so nothing partly written is left after a
            // failure.
            assertEquals(0, new File(cache.getCacheDirPath()).list().length);
            assertFalse(downloadNotificationShown());
        }
    }

    @Test
    public void withoutNetworkNothingDownloadsAndNoNotificationStays() {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network stands for having no connection; downloadFile then refuses and
        // starts nothing.
        shadowOf(manager).setActiveNetworkInfo(null);
        assertFalse(cache.downloadFile(url("track.mp3")));
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(downloadNotificationShown());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        // External storage is marked as mounted before the download, and so before the delete that
        // follows.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String uri = url("track.mp3");
        String path = download(uri);
        assertTrue(new File(path).exists());

        start(AudioCacheService.ACTION_DELETE, uri);
        // The deletion does not finish within the start command, so the test polls: up to 200
        // rounds of 10 ms, about 2 s, idling the main looper each time.
        for (int i = 0; i < 200 && received(AudioCacheService.BROADCAST_DELETED).isEmpty(); i++) {
            Thread.sleep(10);
            idleMain();
        }
        assertEquals(path, received(AudioCacheService.BROADCAST_DELETED).get(0).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertFalse(new File(path).exists());
        assertFalse(cache.getItem(uri).cached);
        assertEquals("", cache.getLocalPath(uri));
    }

    /** A host that sends half of its file, then holds the rest until released. */
    private static HttpServer slowHost(CountDownLatch release) throws Exception {
        // 3 * 1024 * 1024 = 3,145,728 bytes per half; the declared length is 6,291,456, so the
        // client waits for the second half.
        final int half = 3 * 1024 * 1024;
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        slow.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 2 * half);
            OutputStream out = exchange.getResponseBody();
            try {
                out.write(new byte[half]);
                out.flush();
                // Waits for the test's release for up to 10 s; after that the second half is sent
                // anyway.
                release.await(10, TimeUnit.SECONDS);
                out.write(new byte[half]);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            } finally {
                // Closing in finally ends the exchange even when the wait is interrupted.
                exchange.close();
            }
        });
        slow.start();
        return slow;
    }

    /** Starts the download of the uri and waits until it runs. */
    private ServiceController<FileDownloader> holdADownload(String uri) throws Exception {
        start(AudioCacheService.ACTION_DOWNLOAD, uri);
        // Built but not driven through awaitWorker: the download must still be running when this
        // helper returns.
        ServiceController<FileDownloader> downloader =
                Robolectric.buildService(FileDownloader.class, nextStarted(FileDownloader.class)).create().startCommand(0, 1);
        // Polls up to 500 × 10 ms, about 5 s, for the first progress broadcast, which shows the
        // transfer has started.
        for (int i = 0; i < 500 && received(FileDownloader.BROADCAST_PROGRESS).isEmpty(); i++) {
            Thread.sleep(10);
            idleMain();
        }
        // Exactly one progress broadcast is expected while the host holds back the second half.
        assertEquals(1, received(FileDownloader.BROADCAST_PROGRESS).size());
        return downloader;
    }

    /** What a test does while a download is held: it returns the cancel for the downloader. */
    private interface WhileHeld {
        Intent cancel(String uri, ServiceController<FileDownloader> downloader) throws Exception;
    }

    /** Holds a download from a slow host, gives the downloader the test's cancel, and lets it end. */
    private String cancelAHeldDownload(WhileHeld whileHeld) throws Exception {
        final CountDownLatch release = new CountDownLatch(1);
        HttpServer slow = slowHost(release);
        try {
            String uri = "http://127.0.0.1:" + slow.getAddress().getPort() + "/slow.mp3";
            ServiceController<FileDownloader> downloader = holdADownload(uri);
            // The cancel reaches the same downloader instance as start id 3 while the first
            // transfer is still stalled.
            downloader.withIntent(whileHeld.cancel(uri, downloader)).startCommand(0, 3);
            // Releasing lets the held transfer continue, so the downloader can see the cancel and
            // the worker can drain.
            release.countDown();
            awaitWorker(downloader.get());
            return uri;
        } finally {
            // Counting down again is harmless and frees the host's handler if an assertion failed
            // before the release.
            release.countDown();
            slow.stop(0);
        }
    }

    @Test
    public void cancelStopsARunningDownloadWithOneCancelled() throws Exception {
        String uri = cancelAHeldDownload((held, downloader) -> {
            // cancelDownload on the bound service asks for a FileDownloader start carrying the
            // cancel; the test takes that intent and hands it to the held downloader.
            cache.cancelDownload(held);
            return nextStarted(FileDownloader.class);
        });

        assertEquals(1, received(FileDownloader.BROADCAST_CANCELLED).size());
        assertTrue(received(FileDownloader.BROADCAST_ERROR).isEmpty());
        assertTrue(received(AudioCacheService.BROADCAST_DOWNLOADED).isEmpty());
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(uri).state);
        assertEquals(0, new File(cache.getCacheDirPath()).list().length);
        assertFalse(downloadNotificationShown());
    }

    @Test
    public void aCancelNamingNoDownloadEndsTheRunningOne() throws Exception {
        // A bare ACTION_CANCEL names no uri, yet it still ends the running download.
        String uri = cancelAHeldDownload((held, downloader) -> new Intent(FileDownloader.ACTION_CANCEL));

        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(uri).state);
        assertFalse(downloadNotificationShown());
    }

    @Test
    public void cancelEndsOnlyTheRunningDownloadNotTheOneQueuedBehindIt() throws Exception {
        String second = url("track.mp3");
        String first = cancelAHeldDownload((held, downloader) -> {
            // A second download is queued on the same downloader as start id 2 before the cancel
            // arrives as id 3.
            start(AudioCacheService.ACTION_DOWNLOAD, second);
            downloader.withIntent(nextStarted(FileDownloader.class)).startCommand(0, 2);
            cache.cancelDownload(held);
            return nextStarted(FileDownloader.class);
        });

        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(first).state);
        // The queued download runs to the end after the first is cancelled.
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(second).state);
        assertArrayEquals(track, readBytes(cache.getLocalPath(second)));
        assertFalse(downloadNotificationShown());
    }

    @Test
    public void cacheIndexSurvivesASaveAndALoad() {
        String uri = url("track.mp3");
        // Selecting an index asks for an AudioCacheLoader start, which run() then drives.
        cache.selectFile("first_cache.dat");
        run(AudioCacheLoader.class); // no file yet
        String path = download(uri);
        // A size set by hand, so the check after the reload shows fields beyond the path survive.
        cache.setItemSize(uri, 1234);

        // Selecting another index saves this one.
        cache.selectFile("second_cache.dat");
        // Selecting a second index starts the saver for the first and then the loader for the
        // second, in that order.
        run(AudioCacheSaver.class);
        assertEquals("first_cache.dat", received(AudioCacheService.BROADCAST_SAVED).get(0).getStringExtra(AudioCacheService.EXTRA_FILENAME));
        run(AudioCacheLoader.class);
        // The new index does not hold the uri the first one recorded.
        assertFalse(cache.isCached(uri));

        // As in a new process: the index is read back from its file and merged into the current one.
        AudioCacheService.registerCacheMap("first_cache.dat", null);
        cache.loadAndMerge("first_cache.dat");
        run(AudioCacheLoader.class);
        assertEquals("first_cache.dat", received(AudioCacheService.BROADCAST_LOADED).get(0).getStringExtra(AudioCacheService.EXTRA_FILENAME));
        CacheItem item = cache.getItem(uri);
        assertTrue(item.cached);
        assertEquals(1234, item.size);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertEquals(path, cache.getLocalPath(uri));
    }

    @Test
    public void downloadEndingAfterAnotherIndexWasSelectedIsSavedIntoItsOwnIndex() {
        String uri = url("track.mp3");
        cache.selectFile("own_cache.dat");
        run(AudioCacheLoader.class);
        // The downloader request is taken now but run only after the index changes, so the
        // download finishes under another index.
        start(AudioCacheService.ACTION_DOWNLOAD, uri);
        Intent request = nextStarted(FileDownloader.class);
        cache.selectFile("other_cache.dat");
        awaitWorker(Robolectric.buildService(FileDownloader.class, request).create().startCommand(0, 1).get());
        // The current index does not gain the entry; AudioCacheUpdater is what records it, in the
        // index it was started for.
        assertFalse(cache.isCached(uri));

        run(AudioCacheUpdater.class);
        String path = received(AudioCacheService.BROADCAST_DOWNLOADED).get(0).getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        assertArrayEquals(track, readBytes(path));
        assertFalse(downloadNotificationShown());

        // The in-memory map for own_cache.dat is cleared, so the path below must come from what
        // was saved for that index.
        AudioCacheService.registerCacheMap("own_cache.dat", null);
        cache.selectFile("own_cache.dat");
        run(AudioCacheLoader.class);
        assertEquals(path, cache.getLocalPath(uri));
    }

    @Test
    public void downloadFailingOrCancelledAfterAnotherIndexWasSelectedEndsTheNotification() throws Exception {
        String missing = url("missing.mp3");
        cache.selectFile("first_download_cache.dat");
        // A missing file is asked for under one index and fails under another; the notification
        // must still end and the uri must no longer be pending.
        start(AudioCacheService.ACTION_DOWNLOAD, missing);
        Intent request = nextStarted(FileDownloader.class);
        cache.selectFile("second_download_cache.dat");
        awaitWorker(Robolectric.buildService(FileDownloader.class, request).create().startCommand(0, 1).get());
        assertEquals(1, received(FileDownloader.BROADCAST_ERROR).size());
        assertFalse(cache.isPending(missing));
        assertFalse(downloadNotificationShown());

        String uri = cancelAHeldDownload((held, downloader) -> {
            cache.cancelDownload(held);
            // The cancel intent is taken before a third index is selected, so the cancel lands
            // after the switch.
            Intent cancel = nextStarted(FileDownloader.class);
            cache.selectFile("third_download_cache.dat");
            return cancel;
        });
        assertEquals(1, received(FileDownloader.BROADCAST_CANCELLED).size());
        assertFalse(cache.isPending(uri));
        assertFalse(downloadNotificationShown());
    }

    /**
     * Turns an IOException into an AssertionError, so callers need not declare it.
     */
    private static byte[] readBytes(String path) {
        try {
            return Files.readAllBytes(new File(path).toPath());
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }
}
