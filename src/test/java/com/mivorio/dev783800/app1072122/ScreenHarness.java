/*
 * Runs the app's screens in Robolectric the way the system would. setUp serves the sample content
 * from a local server that the HTTP proxy properties point to, and fakes the media player and
 * storage. It also creates the cache and audio services and binds them before any screen exists.
 * settle() pumps the main looper and hands every queued service start to one controller per
 * service class until nothing is pending, and await() repeats it until a condition holds. Tests
 * call open() first, then act through pick, menu and click and read back through rows, titles and
 * playing; the shared scenarios assume a screen already opened.
 */
package com.mivorio.dev783800.app1072122;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * What the screen tests share: the screen with the title given, opened from the home screen, and
 * the services it starts or binds, run as the system would.
 */
public abstract class ScreenHarness<A extends Activity> {
    /**
     * Package prefix for the app's action names, as in P + "audio.action.START".
     */
    static final String P = "com.mivorio.dev783800.app1072122.";

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * One controller per service class: settle() sends every later start of that class to this
     * same instance, and tearDown destroys them all.
     */
    final Map<Class<?>, ServiceController<?>> services = new HashMap<>();
    /** The sample content's remote tone. */
    static final String REMOTE = "http://127.0.0.1:8765/remote_tone.wav";
    /** Robolectric lists a bind among the started services. */
    final List<Intent> binds = new ArrayList<>();
    ContentHost host;
    AudioService audio;
    AudioCacheService cache;
    final Class<A> screenClass;
    /**
     * String resource of the screen's entry on the home screen; open() finds the entry by this
     * text.
     */
    final int titleRes;
    ActivityController<A> controller;
    A screen;
    /**
     * While true, workersIdle ignores FileDownloader's looper, so settle can return while a
     * download is stalled on the slow server.
     */
    boolean held;

    ScreenHarness(Class<A> screenClass, int titleRes) {
        this.screenClass = screenClass;
        this.titleRes = titleRes;
    }

    /**
     * The host's part: the sample content is served, every data source "plays" for three seconds,
     * the storage is there, the services bind. The content's http://127.0.0.1:8765/ urls reach the host through the
     * proxy setting, so that runs in parallel don't clash on the port.
     */
    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which proxyTo then routes to.
        host = new ContentHost(new File("stubs/content"), 0);
        proxyTo(host.getPort());
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The cache maps' registry is static: each test starts with none, as the app does.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        // Both services are created and bound here, before the screen, so the screen's bind
        // requests connect to these instances' binders.
        cache = (AudioCacheService) bindable(AudioCacheService.class, new Intent(app, AudioCacheService.class));
        // The audio bind intent carries the START action; settle drops any started intent that
        // filterEquals one of these bind intents.
        audio = (AudioService) bindable(AudioService.class, new Intent(P + "audio.action.START", null, app, AudioService.class));
    }

    /** LocalBroadcastManager outlives the test: the screen and the services let go of their receivers. */
    @After
    public void tearDown() {
        if (controller != null) {
            // Takes the screen down through pause, stop and destroy before the services are
            // destroyed below.
            controller.pause().stop().destroy();
        }
        for (ServiceController<?> service : services.values()) {
            service.destroy();
        }
        if (host != null) {
            host.stop();
        }
        // Cleared so later tests in the same JVM connect directly unless they set a proxy again.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        System.clearProperty("http.nonProxyHosts");
    }

    static void proxyTo(int port) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        System.setProperty("http.nonProxyHosts", "");
    }

    /**
     * Creates the service, keeps its controller, records the bind intent and registers onBind's
     * binder with the shadow application, so that a bind with this intent connects to this
     * instance.
     */
    Service bindable(Class<? extends Service> cls, Intent bindIntent) {
        ServiceController<?> service = Robolectric.buildService(cls).create();
        services.put(cls, service);
        binds.add(bindIntent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindIntent, new ComponentName(app, cls),
                service.get().onBind(bindIntent));
        return service.get();
    }

    /** Runs what the app started, as the system would: each start goes to the service's one instance. */
    void settle() throws Exception {
        // Polls for at most ten seconds in 2 ms steps; when the time runs out it returns without
        // failing, and the caller's assertions decide.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(2)) {
            // Runs posted main-thread work first, since that is where the app starts its services.
            shadowOf(Looper.getMainLooper()).idle();
            // Takes the next start off the queue, so each start is delivered once.
            Intent intent = shadowOf(app).getNextStartedService();
            // With no start queued and the workers idle, the main looper runs once more, because a
            // worker's result posted there can start yet another service; only an empty queue
            // after that ends the loop.
            if (intent == null && workersIdle()) {
                shadowOf(Looper.getMainLooper()).idle();
                if (shadowOf(app).peekNextStartedService() == null) {
                    return;
                }
                continue;
            }
            // A null intent here means a worker is still busy, so the loop polls again; an intent
            // equal to a bind is not a start and is dropped.
            if (intent == null || binds.stream().anyMatch(intent::filterEquals)) {
                continue;
            }
            // Only explicit intents are handled: the component's class picks the controller.
            Class<?> cls = Class.forName(intent.getComponent().getClassName());
            ServiceController<?> service = services.get(cls);
            if (service == null) {
                // A service not bound in setUp is created on its first start and reused for the
                // starts after it.
                service = Robolectric.buildService((Class<? extends Service>) cls).create();
                services.put(cls, service);
            }
            // Every start is delivered with flags 0 and start id 1.
            service.withIntent(intent).startCommand(0, 1);
        }
    }

    /** Whether the IntentServices (but a held download) have worked off their starts. */
    boolean workersIdle() {
        // An IntentService counts as busy while its worker looper, read from the private
        // mServiceLooper field, still has work queued.
        for (ServiceController<?> service : services.values()) {
            if (service.get() instanceof IntentService && !(held && service.get() instanceof FileDownloader)
                    && !shadowOf((Looper) ReflectionHelpers.getField(service.get(), "mServiceLooper")).isIdle()) {
                return false;
            }
        }
        return true;
    }

    /** Waits for background work (tasks, downloads) to bring the condition about. */
    void await(java.util.function.BooleanSupplier condition) throws Exception {
        // Up to 1000 rounds of a 10 ms sleep plus a settle, so at least ten seconds; the assertion
        // after the loop fails the test if the condition never held.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            settle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Taps the screen's entry on the home screen and builds the screen it starts. */
    A open(String extra, int value) throws Exception {
        Activity000 home = HomeScreenTest.startHome();
        HomeScreenTest.entry(home, home.getString(titleRes)).performClick();
        // The intent the home screen started is reused to build the screen, so the screen receives
        // the same extras the home screen put in.
        Intent intent = shadowOf(home).getNextStartedActivity();
        // Robolectric lists every start among those for a result, too
        shadowOf(home).getNextStartedActivityForResult();
        if (extra != null) {
            // The extra is put as an int, as in open("AutoPlayTrack", 2).
            intent.putExtra(extra, value);
        }
        // setup() takes the screen through create, start, resume and on to visible.
        controller = Robolectric.buildActivity(screenClass, intent).setup();
        screen = controller.get();
        // Runs the services the screen started while coming up, so tests begin from a quiet state.
        settle();
        return screen;
    }

    /** Twenty remote tones, Tone 0 to Tone 19, as the playlist with the id given. */
    static Playlist longList(String id) {
        // All twenty tones share the one REMOTE url and differ only in title, so the list is long
        // enough to scroll.
        String[] urls = new String[20];
        String[] titles = new String[20];
        String[] types = new String[20];
        for (int i = 0; i < 20; i++) {
            urls[i] = REMOTE;
            titles[i] = "Tone " + i;
            types[i] = "remote";
        }
        return new Playlist.PlaylistExpander(id, null).expand(urls, titles, null, types).build();
    }

    /** Scrolls the list as a swipe would, to bring the item at the position given into view. */
    void scroll(int position) {
        ((RecyclerView) screen.findViewById(R.id.recycler)).scrollToPosition(position);
    }

    /** The row of the list's item at the position given as the screen shows it, or null when it is out of view. */
    View shown(int position) {
        // Idling first lets a pending scroll lay out its rows; findViewHolderForAdapterPosition
        // gives null for a position that is not laid out.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(position);
        return row == null ? null : row.itemView;
    }

    /**
     * Set as ringtone on the first row with the system setting not yet allowed: the app asks for
     * the setting, then for the storage, and sets the ringtone once both are allowed.
     */
    void setsTheRingtoneOnceTheSettingAndStorageAreAllowed() throws Exception {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // Puts the write-settings app op into the errored mode, so the app starts without that
        // setting allowed.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        open(null, 0);
        pick(0, R.string.audio_context_menu_ringtone);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        // The settings screen is asked for with the app's own package as its data.
        assertEquals("package:com.mivorio.dev783800.app1072122", settings.intent.getDataString());
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Allows the op first and then returns from settings, so the app sees it allowed when it
        // checks again.
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest storage = shadowOf(screen).getLastRequestedPermission();
        assertEquals("android.permission.WRITE_EXTERNAL_STORAGE", storage.requestedPermissions[0]);
        shadowOf(app).grantPermissions(storage.requestedPermissions);
        // Grants the storage permission and delivers the grant, after which settle runs the
        // ringtone work the app starts.
        screen.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        settle();
    }

    /** Starts the row's download from a host that holds the rest of the file, and cancels it while it runs. */
    void cancelsTheDownloadOfRow(int row) throws Exception {
        final CountDownLatch release = new CountDownLatch(1);
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        slow.createContext("/", exchange -> {
            // Declares 8044 bytes but sends only 4000, then waits up to ten seconds for release,
            // so the download stays in progress until the test lets it go.
            exchange.sendResponseHeaders(200, 8044);
            exchange.getResponseBody().write(new byte[4000]);
            exchange.getResponseBody().flush();
            try {
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            exchange.close();
        });
        slow.start();
        // Repoints the proxy, so the REMOTE url now reaches the slow server instead of the content
        // host.
        proxyTo(slow.getAddress().getPort());
        // Set before the pick, so settle does not wait for the download, which is stalled by
        // design.
        held = true;
        try {
            pick(row, R.string.audio_context_menu_download);
            await(() -> cache.getItem(REMOTE).state == CacheItem.CacheState.DOWNLOADING);
            pick(row, R.string.audio_context_menu_cancel_download);
            // Cleared before the release, so the settle below waits for the downloader to finish
            // its work.
            held = false;
            release.countDown();
            settle();
            assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(REMOTE).state);
            assertTrue(offers(row, R.string.audio_context_menu_download));
        } finally {
            // A second countDown does nothing more; after a failed assertion it keeps the server's
            // handler from waiting the full ten seconds.
            release.countDown();
            slow.stop(0);
        }
    }

    /** Go to current track with nothing current, then with row 14 of the long list playing and the list at the top. */
    void goesToTheCurrentTrackInALongList() throws Exception {
        // Expects a screen already opened with the long list; the first press, with nothing
        // playing, shows the toast checked next.
        menu(R.id.goto_current_track);
        assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());
        scroll(14);
        shown(14).performClick();
        settle();
        scroll(0);
        // After the scroll to the top, row 14 is no longer laid out, so going to the current track
        // must scroll it back into view.
        assertNull(shown(14));
        menu(R.id.goto_current_track);
        assertEquals("Playing Tone 14", playing());
        assertNotNull(shown(14));
        // The second press shows no toast of its own, so the first toast remains the only one.
        assertEquals(1, ShadowToast.shownToastCount());
    }

    /** Opened to play the track given, the screen plays it once: recreated, it does not play it again. */
    void autoPlaysTheTrackOnlyOnOpening(int track, String title) throws Exception {
        open("AutoPlayTrack", track);
        assertEquals("Playing " + title, playing());
        // Stopping before the recreate means a second auto-play would show as Playing; "Stopped "
        // with empty text shows it did not happen.
        menu(R.id.stop);
        controller.recreate();
        screen = controller.get();
        settle();
        assertEquals("Stopped ", playing());
    }

    /** Opened to play a track while another playlist plays, the screen leaves that one playing. */
    void autoPlayLeavesAnotherPlaylistPlaying() throws Exception {
        // Sets a one-track playlist directly on the service and plays it, bypassing the screen.
        audio.setPlaylist(new Playlist.PlaylistExpander("other", null)
                .expand(new String[] {"http://127.0.0.1:8765/other.wav"}, new String[] {"Other"}, null, new String[] {"remote"}).build());
        audio.onStartCommand(new Intent(P + "audio.action.PLAY"), 0, 1);
        settle();
        open("AutoPlayTrack", 2);
        // Opening with track 2 leaves the other playlist's track playing.
        assertEquals("Playing Other", playing());
    }

    /**
     * Track info on the row, with the screen recreated while the lookup runs, so that its playlist
     * loads anew: the restored progress dialog (3) starts the lookup again, and it ends.
     */
    void asksForTrackInfoThroughARecreate(int row) throws Exception {
        // A local list, distinct from the held field: AsyncTasks executed from here on are
        // collected in it instead of run.
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        // The lookup task the pick starts lands in the list and does not run.
        pick(row, R.string.audio_context_menu_track_info);
        controller.recreate();
        screen = controller.get();
        // Android restores the managed dialog here; Robolectric's activities keep none to restore.
        screen.showDialog(3);
        // Restores the default executor, so the lookup the restored dialog starts runs normally.
        ShadowPausedAsyncTask.overrideExecutor(null);
        // What the first screen started it cancelled when it went.
        for (Runnable task : held) {
            task.run();
        }
        settle();
    }

    List<View> rows() {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Measured and laid out at 1080 by 1920, so rows exist without a window; only rows that
        // fit are returned, and a row's index here is its child index, not its adapter position.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    String titles() {
        StringBuilder titles = new StringBuilder();
        for (View row : rows()) {
            // Each laid-out row's title, with "*" when the row is activated, as in "Tone 0*; Tone
            // 1; ".
            titles.append(((TextView) row.findViewById(R.id.title)).getText()).append(row.isActivated() ? "*" : "").append("; ");
        }
        return titles.toString();
    }

    String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The context menu a long press on the row builds. */
    ContextMenuBuilder entries(int row) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // Fills a fresh menu the way a long press would, through the row's createContextMenu.
        rows().get(row).createContextMenu(menu);
        return menu;
    }

    boolean offers(int row, int title) {
        ContextMenuBuilder menu = entries(row);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(screen.getString(title))) {
                return true;
            }
        }
        return false;
    }

    /** Long-presses a row and picks the context menu entry with the title given. */
    void pick(int row, int title) throws Exception {
        ContextMenuBuilder menu = entries(row);
        MenuItem item = null;
        // If two entries share the title, the last one is picked.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(screen.getString(title))) {
                item = menu.getItem(i);
            }
        }
        assertTrue("no entry " + screen.getString(title), item != null);
        // Hands the item straight to the screen's handler, then settles what it starts.
        screen.onContextItemSelected(item);
        settle();
    }

    void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        settle();
    }

    void menu(int id) throws Exception {
        Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
        // An id not in the toolbar's menu gives a null item to the handler.
        screen.onOptionsItemSelected(toolbar.getMenu().findItem(id));
        settle();
    }

    boolean checked(int id) {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(id).isChecked();
    }

    String playing() {
        // State and text joined by one space, as in "Playing Tone 14", or "Stopped " when the text
        // is empty.
        return audio.getPlaybackState() + " " + audio.getNowPlayingText();
    }

    String shared() {
        // Takes the next started activity off the queue, so each call reads a new share.
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    TextView dialogText(int id) throws Exception {
        // Waits until an AlertDialog is the latest dialog and is showing, then looks the view up
        // in it.
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return (TextView) ShadowDialog.getLatestDialog().findViewById(id);
    }
}
