package com.elvania.jostenan;

import static com.elvania.jostenan.Audio591666_PlaylistManager.*;
import static com.elvania.jostenan.Audio591682_PlaylistManager.*;
import static com.elvania.jostenan.PlaylistStatus.*;
import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.Window;

import com.elvania.jostenan.AudioItem.Source;
import com.elvania.jostenan.Playlist.PlaylistFile;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.*;
import java.net.*;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/** Job 8: playlists loaded from their file, else expanded (feeds) and saved; Refresh. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * FEED is the url that savedList keeps its two episodes under; FILE is Audio591682's playlist
     * file.
     */
    static final String FEED = "https://podcast.example.com/feed.xml", FILE = "Audio591682_playlist.json";
    static final String M82 = "com.elvania.jostenan.Audio591682.PlaylistManager.";
    static final String M66 = "com.elvania.jostenan.Audio591666.PlaylistManager.";
    static final String EXTRA = "com.elvania.jostenan.PlaylistManager.extra.";
    /**
     * DAY, 86,400,000 ms, is the age limit passed to LOAD. OLD, 90,000,000 ms, is 25 hours, so a
     * file dated OLD back is stale.
     */
    static final long DAY = 86400000L, OLD = 90000000L;
    /**
     * The expanded list: the asset, the two saved episodes of the unreadable feed, and the stream.
     */
    static final List<String> EXPANDED = asList("Morning", "Episode One", "Episode Two", "Live Radio");

    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Kept so tearDown can restore the JVM-wide default.
     */
    final ProxySelector systemProxies = ProxySelector.getDefault();
    AppHarness harness;
    ServerSocket proxy;
    /**
     * Read by the proxy thread, hence volatile. With a count of 0 the proxy answers at once; tests
     * set a count of 1 to hold an expansion in EXPANDING.
     */
    volatile CountDownLatch gate = new CountDownLatch(0);

    @Before
    public void setUp() throws IOException {
        // Static state shared across tests, cleared first.
        setLoadedPlaylist(null);
        setCurrentPlaylist(null);
        harness = new AppHarness(app).bindServices();
        IntentFilter filter = new IntentFilter();
        // Each event is registered for both managers' action prefixes.
        for (String name : "PLAYLIST_LOADED PLAYLIST_NOT_LOADED PLAYLIST_SAVED PLAYLIST_EXPANDED ERROR".split(" ")) {
            filter.addAction(M82 + "broadcast." + name);
            filter.addAction(M66 + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // The resources' feed host is outside: a local proxy answers 502 for it once the gate opens.
        proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        // Reads only the request line, waits at the gate for up to 15 seconds, then answers 502.
        // Closing the socket in tearDown makes accept throw, and the loop ends.
        Thread thread = new Thread(() -> {
            while (!proxy.isClosed()) {
                try (Socket socket = proxy.accept()) {
                    new BufferedReader(new InputStreamReader(socket.getInputStream(), UTF_8)).readLine();
                    gate.await(15, TimeUnit.SECONDS);
                    socket.getOutputStream().write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\n\r\n".getBytes(UTF_8));
                } catch (IOException | InterruptedException e) { // closed
                }
            }
        });
        // A daemon thread, so it cannot keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Local servers are reached directly; every other host goes to the proxy.
                return asList("127.0.0.1".equals(uri.getHost()) ? Proxy.NO_PROXY
                        : new Proxy(Proxy.Type.HTTP, proxy.getLocalSocketAddress()));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
    }

    @After
    public void tearDown() throws IOException {
        ProxySelector.setDefault(systemProxies);
        // Releases a proxy thread still waiting at the gate before the socket is closed.
        gate.countDown();
        proxy.close();
    }

    @Test
    public void screenExpandsAndSavesWhenSavedFileIsStale() throws Exception {
        // A stale file makes the screen expand the resources and save the result.
        writeList(FILE, savedList(), OLD);
        Activity screen = open().get();
        assertEquals(asList("Morning", "Live Radio"), rows(screen)); // the unreadable feed left out
        // The new save holds the two rows shown.
        assertEquals(2, read(FILE).createPlaylist(app).size()); // saved anew
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp") // a phone wide enough for Refresh on the action bar
    public void refreshShowsSpinnerThenExpandedEpisodes() throws Exception {
        // An age of 0 keeps the file fresh, so the screen uses it as it is.
        writeList(FILE, savedList(), 0);
        Activity screen = open().get();
        assertEquals(asList("Morning"), rows(screen)); // the fresh file is the list
        assertEquals(Playlist.RepeatMode.OFF, getLoadedPlaylist().repeatMode); // the user's modes, not the file's
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, getLoadedPlaylist().shuffleMode);
        // The private menu field, read so the spinner shown as its action view can be checked.
        MenuItem refresh = ReflectionHelpers.getField(screen, "refreshMenuItem");
        assertNull(refresh.getActionView());
        // Picks Refresh from the options panel, as the user would.
        assertTrue(screen.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.refresh, 0));
        assertTrue(refresh.getActionView().isShown()); // on the action bar
        // The spinner goes once saving ends; this waits for both.
        assertTrue(harness.runUntil(() -> refresh.getActionView() == null && status() == SAVED, 20000));
        assertEquals(EXPANDED, rows(screen)); // the feed's saved episodes, handed over by the screen
    }

    @Test
    public void restartAfterRefreshInBackgroundShowsSavedExpansion() throws Exception {
        writeList(FILE, savedList(), 0);
        ActivityController<Audio591682> controller = open();
        Audio591682 screen = controller.get();
        MenuItem refresh = ReflectionHelpers.getField(screen, "refreshMenuItem");
        // A closed gate keeps the feed request waiting, so the manager stays in EXPANDING.
        gate = new CountDownLatch(1);
        assertTrue(screen.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.refresh, 0));
        assertTrue(harness.runUntil(() -> status() == EXPANDING, 10000));
        controller.pause().stop(); // no save while expanding; the spinner stops
        assertNull(refresh.getActionView());
        // Lets the 502 through so the expansion ends and saves while the screen is stopped.
        gate.countDown();
        assertTrue(harness.runUntil(() -> status() == SAVED, 20000));
        assertEquals(asList("Morning"), rows(screen)); // stopped: the broadcast went by
        controller.restart().resume(); // SAVED: the file is loaded again
        assertTrue(harness.runUntil(() -> rows(screen).size() == 4, 20000));
        assertEquals(EXPANDED, rows(screen));
    }

    @Test
    public void screenRecreatedWhileExpandingKeepsItsList() throws Exception {
        writeList(FILE, savedList(), 0);
        ActivityController<Audio591682> controller = open();
        // Holds the feed request so the recreate happens mid-expansion.
        gate = new CountDownLatch(1);
        assertTrue(controller.get().getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.refresh, 0));
        assertTrue(harness.runUntil(() -> status() == EXPANDING, 10000));
        controller.recreate(); // turned while the feed is fetched
        // The recreated screen shows the loaded list, "Morning", at once.
        assertEquals(asList("Morning"), rows(controller.get()));
    }

    @Test
    public void managerLoadsFreshFileAndReportsStaleOrMissing() throws Exception {
        // No file yet: NOT_LOADED with NOT_FOUND.
        assertReply("PLAYLIST_NOT_LOADED", NOT_FOUND, run(1, load(M82, FILE, DAY)));
        Playlist list = savedList();
        // Extra metadata, checked below to survive the save and load.
        list.podcastMetadata.put("creator", "The Hosts");
        setLoadedPlaylist(list);
        // SAVE writes the loaded playlist to the file.
        assertReply("PLAYLIST_SAVED", SAVED, run(1, intent(M82, "SAVE", FILE)));
        setLoadedPlaylist(null);
        // Cleared, then loaded back within DAY: FRESH, with titles, urls, metadata and repeat mode
        // restored.
        assertReply("PLAYLIST_LOADED", FRESH, run(1, load(M82, FILE, DAY)));
        Playlist loaded = getLoadedPlaylist();
        assertTrue(loaded.isSameOrder(list));
        assertEquals(asList(list.trackTitles, list.urls, list.podcastMetadata, Playlist.RepeatMode.ALL_TRACKS),
                asList(loaded.trackTitles, loaded.urls, loaded.podcastMetadata, loaded.repeatMode));
        // The same content dated 25 hours back is STALE.
        writeList(FILE, list, OLD);
        assertReply("PLAYLIST_NOT_LOADED", STALE, run(1, load(M82, FILE, DAY)));
    }

    @Test
    public void managerLoadAndSaveRules() throws Exception {
        writeList(FILE, savedList(), OLD);
        // A load intent from createLoadIntent has no age limit, so even the OLD file loads.
        assertReply("PLAYLIST_LOADED", FRESH, run(1, createLoadIntent(app, FILE))); // no age limit
        // A negative age dates the file 60 seconds ahead, and that is reported STALE.
        writeList(FILE, savedList(), -60000L); // dated in the future
        assertReply("PLAYLIST_NOT_LOADED", STALE, run(1, load(M82, FILE, DAY)));
        // Truncated JSON gives ERROR_LOADING.
        Files.write(new File(app.getFilesDir(), FILE).toPath(), "{\"items\": [".getBytes(UTF_8));
        assertReply("PLAYLIST_NOT_LOADED", ERROR_LOADING, run(1, load(M82, FILE, DAY)));
        // With nothing loaded, SAVE answers ERROR with ERROR_SAVING.
        setLoadedPlaylist(null);
        assertReply("ERROR", ERROR_SAVING, run(1, intent(M82, "SAVE", FILE)));
    }

    @Test
    public void managerExpandsResourcesKeepingSavedEpisodesOfUnreadableFeed() throws Exception {
        // EXPAND from Audio591682's resource arrays, saving afterwards.
        Intent expand = intent(M82, "EXPAND", FILE).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio591682_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio591682_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio591682_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio591682_track_types);
        // No loaded playlist, so the expand fails with ERROR_EXPANDING.
        assertReply("ERROR", ERROR_EXPANDING, run(1, expand)); // no playlist handed over
        setLoadedPlaylist(savedList());
        // Two broadcasts: PLAYLIST_EXPANDED, then PLAYLIST_SAVED.
        assertReply("PLAYLIST_SAVED", SAVED, run(2, expand));
        assertTrue(broadcasts.get(broadcasts.size() - 2).getAction().endsWith("PLAYLIST_EXPANDED"));
        Playlist expanded = getLoadedPlaylist();
        assertEquals(EXPANDED, titles(expanded));
        // The feed is read through the proxy, gets 502, and its saved episodes are used, so index
        // 2 is the second saved url.
        assertEquals("https://podcast.example.com/2.mp3", expanded.getEntry(2));
        assertTrue(read(FILE).createPlaylist(app).isSameOrder(expanded));

        gate = new CountDownLatch(1); // cancelled while the feed is fetched: nothing published
        int before = broadcasts.size();
        app.startService(expand);
        assertTrue(harness.runUntil(() -> status() == EXPANDING, 10000));
        // CANCEL while the feed request is held at the gate.
        app.startService(new Intent(M82 + "action.CANCEL", null, app, Audio591682_PlaylistManager.class));
        harness.deliverStarted();
        gate.countDown();
        assertTrue(harness.runUntil(() -> broadcasts.size() > before, 20000));
        // The first broadcast after the cancel is CANCELLED_EXPANDING, and the loaded playlist
        // remains the same object.
        assertReply("ERROR", CANCELLED_EXPANDING, broadcasts.get(before));
        assertSame(expanded, getLoadedPlaylist());
    }

    @Test
    public void managersCancelledBeforeExpandingReportItOnce() {
        // Both managers have a playlist, so the cancel is the only thing that can stop the expand.
        setLoadedPlaylist(savedList());
        setCurrentPlaylist(new Playlist("Audio591666/playlist_0", asList(new AudioItem("intro.wav", "Intro", "", Source.ASSET))));
        for (String prefix : asList(M82, M66)) {
            // CANCEL comes before EXPAND.
            app.startService(intent(prefix, "CANCEL", FILE));
            harness.deliverStarted();
            Intent reply = run(1, intent(prefix, "EXPAND", FILE));
            // After the harness settles, the reply must still be the last broadcast, so the cancel
            // is reported only once.
            harness.settle(300, 5000);
            assertSame(reply, broadcasts.get(broadcasts.size() - 1));
            assertReply("ERROR", CANCELLED_EXPANDING, reply);
        }
    }

    @Test
    public void audio591666ManagerLoadsFreshStaleOrMissingAndSaves() throws Exception {
        // Audio591666's manager keeps its list in its own file and uses the current playlist, not
        // the loaded one.
        String name = "Audio591666_playlist.json";
        assertReply("PLAYLIST_NOT_LOADED", NOT_FOUND, run(1, load(M66, name, DAY)));
        Playlist list = new Playlist("Audio591666/playlist_0", asList(new AudioItem("intro.wav", "Intro", "", Source.ASSET),
                new AudioItem("https://media.example.com/audio/evening.mp3", "Evening Session", "", Source.FILE)));
        setCurrentPlaylist(list);
        assertReply("PLAYLIST_SAVED", SAVED, run(1, intent(M66, "SAVE", name)));
        setCurrentPlaylist(null);
        assertReply("PLAYLIST_LOADED", FRESH, run(1, load(M66, name, DAY)));
        assertTrue(getCurrentPlaylist().isSameOrder(list));
        writeList(name, list, OLD);
        assertReply("PLAYLIST_NOT_LOADED", STALE, run(1, load(M66, name, DAY)));
    }

    /** Audio591682's list as saved: the asset, and two episodes kept for the feed url. */
    static Playlist savedList() {
        // The repeat and shuffle modes differ from the screen's OFF and SEQUENTIAL, so tests can
        // tell whose modes are kept.
        Playlist list = new Playlist("Audio591682/playlist_1", asList(new AudioItem("morning.wav", "Morning", "", Source.ASSET)));
        list.trackTitles.put(FEED, asList("Episode One", "Episode Two"));
        list.urls.put(FEED, asList("https://podcast.example.com/1.mp3", "https://podcast.example.com/2.mp3"));
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        return list;
    }

    /** Writes the list's file dated ageMs back. */
    void writeList(String name, Playlist list, long ageMs) throws Exception {
        new PlaylistFile(list).write(app, name);
        File file = new File(app.getFilesDir(), name);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), UTF_8));
        // Rewrites the file's timestamp to now minus ageMs. For example, OLD gives now minus 25
        // hours, and -60000 gives a minute ahead.
        Files.write(file.toPath(), json.put("timestamp", System.currentTimeMillis() - ageMs).toString().getBytes(UTF_8));
    }

    PlaylistFile read(String name) throws IOException {
        PlaylistFile file = new PlaylistFile();
        file.read(app, name);
        return file;
    }

    /** Opens the expandable screen and runs until its list is shown and saved. */
    ActivityController<Audio591682> open() {
        ActivityController<Audio591682> controller = Robolectric.buildActivity(Audio591682.class).setup();
        // Done once the manager has saved and the adapter has rows.
        assertTrue(harness.runUntil(() -> status() == SAVED && !rows(controller.get()).isEmpty(), 20000));
        return controller;
    }

    PlaylistStatus status() {
        // The persisted status from readStatus, which assertReply uses for Audio591682's replies.
        return readStatus(app);
    }

    Intent intent(String prefix, String action, String file) {
        // The prefix picks the manager class; the action is the prefix plus "action." and the
        // name, and the file goes in the FILENAME extra.
        Class<?> manager = M82.equals(prefix) ? Audio591682_PlaylistManager.class : Audio591666_PlaylistManager.class;
        return new Intent(prefix + "action." + action, null, app, manager).putExtra(EXTRA + "FILENAME", file);
    }

    Intent load(String prefix, String file, long maxAge) {
        return intent(prefix, "LOAD", file).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    /** Starts the manager's intent and runs until it has sent count broadcasts; returns the last. */
    Intent run(int count, Intent intent) {
        // The target count is fixed before the start, so only new broadcasts count. With 5
        // recorded and count 2, it waits for 7 and returns index 6.
        int expected = broadcasts.size() + count;
        app.startService(intent);
        assertTrue(harness.runUntil(() -> broadcasts.size() >= expected, 20000));
        return broadcasts.get(expected - 1);
    }

    /** The broadcast's name, the status it carries if any, and the status the manager persisted. */
    void assertReply(String name, PlaylistStatus status, Intent reply) {
        assertTrue(reply.getAction(), reply.getAction().endsWith(".broadcast." + name));
        // A reply without a STATUS extra defaults to the expected name, so this check applies only
        // when the extra is present.
        assertEquals(status.name(), Objects.toString(reply.getStringExtra(EXTRA + "STATUS"), status.name()));
        // Audio591682's replies are checked against readStatus, and Audio591666's against
        // getSavedStatus.
        assertEquals(status, reply.getAction().startsWith(M82) ? status() : getSavedStatus(app));
    }

    static List<String> titles(Playlist list) {
        return list.getItems().stream().map(item -> item.title).collect(Collectors.toList());
    }

    /** The titles of the rows of the screen's list. */
    static List<String> rows(Activity screen) {
        AudioListAdapter adapter = (AudioListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        List<String> rows = new ArrayList<>();
        // A screen with no adapter yet gives an empty list.
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            rows.add(adapter.getItem(i).title);
        }
        return rows;
    }
}
