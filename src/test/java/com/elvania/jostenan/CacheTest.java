/*
 * Robolectric tests that drive the cache jobs of the Audio591666 screen's row menu against a local
 * HttpServer, which serves fixed random audio bytes, an HTML page, a 404, a slow stream and a
 * response held behind a latch. setUp clears the static registry of cache maps, starts the server,
 * binds the app's services through AppHarness and records every cache and download-progress
 * broadcast, with a snapshot of the progress notification taken at each one. Each test opens the
 * screen with open(), which points row 2's item at a server path before the screen starts. It then
 * picks a menu group with choose(), waits with await() while the harness runs, and checks the
 * service, the files on disk and the recorded broadcasts. tearDown releases the latch before
 * stopping the server, so a held response can end.
 */
package com.elvania.jostenan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/** The offline cache jobs of the row context menu (groups 11, 12, 13, 18, 19), through the real services. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * Prefix of every extra key: received() and the assertions append the extra's name, such as
     * "FILENAME" or "TO_PATH".
     */
    private static final String X = "com.elvania.jostenan.extra.";
    /**
     * Cache-map file names: OWN_FILE is Audio591666's. The shared file is the one that holds the
     * old file's entries once Audio591682 opens. OLD_FILE is merged into it and then removed.
     */
    private static final String OWN_FILE = "Audio591666_cache.dat";
    private static final String SHARED_FILE = "audio_cache.dat";
    private static final String OLD_FILE = "Audio591682_cache.dat";
    private static final int ROW = 2; // Audio591666's "Evening Session", a remote file

    /**
     * Body served for every audio path; the tests compare downloaded files with it byte for byte.
     */
    private final byte[] audio = new byte[100000];
    /**
     * Holds /gated.mp3 responses until a test or tearDown counts it down.
     */
    private final CountDownLatch gate = new CountDownLatch(1);
    /**
     * Counts /slow.mp3 requests so that only the first is slow, and a second download after a
     * cancel gets the full body at once.
     */
    private final AtomicInteger slowAnswers = new AtomicInteger();
    private final List<Intent> broadcasts = new ArrayList<>(); // received on the main looper
    private final List<Notification> progressNotes = new ArrayList<>();
    private HttpServer server;
    private String base;
    private Application app;
    private AppHarness harness;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        for (String name : new String[]{OWN_FILE, SHARED_FILE, OLD_FILE}) {
            AudioCacheService.registerMap(name, null); // the registry is static: forget earlier tests' maps
        }
        // A fixed seed makes the served bytes the same in every run.
        new Random(7).nextBytes(audio);
        // Port 0 lets the system pick a free port; base is built from the real port once the
        // server has started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A thread per exchange, so a response held at the gate or a slow stream does not block
        // the other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            // "slow" is true only on the first /slow.mp3 request, because getAndIncrement returns
            // 0 only once.
            boolean html = path.equals("/page.mp3"), missing = path.equals("/missing.mp3");
            boolean slow = path.equals("/slow.mp3") && slowAnswers.getAndIncrement() == 0; // slow once
            // The 404 and the slow answer get an empty body: the slow one sends its bytes in the
            // loop below instead.
            byte[] body = html ? "<html></html>".getBytes() : missing || slow ? new byte[0] : audio;
            ex.getResponseHeaders().add("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
            try (OutputStream out = ex.getResponseBody()) {
                if (path.equals("/gated.mp3")) {
                    // Waiting happens before the headers are sent, so the client sees no answer at
                    // all until the gate opens or 20 seconds pass.
                    gate.await(20, TimeUnit.SECONDS);
                }
                // In HttpServer, a length of -1 means no body (the 404) and 0 means chunked with
                // any length (the slow stream); otherwise it is the exact body length.
                ex.sendResponseHeaders(missing ? 404 : 200, missing ? -1 : slow ? 0 : body.length);
                // 500 chunks of 10000 bytes with a 10 ms sleep after each take about five seconds,
                // which leaves time to cancel mid-download.
                for (int i = 0; slow && i < 500; i++, Thread.sleep(10)) {
                    out.write(audio, 0, 10000);
                    out.flush();
                }
                out.write(body);
            } catch (Exception e) {
                // the client went away (a cancelled download)
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        app = RuntimeEnvironment.getApplication();
        // The cache service is taken from the harness's map of bound services, so the tests
        // inspect the same instance the screens use.
        harness = new AppHarness(app).bindServices();
        cache = (AudioCacheService) harness.services.get(AudioCacheService.class);
        // Besides the downloader's progress action, the filter takes the five cache events that
        // received() looks up by name.
        IntentFilter filter = new IntentFilter("com.elvania.jostenan.FileDownloader.broadcast.PROGRESS");
        for (String event : new String[]{"DOWNLOADED", "ERROR", "DELETED", "SAVED", "STATUS_CHANGE"}) {
            filter.addAction("com.elvania.jostenan.AudioCache.broadcast." + event);
        }
        // A filter matches only intents whose categories it lists, so the default category is
        // added for intents that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
                if (intent.getAction().endsWith("PROGRESS")) { // the service has just updated its notification
                    // The notification is read at each progress broadcast, so the list holds its
                    // state after every update, last one at the end.
                    progressNotes.add(shadowOf(app.getSystemService(NotificationManager.class))
                            .getNotification(R.id.audio_download_notification));
                }
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Counting down first lets a handler waiting at the gate return; stop(0) then closes the
        // server without delay.
        gate.countDown();
        server.stop(0);
    }

    /** Opens Audio591666 with its remote track pointed at the server, and lets it connect. */
    private ActivityController<Audio591666> open(String path) {
        // The item's uri is changed after create, when the adapter exists, and before start, so
        // the screen uses the server url from the start.
        ActivityController<Audio591666> controller = Robolectric.buildActivity(Audio591666.class).create();
        rowItem(controller.get()).uri = base + path;
        controller.start().postCreate(null).resume().visible();
        harness.settle(300, 10000);
        return controller;
    }

    private static AudioItem rowItem(Activity screen) {
        // The row's AudioItem from the screen's adapter, which the tests change in place to aim
        // the row at another server path.
        return ((AudioListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(ROW);
    }

    /** Long-presses the row and picks the context-menu item of the group, as the user does. */
    private static void choose(Activity screen, int group) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // The recycler's first child is a ListView holding the rows. The long click must be
        // handled and opens a dialog listing the menu items.
        assertTrue(((ListView) list.getChildAt(0)).getChildAt(ROW).performLongClick());
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The first item whose group id matches is clicked; the test fails if none has it.
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getItemAtPosition(i)).getGroupId() == group) {
                shadowOf(items).performItemClick(i);
                return;
            }
        }
        fail("no context-menu group " + group);
    }

    private void await(String what, BooleanSupplier condition) {
        // Fails with the given message if the condition is not true within 15 seconds of the
        // harness running.
        assertTrue(what, harness.runUntil(condition, 15000));
    }

    private Intent received(String action, String extra, String value) {
        // The first recorded broadcast whose action ends with the name and whose extra equals the
        // value, or null. A broadcast without that extra never matches.
        return broadcasts.stream().filter(i -> i.getAction().endsWith(action)
                && value.equals(i.getStringExtra(X + extra))).findFirst().orElse(null);
    }

    private CacheItem.CacheStatus status(String url) {
        return cache.getCacheItem(url).status;
    }

    /** Writes a cache file holding a complete download of the url, as an earlier run saved it. */
    private File seed(String cacheFile, String url, int position) throws Exception {
        // A real file holding the served audio, so a loaded entry points at bytes that match what
        // a download would give.
        File track = new File(cache.getCacheDirectory(), "seeded_1.mp3");
        track.getParentFile().mkdirs();
        Files.write(track.toPath(), audio);
        AudioCacheMap map = new AudioCacheMap(1, null);
        map.setPath(url, track.getPath());
        map.setComplete(url, true);
        // The position is what resetPositionClearsTheSavedPosition later reads back as progress.
        map.setProgressStatus(url, position, CacheItem.CacheStatus.DOWNLOADED);
        map.writeTo(app.getFileStreamPath(cacheFile)); // as AudioCacheSaver writes it
        return track;
    }

    @Test
    public void downloadSavesTheFileAndTheCacheFile() throws Exception {
        Audio591666 screen = open("/evening.mp3").get();
        String url = base + "/evening.mp3";
        // Group 12 downloads the row's track.
        choose(screen, 12);
        // The SAVED broadcast for the screen's own cache file comes after the download, so the
        // file and the map are both in place.
        await("downloaded and saved", () -> received("SAVED", "FILENAME", OWN_FILE) != null);

        assertEquals(CacheItem.CacheStatus.DOWNLOADED, status(url));
        assertTrue(cache.getCacheItem(url).available);
        File file = new File(cache.getFilePath(url));
        // Downloads go under the app's files directory, in "audio_cache".
        assertEquals(new File(app.getFilesDir(), "audio_cache"), file.getParentFile());
        assertArrayEquals(audio, Files.readAllBytes(file.toPath()));
        // The DOWNLOADED broadcast pairs the url with the path the service reports for it.
        assertEquals(file.getPath(), received("DOWNLOADED", "FROM_URI", url).getStringExtra(X + "TO_PATH"));
        // the progress notification names the file and ends full; it goes when the download ends
        Notification last = progressNotes.get(progressNotes.size() - 1);
        assertEquals(file.getName(), last.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(audio.length, last.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(audio.length, last.extras.getInt(Notification.EXTRA_PROGRESS));
        assertTrue(shadowOf(cache).isForegroundStopped());

        // The saved cache file, read back, maps the url to the downloaded file's name.
        AudioCacheMap saved = AudioCacheMap.readFrom(app.getFileStreamPath(OWN_FILE));
        assertTrue(saved.isCached(url));
        assertEquals(file.getName(), saved.getFileNameFor(url));
    }

    @Test
    public void downloadAndPlayPlaysTheCachedFile() {
        // Records each data source the player is given; MediaInfo(60000, 0) gives a 60 s track
        // with no preparation delay.
        List<DataSource> played = new ArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(60000, 0);
        });
        Audio591666 screen = open("/evening.mp3").get();
        String url = base + "/evening.mp3";
        AudioService player = (AudioService) harness.services.get(AudioService.class);
        choose(screen, 11); // the autoplay intent starts AudioService once the file is in
        await("playing", player::isPlaying);

        assertEquals("Evening Session", player.getCurrentItem().title);
        assertFalse(player.isStreaming());
        // Exactly one source was played, and it is the cached file's path, not the server url.
        assertEquals(Collections.singletonList(DataSource.toDataSource(cache.getFilePath(url))), played);
    }

    @Test
    public void downloadAndPlayTakesThePlayerFromAnotherList() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        AudioService player = (AudioService) harness.services.get(AudioService.class);
        // Audio591682 gets a saved one-asset playlist, so its screen lists a row without fetching
        // anything.
        new Playlist.PlaylistFile(new Playlist("Audio591682/playlist_1", Collections.singletonList(
                new AudioItem("morning.wav", "Morning", "", AudioItem.Source.ASSET)))).write(app, "Audio591682_playlist.json");
        Audio591682 other = Robolectric.buildActivity(Audio591682.class).setup().get();
        await("listed", () -> ((RecyclerView) other.findViewById(R.id.recycler)).getAdapter() != null);
        // Clicking its first row starts "Morning", so the player is busy with another list when
        // Download and Play is chosen.
        assertTrue(((ListView) ((RecyclerView) other.findViewById(R.id.recycler)).getChildAt(0)).getChildAt(0).performClick());
        await("Morning playing", player::isPlaying);

        // Audio591666's list comes to the player through its manager (as the resources give it)
        Audio591666 screen = open("/evening.mp3").get();
        choose(screen, 11);
        await("playing", () -> player.isPlaying() && "Evening Session".equals(player.getCurrentItem().title));
        assertEquals("Evening Session", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
    }

    @Test
    public void openingAudio591666KeepsTheSharedCacheFile() throws Exception {
        // 2000 entries, enough to check that a load and save on each run keeps all of them.
        AudioCacheMap shared = new AudioCacheMap(2000, null);
        for (int i = 0; i < 2000; i++) {
            shared.setPath(base + "/" + i + ".mp3", "/sdcard/" + i + ".mp3");
        }
        for (int run = 0; run < 3; run++) { // each time on a new cache service, which loads and saves the file
            shared.writeTo(app.getFileStreamPath(SHARED_FILE));
            // The static registry is cleared so the new service reads the file again rather than a
            // map kept from the run before.
            AudioCacheService.registerMap(SHARED_FILE, null);
            AudioCacheService.registerMap(OWN_FILE, null);
            harness = new AppHarness(app).bindServices();
            Robolectric.buildActivity(Audio591666.class).setup();
            harness.settle(500, 10000);
            AudioCacheMap saved = AudioCacheMap.readFrom(app.getFileStreamPath(SHARED_FILE));
            // Every one of the 2000 urls must still be in the file after the screen opened and the
            // service saved.
            for (int i = 0; i < 2000; i++) {
                assertTrue(saved.hasEntry(base + "/" + i + ".mp3"));
            }
        }
    }

    @Test
    public void aScreenStartedAgainBeforeItConnectsHoldsOneCacheBinding() {
        for (Class<? extends Activity> type : List.of(Audio591666.class, Audio591682.class)) {
            // the connections are posted to the main looper, which runs them after these steps
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(type).create().start().stop().start();
            // The two screens keep their cache connection in fields with different names.
            Object connection = ReflectionHelpers.getField(screen.get(),
                    type == Audio591666.class ? "cacheServiceConnection" : "cacheConnection");
            // Started twice before any connection ran, the screen still has exactly one binding
            // with this connection.
            assertEquals(1, Collections.frequency(shadowOf(app).getBoundServiceConnections(), connection));
            // Runs the posted connections, then stop unbinds before the next screen type is built.
            shadowOf(Looper.getMainLooper()).idle();
            screen.stop();
        }
    }

    @Test
    public void cancelStopsTheDownloadAndRemovesItsFile() {
        Audio591666 screen = open("/slow.mp3").get();
        String url = base + "/slow.mp3";
        choose(screen, 12);
        // Waiting for a progress note as well means bytes are already flowing when the cancel
        // comes.
        await("downloading", () -> status(url) == CacheItem.CacheStatus.DOWNLOADING && !progressNotes.isEmpty());
        // The path is read before the cancel, since after it the file and its ".part" file must
        // both be gone.
        String path = cache.getFilePath(url);

        // Group 13 cancels the row's download.
        choose(screen, 13);
        await("cancelled", () -> status(url) == CacheItem.CacheStatus.CANCELLED);
        assertFalse(cache.getCacheItem(url).available || new File(path).exists() || new File(path + ".part").exists());
        assertNotNull(received("STATUS_CHANGE", "STATUS", "CANCELLED"));
        assertTrue(shadowOf(cache).isForegroundStopped());

        // the cancel applies to the downloads asked for before it, not to the next one
        choose(screen, 12);
        // This request to /slow.mp3 is the second, so the server sends the full 100000 bytes at
        // once.
        await("downloaded again", () -> status(url) == CacheItem.CacheStatus.DOWNLOADED);
        assertTrue(cache.getCacheItem(url).available);
        assertEquals(audio.length, new File(cache.getFilePath(url)).length());
    }

    @Test
    public void deleteRemovesTheLoadedDownload() throws Exception {
        String url = base + "/evening.mp3";
        // The seeded own cache file makes the track count as downloaded when the screen opens.
        File track = seed(OWN_FILE, url, 0);
        Audio591666 screen = open("/evening.mp3").get();
        await("loaded", () -> cache.getCacheItem(url).available);
        choose(screen, 12); // already in: nothing to download, no notification left
        assertTrue(shadowOf(cache).isForegroundStopped());

        // Group 19 deletes the download.
        choose(screen, 19);
        await("deleted", () -> !cache.getCacheItem(url).available);
        assertFalse(track.exists());
        // After the delete the entry returns to READY, and the DELETED broadcast names the seeded
        // file.
        assertEquals(CacheItem.CacheStatus.READY, status(url));
        assertEquals(track.getPath(), received("DELETED", "FROM_URI", url).getStringExtra(X + "TO_PATH"));
    }

    @Test
    public void theFirstCacheFileChosenKeepsWhatTheServiceHeld() {
        String url = base + "/evening.mp3";
        // Progress is set on the service before any cache file is chosen, and choosing one that
        // has never been saved must keep it.
        cache.setProgress(url, 42000);
        cache.setCurrentFile(OWN_FILE); // not saved yet
        harness.settle(300, 10000);
        assertEquals(42000, cache.getCacheItem(url).progress);
    }

    @Test
    public void resetPositionClearsTheSavedPosition() throws Exception {
        String url = base + "/evening.mp3";
        // Seeded with a saved position of 42000, which the screen's service must load.
        seed(OWN_FILE, url, 42000);
        Audio591666 screen = open("/evening.mp3").get();
        await("loaded", () -> cache.getCacheItem(url).progress == 42000);

        // Group 18 resets the position. It is checked at once, with no waiting, so it takes effect
        // within the menu click.
        choose(screen, 18);
        assertEquals(0, cache.getCacheItem(url).progress);
    }

    @Test
    public void downloadRefusesHtmlAndFailedAnswers() {
        ActivityController<Audio591666> controller = open("/page.mp3");
        String page = base + "/page.mp3";
        choose(controller.get(), 12);
        // The HTML answer ends in ERROR, and neither the file nor its ".part" file remains.
        await("refused", () -> status(page) == CacheItem.CacheStatus.ERROR);
        String path = cache.getFilePath(page);
        assertFalse(cache.getCacheItem(page).available || new File(path).exists() || new File(path + ".part").exists());
        // The error message names the content type and the url, and the FILE extra carries the
        // url.
        assertEquals(page, received("ERROR", "ERROR_MESSAGE", "The server sent text/html, not audio: " + page)
                .getStringExtra(X + "FILE"));

        String missing = base + "/missing.mp3";
        // The same screen's row is aimed at the 404 path without reopening it.
        rowItem(controller.get()).uri = missing;
        choose(controller.get(), 12);
        await("failed", () -> status(missing) == CacheItem.CacheStatus.ERROR);
        assertFalse(new File(cache.getFilePath(missing)).exists());
        // The 404's ERROR broadcast is the one whose FILE extra is empty.
        assertNotNull(received("ERROR", "FILE", ""));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void audio591682UsesTheSharedFileAndOtherFilesGetTheirDownloads() throws Exception {
        // Audio591682's playlist, saved fresh so that nothing is fetched
        List<AudioItem> episodes = new ArrayList<>();
        // Audio591682's single entry is a plain file url, so opening that screen needs no feed.
        episodes.add(new AudioItem(base + "/episode.mp3", "Episode", "", AudioItem.Source.FILE));
        new Playlist.PlaylistFile(new Playlist("Audio591682/playlist_1", episodes))
                .write(app, "Audio591682_playlist.json");
        String old = base + "/old.mp3";
        // An old cache file with one complete entry, which Audio591682 must merge into the shared
        // file.
        seed(OLD_FILE, old, 0);

        // a download started on Audio591666 is held at the server while the user moves on
        ActivityController<Audio591666> first = open("/gated.mp3");
        String url = base + "/gated.mp3";
        // The server holds /gated.mp3, so the download stays in DOWNLOADING while the screens
        // change.
        choose(first.get(), 12);
        await("downloading", () -> status(url) == CacheItem.CacheStatus.DOWNLOADING);
        // Audio591666 is paused and stopped before Audio591682 opens, which switches the service
        // to the shared cache file.
        first.pause().stop();
        Robolectric.buildActivity(Audio591682.class).setup();
        // The merge is done when the old url is in the service's cache and the old file is gone
        // from disk.
        await("old file merged", () -> cache.isInCache(old) && !app.getFileStreamPath(OLD_FILE).exists());
        assertTrue(AudioCacheService.getMap(SHARED_FILE).isCached(old));
        assertNull(AudioCacheService.getMap(OLD_FILE));

        // the download ends for Audio591666's file, which records it; the shared one doesn't hold it
        gate.countDown();
        await("recorded", () -> received("DOWNLOADED", "FROM_URI", url) != null);
        // The finished download is not in the shared map the service now uses, but Audio591666's
        // own file records it with the full bytes.
        assertFalse(cache.isInCache(url));
        AudioCacheMap own = AudioCacheMap.readFrom(app.getFileStreamPath(OWN_FILE));
        assertTrue(own.isCached(url));
        assertArrayEquals(audio, Files.readAllBytes(new File(own.getFilePath(url)).toPath()));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }
}
