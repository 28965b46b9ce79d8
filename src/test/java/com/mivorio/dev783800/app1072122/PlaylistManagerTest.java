/*
 * Exercises the five playlist manager services through their intent actions, started as the
 * screens start them, and checks the broadcasts they send back and the status they store.
 * manager() builds a service and registers a local receiver that collects every broadcast in
 * heard; send() starts a command whose action is named from the manager's prefix; await() idles
 * the main looper until enough broadcasts have arrived and reduces the last one to its name and
 * status. Before each test a two-track playlist file is saved; after each test the proxy
 * properties are cleared and any content host is stopped, since expansion reaches its feed through
 * that proxy.
 */
package com.mivorio.dev783800.app1072122;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The five managers' LOAD, EXPAND, SAVE and CANCEL, started and heard as the screens do. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra keys use this one prefix for every manager, while actions and broadcasts carry each
     * manager's own prefix.
     */
    static final String EXTRA = "com.mivorio.dev783800.app1072122.PlaylistManager.extra.";
    static final String FILE = "test_playlist.json";
    static final Class<?>[] MANAGERS = {Audio624477_PlaylistManager.class, Audio624478_PlaylistManager.class,
            Audio625806_PlaylistManager.class, Audio625833_PlaylistManager.class,
            Audioplayer_1601900041_985b376f8e_PlaylistManager.class};

    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> heard = new ArrayList<>();
    /**
     * proxy is the content host for feed requests and is stopped after each test; receiver is
     * replaced each time a manager is built.
     */
    ContentHost proxy;
    BroadcastReceiver receiver;

    @Before
    public void seedFile() throws Exception {
        Playlist playlist = new Playlist.PlaylistExpander("list", "List")
                .expand(new String[] {"a.wav", "b.wav"}, new String[] {"A", "B"}, null, null).build();
        new Playlist.PlaylistLoader(playlist).save(app, FILE);
    }

    @After
    public void stopProxy() {
        // Proxy system properties are global to the JVM, so they are cleared here or they would
        // redirect later tests.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        System.clearProperty("http.nonProxyHosts");
        if (proxy != null) {
            proxy.stop();
        }
    }

    /** Sends the sample content's http://127.0.0.1:8765/ requests to a host on a free port. */
    void proxyTo(int port) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        // An empty non-proxy list makes even loopback addresses go through the proxy, so the
        // content's local URLs reach the given port.
        System.setProperty("http.nonProxyHosts", "");
    }

    static String prefix(Class<?> manager) {
        // Strips the _PlaylistManager suffix, so Audio625806_PlaylistManager gives a prefix ending
        // in "Audio625806.PlaylistManager."; actions, broadcasts and the preferences name are
        // built from it.
        return "com.mivorio.dev783800.app1072122." + manager.getSimpleName().replace("_PlaylistManager", "")
                + ".PlaylistManager.";
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    ServiceController<?> manager(Class<?> manager) {
        String prefix = prefix(manager);
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Unregistering the previous receiver keeps one receiver at a time, so no broadcast is
        // added to heard twice.
        if (receiver != null) {
            LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        }
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // The service is only created here; each command reaches it later through send().
        return Robolectric.buildService((Class) manager).create();
    }

    Intent send(ServiceController<?> manager, String action, Intent extras) {
        Intent intent = new Intent(prefix(manager.get().getClass()) + "action." + action, null, app,
                manager.get().getClass()).putExtras(extras);
        // Delivers the intent as a start command; the start id is the count heard so far plus one.
        manager.withIntent(intent).startCommand(0, heard.size() + 1);
        return intent;
    }

    /** Waits for the count of broadcasts heard, then returns the last one's name and status. */
    String await(int count) throws InterruptedException {
        // Polls up to 1000 times with 10 ms sleeps, about ten seconds, idling the main looper each
        // time so that broadcasts posted from worker threads are delivered.
        for (int i = 0; i < 1000 && heard.size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("heard " + heard.size(), heard.size() >= count);
        // Counts are cumulative, so await(2) returns the second broadcast; the action is cut after
        // "broadcast." and the STATUS extra is added, giving for example "PLAYLIST_LOADED null"
        // when there is no status.
        Intent last = heard.get(count - 1);
        return last.getAction().replaceAll(".*broadcast\\.", "") + " " + last.getStringExtra(EXTRA + "STATUS");
    }

    String storedStatus(Class<?> manager) {
        // The preferences name is the prefix without its trailing dot.
        String prefs = prefix(manager).substring(0, prefix(manager).length() - 1);
        return app.getSharedPreferences(prefs, 0).getString("STATUS", null);
    }

    static Intent load(long maxAge) {
        return new Intent().putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    @Test
    public void loadTellsFreshStaleMissingAndBrokenFiles() throws Exception {
        for (Class<?> type : MANAGERS) {
            heard.clear();
            ServiceController<?> manager = manager(type);
            // 86400000 ms is a day, so the file saved just before loads as FRESH.
            send(manager, "LOAD", load(86400000L));
            assertEquals(type.getSimpleName(), "PLAYLIST_LOADED null", await(1));
            assertEquals("FRESH", storedStatus(type));
            // The 5 ms sleep makes the file older than the 1 ms limit of the next load, so that
            // load reports STALE.
            Thread.sleep(5);
            send(manager, "LOAD", load(1));
            assertEquals("PLAYLIST_NOT_LOADED STALE", await(2));
            app.deleteFile(FILE);
            // A maximum age of 0 does not mean stale: later, a file saved just before loads with 0
            // in expandFetchesTheFeedAndSavesTheTracks, so this load fails only because the file
            // is gone.
            send(manager, "LOAD", load(0));
            assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", await(3));
            // The file is rewritten with text that does not parse as a playlist.
            FileOutputStream out = app.openFileOutput(FILE, 0);
            out.write("{not a playlist".getBytes());
            out.close();
            send(manager, "LOAD", load(0));
            // A failed load must not stay LOADING, else the next start never loads.
            assertEquals(type.getSimpleName(), "PLAYLIST_NOT_LOADED ERROR_LOADING", await(4));
            assertEquals("ERROR_LOADING", storedStatus(type));
            // The file was deleted and then broken above, so it is saved again before the next
            // manager runs.
            seedFile();
        }
    }

    Intent expand() {
        // Every manager is pointed at the Audio625806 resource arrays, and the result is saved to
        // the test file after expanding.
        return new Intent().putExtra(EXTRA + "FILES_RES_ID", R.array.Audio625806_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio625806_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio625806_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio625806_track_types)
                .putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    @Test
    public void expandFetchesTheFeedAndSavesTheTracks() throws Exception {
        File content = Files.createTempDirectory("content").toFile();
        // The feed has two items, both with enclosures but only the first with a description, and
        // the channel title Cast; ContentHost serves it, and proxyTo sends the feed's loopback
        // URLs to it.
        Files.write(new File(content, "feed.xml").toPath(), ("<rss><channel><title>Cast</title><item><title>Ep 1</title>"
                + "<description>First</description><enclosure url=\"http://127.0.0.1:8765/ep1.mp3\"/></item>"
                + "<item><title>Ep 2</title><enclosure url=\"http://127.0.0.1:8765/ep2.mp3\"/></item></channel></rss>").getBytes());
        proxy = new ContentHost(content, 0);
        proxyTo(proxy.getPort());
        // The current playlist is seeded with a folder and id before expanding, and the loaded
        // list is later checked to keep that folder.
        Playlist.PlaylistExpander seed = new Playlist.PlaylistExpander(app);
        seed.folder = "Audio625806/playlist_3";
        seed.id = "Audio625806";
        Audio625806_PlaylistManager.setCurrentPlaylist(seed.build());
        assertTrue(Playlist.isExpandable(app, R.array.Audio625806_track_types, R.array.Audio625806_track_files));

        ServiceController<?> manager = manager(Audio625806_PlaylistManager.class);
        send(manager, "EXPAND", expand());
        // EXPANDED comes first, then SAVED, because SAVE_AFTER_EXPANDING was set.
        assertEquals("PLAYLIST_EXPANDED null", await(1));
        assertEquals("PLAYLIST_SAVED null", await(2));
        assertEquals("SAVED", storedStatus(Audio625806_PlaylistManager.class));

        send(manager, "LOAD", load(0));
        assertEquals("PLAYLIST_LOADED null", await(3));
        Playlist loaded = Audio625806_PlaylistManager.getCurrentPlaylist();
        // Six items: the feed's two episodes follow the resource tracks at indexes 4 and 5, row 0
        // is an asset, and row 3 is the live stream.
        assertEquals(6, loaded.size());
        assertEquals("Ep 1 First REMOTE http://127.0.0.1:8765/ep1.mp3", describe(loaded.getItem(4)));
        assertEquals("Ep 2", loaded.getItem(5).title);
        assertEquals("Low tone ASSET Audio625806/playlist_3", loaded.getItem(0).title + " "
                + loaded.getItem(0).source + " " + loaded.folder);
        // The channel title Cast becomes the playlist's name.
        assertEquals("LIVE_STREAM Cast", loaded.getItem(3).source + " " + loaded.name);
    }

    static String describe(AudioItem item) {
        return item.title + " " + item.description + " " + item.source + " " + item.url;
    }

    @Test
    public void cancelStopsAnExpansionAndWhatIsQueuedBehindIt() throws Exception {
        // A server socket that accepts but never answers keeps the feed request open, so CANCEL
        // arrives in the middle of the expansion.
        ServerSocket silentHost = new ServerSocket(0);
        proxyTo(silentHost.getLocalPort());
        ServiceController<?> manager = manager(Audio625806_PlaylistManager.class);
        send(manager, "LOAD", load(0));
        await(1);
        send(manager, "EXPAND", expand());
        // accept waits up to ten seconds for the manager to ask for the feed before the test
        // fails.
        silentHost.setSoTimeout(10000);
        Socket feedRequest = silentHost.accept();
        send(manager, "CANCEL", new Intent());
        // The host goes away too, so a feed that is still read fails rather than being cancelled.
        feedRequest.close();
        silentHost.close();
        assertEquals("ERROR CANCELLED_EXPANDING", await(2));

        // Each of the five reports a cancelled expansion once, with no error after it.
        for (Class<?> type : MANAGERS) {
            heard.clear();
            manager = manager(type);
            send(manager, "LOAD", load(0));
            await(1);
            send(manager, "CANCEL", new Intent());
            // Here CANCEL is sent before EXPAND, and the expansion sent after it must still report
            // cancelled.
            send(manager, "EXPAND", expand());
            assertEquals(type.getSimpleName(), "ERROR CANCELLED_EXPANDING", await(2));
            // The pause and the final idle give any late broadcast time to arrive; a count of
            // exactly two shows that no error follows the cancellation.
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(type.getSimpleName(), 2, heard.size());
            assertEquals("CANCELLED_EXPANDING", storedStatus(type));
        }
    }
}
