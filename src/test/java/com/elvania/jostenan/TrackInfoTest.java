/*
 * Checks the track-info flow on both screens, Audio591666 and Audio591682: a row's long-press menu
 * starts a TrackInfoTask, a progress dialog (id 3) shows while it runs, and an info dialog (id 2)
 * then fills or hides its sections. Asset and remote-file tags come from Robolectric's
 * ShadowMediaMetadataRetriever, and live-stream status pages from local HttpServer instances whose
 * handlers block on the release latch until a test counts it down. Each test hands a job to
 * onBothScreens, which builds a screen, waits for its rows and destroys it afterwards; stopServers
 * frees any blocked handler and stops the servers after every test.
 */
package com.elvania.jostenan;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** Job 5: track info from a row's context menu, on both screens. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h900dp")
public class TrackInfoTest {
    /**
     * Expected multi-line texts are joined with the JVM's line separator, so they match the
     * dialog's texts on any platform the tests run on.
     */
    static final String NL = System.getProperty("line.separator");
    /**
     * Read through the assertions below: current listeners 3, status %d (1 online, 0 offline),
     * peak 9, maximum 100, unique 2, bitrate 128, then the song, whose own comma must survive the
     * split to give LIVE_TITLE.
     */
    static final String PAGE = "<html><body>3,%d,9,100,2,128,Song, with comma</body></html>";
    static final String LIVE_TITLE = "Live Radio" + NL + NL + "Song, with comma";

    final AppHarness harness = new AppHarness(RuntimeEnvironment.getApplication()).bindServices();
    final List<HttpServer> servers = new ArrayList<>();
    /**
     * Counts every request to any server of the test, 404s included, so a test can prove a URL was
     * not fetched again.
     */
    final AtomicInteger requests = new AtomicInteger();
    /**
     * A zero count lets handlers answer at once; tests that need a fetch held open put a latch of
     * one here first. volatile so the server threads see the replaced latch.
     */
    volatile CountDownLatch release = new CountDownLatch(0);

    interface Job {
        void run(ActivityController<? extends Activity> screen, Activity a, AudioItem live)
                throws Exception;
    }

    @After
    public void stopServers() {
        // Counting down first releases handlers still waiting, so no server thread stays blocked
        // for the 20 s await after the test.
        release.countDown();
        servers.forEach(server -> server.stop(0));
    }

    /** Runs the job on each screen, opened with its rows listed; the last row is the live stream. */
    void onBothScreens(Job job) throws Exception {
        for (Class<? extends Activity> type : List.of(Audio591666.class, Audio591682.class)) {
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(type).setup();
            // Jobs use row 0 and the last row, so at least two rows are needed; a list that never
            // fills fails here within 20 s instead of inside the job.
            assertTrue(harness.runUntil(() -> adapter(screen.get()) != null
                    && adapter(screen.get()).getItemCount() >= 2, 20000));
            AudioListAdapter rows = adapter(screen.get());
            // The last row is handed over as the live stream; jobs may change its uri and source
            // in place.
            job.run(screen, screen.get(), rows.getItem(rows.getItemCount() - 1));
            screen.pause().stop().destroy();
        }
    }

    /** A stream server whose status page (/7.html) answers so, once released. */
    String streamUrl(int code, String body) throws Exception {
        // Port 0 lets the system choose a free port, read back when the URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool keeps a handler blocked on the latch from holding up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            try {
                // The await result is ignored: after 20 s the handler answers anyway.
                release.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            byte[] bytes = body.getBytes("UTF-8");
            // Only /7.html gets the chosen code; every other path, including the /live of the
            // returned URL, gets 404 with the same body.
            boolean page = exchange.getRequestURI().getPath().equals("/7.html");
            exchange.sendResponseHeaders(page ? code : 404, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        servers.add(server);
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
    }

    static AudioListAdapter adapter(Activity a) {
        return (AudioListAdapter) ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter();
    }

    /** Long-presses the item's row and picks Track info in the context menu that opens. */
    static void selectTrackInfo(Activity a, AudioItem item) {
        shadowOf(Looper.getMainLooper()).idle();
        // The RecyclerView's first child is itself a ListView that holds the rows.
        ListView rows = (ListView) ((RecyclerView) a.findViewById(R.id.recycler)).getChildAt(0);
        // The item must be in the adapter: the search walks back from the last row comparing by
        // identity, not by equals.
        int row = rows.getCount() - 1;
        while (adapter(a).getItem(row) != item) {
            row--;
        }
        // Child views exist only for visible rows, so the list position is offset by the first
        // visible one before picking the child.
        assertTrue(rows.getChildAt(row - rows.getFirstVisiblePosition()).performLongClick());
        // The long press is expected to have opened the context menu as an AlertDialog, taken here
        // as the latest dialog.
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        int i = 0;
        // The entry is chosen by its label, so the menu's order may change without breaking this.
        while (!"Track info".equals(menu.getItemAtPosition(i).toString())) {
            i++;
        }
        menu.performItemClick(null, i, i);
    }

    /** The progress dialog (id 3), or null once removed (Robolectric's removeDialog doesn't dismiss). */
    static ProgressDialog progress(Activity a) {
        Dialog dialog = shadowOf(a).getDialogById(3);
        // Fails if id 3 still holds a dialog that is not showing, so null is the only way a
        // finished fetch may report it gone.
        assertTrue(dialog == null || dialog.isShowing());
        return (ProgressDialog) dialog;
    }

    /** The showing info dialog (id 2), or null. */
    static Dialog info(Activity a) {
        Dialog dialog = shadowOf(a).getDialogById(2);
        // Unlike progress, a hidden info dialog simply counts as absent.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    Dialog awaitInfo(Activity a) {
        assertTrue(harness.runUntil(() -> info(a) != null, 15000));
        return info(a);
    }

    /**
     * Rotates the screen. Robolectric keeps showDialog's dialogs out of the saved state, so the
     * system's part is played here: the dialogs that were showing are created, prepared and shown
     * again on the new activity, as Activity.restoreManagedDialogs does.
     */
    static Activity rotate(ActivityController<? extends Activity> screen) {
        // Both flags must be read before recreate, which replaces the activity that screen.get
        // returns.
        boolean info = info(screen.get()) != null;
        boolean progress = progress(screen.get()) != null;
        screen.recreate();
        if (info) {
            // On the platform showDialog calls the new activity's onCreateDialog and
            // onPrepareDialog before showing, so the screen rebuilds each dialog's content itself.
            screen.get().showDialog(2);
        }
        if (progress) {
            screen.get().showDialog(3);
        }
        return screen.get();
    }

    /** A section's text, or null when the dialog hides it. */
    static String shown(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // A GONE or INVISIBLE section reads as null; a view missing from the dialog's layout
        // throws here.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    static TrackInfoTask<?, ?> task(Activity a) {
        // The two screens keep their running task in differently named fields; any other activity
        // type fails the cast.
        return a instanceof Audio591666 ? ((Audio591666) a).mInfoTask : ((Audio591682) a).trackInfoTask;
    }

    @Test
    public void assetTrackShowsItsTagsAndHidesEmptySections() throws Exception {
        // Every asset file descriptor maps to the data source key "asset", so the three tags below
        // apply to whichever asset the first row opens.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        addMetadata(DataSource.toDataSource("asset"), METADATA_KEY_TITLE, "Dawn");
        addMetadata(DataSource.toDataSource("asset"), METADATA_KEY_ARTIST, "Ann");
        addMetadata(DataSource.toDataSource("asset"), METADATA_KEY_YEAR, "1999");
        onBothScreens((screen, a, live) -> {
            // Row 0 is the asset track on both screens.
            AudioItem asset = adapter(a).getItem(0);
            selectTrackInfo(a, asset);
            assertEquals(a.getString(R.string.getting_track_info),
                    shadowOf(progress(a)).getMessage().toString());
            assertTrue(task(a) instanceof AssetInfoTask);
            Dialog dialog = awaitInfo(a);
            assertNull(progress(a));
            // Audio591682's listener keeps the row's title; Audio591666 shows the title tag
            assertEquals(a instanceof Audio591666 ? "Dawn" : asset.title, shown(dialog, R.id.title_text));
            assertEquals("Ann", shown(dialog, R.id.artist_text));
            assertEquals("1999", shown(dialog, R.id.year_text));
            // No album tag was added, so the album text and its heading are both hidden.
            assertNull(shown(dialog, R.id.album_text));
            assertEquals(View.GONE, dialog.findViewById(R.id.album_heading).getVisibility());
            // Not a live stream, so the status section stays hidden.
            assertNull(shown(dialog, R.id.shoutcast_text));
            assertEquals(asset.description, shown(dialog, R.id.description_text));
        });
    }

    @Test
    public void remoteFileShowsTagsReadFromItsUrl() throws Exception {
        String url = "https://media.example.com/audio/evening.mp3"; // only the shadow reads it
        addMetadata(DataSource.toDataSource(url, new HashMap<>()), METADATA_KEY_ALBUM, "Nights");
        addMetadata(DataSource.toDataSource(url, new HashMap<>()), METADATA_KEY_ARTIST, "Band");
        onBothScreens((screen, a, live) -> {
            // Audio591666's third row is its remote file; Audio591682 has none: its live row becomes one.
            AudioItem file = a instanceof Audio591666 ? adapter(a).getItem(2) : live;
            // Changing the item in place turns it into a remote file, so the menu starts a
            // UrlInfoTask for it.
            file.uri = url;
            file.source = AudioItem.Source.FILE;
            selectTrackInfo(a, file);
            assertTrue(task(a) instanceof UrlInfoTask);
            Dialog dialog = awaitInfo(a);
            assertEquals(file.title, shown(dialog, R.id.title_text)); // no title tag: the row's title
            assertEquals("Nights", shown(dialog, R.id.album_text));
            assertEquals("Band", shown(dialog, R.id.artist_text));
        });
    }

    @Test
    public void liveStreamShowsItsServersStatusPage() throws Exception {
        // A one-element array lets the lambda change the status between screens: the first screen
        // sees 1 (online), the second 0 (offline).
        int[] status = {1};
        onBothScreens((screen, a, live) -> {
            // Each screen gets its own server, with the page formatted from the status at that
            // moment.
            live.uri = streamUrl(200, String.format(PAGE, status[0]));
            selectTrackInfo(a, live);
            assertTrue(task(a) instanceof LiveStreamInfoTask);
            Dialog dialog = awaitInfo(a);
            assertEquals(LIVE_TITLE, shown(dialog, R.id.title_text));
            // From PAGE: current 3 with 2 unique, peak 9, maximum 100, bitrate 128; only the
            // status line differs between the two screens.
            assertEquals((status[0] != 0 ? "Status: online" : "Status: offline") + NL
                    + "Current listeners: 3 (2 unique)" + NL + "Peak listeners: 9" + NL
                    + "Maximum listeners: 100" + NL + "Bitrate: 128 kbps",
                    shown(dialog, R.id.shoutcast_text));
            assertNull(shown(dialog, R.id.artist_text));
            assertEquals(live.description, shown(dialog, R.id.description_text));
            status[0] = 0;
        });
    }

    @Test
    public void failedStatusPageIsRememberedAndToasted() throws Exception {
        // A server started and stopped at once leaves a port that refuses connections; removing it
        // from the list keeps stopServers from stopping it twice.
        String refused = streamUrl(200, "");
        servers.remove(0).stop(0);
        onBothScreens((screen, a, live) -> {
            // Not a status page (-3), then no page (-1): a refused connection or a 404.
            for (String url : new String[]{streamUrl(200, "<html>It works!</html>"),
                    a instanceof Audio591666 ? refused : streamUrl(404, "")}) {
                live.uri = url;
                // Reset so the wait below sees this attempt's toast and not the previous one.
                ShadowToast.reset();
                selectTrackInfo(a, live);
                assertTrue(harness.runUntil(() -> ShadowToast.getLatestToast() != null, 15000));
                assertEquals("Unable to get the track info.", ShadowToast.getTextOfLatestToast());
                // Each failure is expected to record its own URL in the screen's lastErrorUrl, so
                // the second URL replaces the first.
                assertEquals(url, a instanceof Audio591666
                        ? ((Audio591666) a).lastErrorUrl : ((Audio591682) a).lastErrorUrl);
                assertNull(progress(a));
                assertNull(task(a));
                assertNull(info(a));
            }
            // The failing url is not asked again: the dialog opens with the row's own texts.
            int asked = requests.get();
            selectTrackInfo(a, live);
            Dialog dialog = awaitInfo(a);
            assertEquals(asked, requests.get());
            // Only the row's own title, without the blank line and song that LIVE_TITLE adds from
            // a fetched page.
            assertEquals("Live Radio", shown(dialog, R.id.title_text));
            assertNull(shown(dialog, R.id.shoutcast_text));
        });
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheTask() throws Exception {
        String url = streamUrl(200, String.format(PAGE, 1));
        onBothScreens((screen, a, live) -> {
            // A fresh latch of one holds the server's answer until the task has been cancelled.
            release = new CountDownLatch(1);
            live.uri = url;
            selectTrackInfo(a, live);
            TrackInfoTask<?, ?> running = task(a);
            assertTrue(running instanceof LiveStreamInfoTask);
            // Cancelling the dialog is expected to cancel the task, clear the task field and
            // remove the dialog.
            progress(a).cancel();
            // Dialog.cancel sends its cancel message through a handler, so the main looper is
            // idled before the checks.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(running.isCancelled());
            assertNull(task(a));
            assertNull(progress(a));
            // The page comes after all: the cancelled fetch shows nothing.
            release.countDown();
            // Waiting for FINISHED gives the cancelled task's late result its chance to show a
            // dialog or toast, which the next lines rule out.
            assertTrue(harness.runUntil(() -> running.getStatus() == AsyncTask.Status.FINISHED, 15000));
            assertNull(info(a));
            assertNull(ShadowToast.getLatestToast());
        });
    }

    @Test
    public void rotationBringsBackARunningFetchAndTheOpenDialog() throws Exception {
        String url = streamUrl(200, String.format(PAGE, 1));
        onBothScreens((screen, a, live) -> {
            release = new CountDownLatch(1);
            live.uri = url;
            selectTrackInfo(a, live);
            TrackInfoTask<?, ?> before = task(a);
            // Rotating mid-fetch cancels the old activity's task; the new one is expected to start
            // a fresh LiveStreamInfoTask and show the progress dialog again.
            Activity rotated = rotate(screen);
            assertTrue(before.isCancelled());
            assertNotNull(progress(rotated));
            assertTrue(task(rotated) instanceof LiveStreamInfoTask);
            // Only now may the held status page answer, so the result must reach the rotated
            // activity.
            release.countDown();
            Dialog dialog = awaitInfo(rotated);
            assertEquals(LIVE_TITLE, shown(dialog, R.id.title_text));
            String status = shown(dialog, R.id.shoutcast_text);
            assertTrue(status.startsWith("Status: online"));

            // A second rotation with the info dialog open must bring back the same texts with no
            // task running and no progress dialog.
            Activity again = rotate(screen);
            dialog = info(again);
            assertEquals(LIVE_TITLE, shown(dialog, R.id.title_text));
            assertEquals(status, shown(dialog, R.id.shoutcast_text));
            assertEquals(live.description, shown(dialog, R.id.description_text));
            assertNull(progress(again));
            assertNull(task(again));
        });
    }
}
