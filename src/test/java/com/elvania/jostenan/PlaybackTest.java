package com.elvania.jostenan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Issue 3: playback and the music controls of both screens, through the real AudioService. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * These urls are never fetched: ShadowMediaPlayer answers them from media.
     */
    private static final String EVENING = "https://media.example.com/audio/evening.mp3";
    private static final String LIVE = "https://radio.example.com:8000/live";
    private static final String LIST_1682 = "Audio591682/playlist_1";

    /**
     * The provider returns null for a source that isn't registered here.
     */
    private final Map<DataSource, ShadowMediaPlayer.MediaInfo> media = new HashMap<>();
    /** The data sources given to the service's players. */
    private final List<DataSource> opened = new ArrayList<>();
    private Application app;
    private AppHarness harness;
    private AudioService player;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // An asset's descriptor is the app package at the asset's offset, so the offset names it.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Durations in ms, shown as m:ss: 65_000 is 1:05 and 125_000 is 2:05.
        register(asset("Audio591666/playlist_0/intro.wav"), 65_000);
        register(asset("Audio591666/playlist_0/theme.wav"), 125_000);
        register(asset(LIST_1682 + "/morning.wav"), 30_000);
        register(DataSource.toDataSource(EVENING), 90_000);
        // Five seconds, so the track-end tests only need to idle about 5 s.
        register(DataSource.toDataSource(LIVE), 5_000);
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            // Every source given to a player is recorded, so a test can tell whether a track was
            // opened again.
            opened.add(source);
            return media.get(source);
        });
        harness = new AppHarness(app).bindServices();
        player = (AudioService) harness.services.get(AudioService.class);
    }

    @Test
    public void tapRowPlaysThenSeekPauseResumeAndStopFollowTheService() throws Exception {
        open(Audio591666.class, null);
        assertControls("No track", "0:00", "0:00", false);
        tapRow(0);
        assertEquals(Arrays.asList(asset("Audio591666/playlist_0/intro.wav")), opened);
        assertControls("Intro", "0:00", "1:05", true);
        assertEquals(View.VISIBLE, marker(0));
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        assertTrue(seekBar.isEnabled());
        assertEquals(65_000, seekBar.getMax());
        // Advances the looper clock 3.5 s. The time shows whole seconds, so it reads 0:03.
        idle(3_500);
        assertEquals("0:03", text(R.id.time_current));

        seekBar.setProgress(30_000); // a drag: the bar moves and tells its listener it was the user
        // setProgress alone reports the change as not made by the user.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30_000, true);
        run();
        // Within 100 ms of the drag's target.
        assertTrue(Math.abs(player.getCurrentPosition() - 30_000) < 100);
        assertEquals("0:30", text(R.id.time_current));

        click(R.id.pause);
        assertEquals(AudioService.State.Paused, player.getState());
        assertControls("Intro", "0:30", "1:05", false);
        idle(500); // paused: the current time blinks and stands still
        assertEquals(View.INVISIBLE, shown(R.id.time_current));
        idle(500);
        assertEquals(View.VISIBLE, shown(R.id.time_current));
        idle(2_000);
        assertEquals("0:30", text(R.id.time_current));

        click(R.id.play); // the paused track resumes where it was
        assertTrue(Math.abs(player.getCurrentPosition() - 30_000) < 100);
        idle(600); // a running blink would have hidden the time again by now
        assertEquals(View.VISIBLE, shown(R.id.time_current));
        idle(500);
        // 30 s plus 1.1 s of play shows as 0:31.
        assertControls("Intro", "0:31", "1:05", true);
        // Resuming didn't open the track again.
        assertEquals(1, opened.size());

        click(R.id.stop);
        assertEquals(AudioService.State.Stopped, player.getState());
        // After stop the total time is not checked.
        assertControls("", "0:00", null, false);
    }

    @Test
    public void previousNextMoveThePlayerOrOnlyTheListWhenAnotherListPlays() {
        open(Audio591666.class, null);
        tapRow(0);
        click(R.id.next);
        assertControls("Theme", "0:00", "2:05", true);
        click(R.id.prev);
        assertControls("Intro", "0:00", "1:05", true);
        click(R.id.pause); // paused, the controls still show each new track's length
        click(R.id.next);
        assertControls("Theme", "0:00", "2:05", false);
        assertEquals(125_000, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
        click(R.id.prev);
        assertControls("Intro", "0:00", "1:05", false);

        // Another playlist takes the player: this screen's buttons now move only its own cursor.
        Playlist other = new Playlist("Other", Arrays.asList(
                new AudioItem("theme.wav", "Other theme", "", AudioItem.Source.ASSET)));
        // With this folder, theme.wav resolves to the same asset as this screen's Theme.
        other.folder = "Audio591666/playlist_0";
        player.setPlaylist(other);
        // run() below delivers this start to the service.
        app.startService(new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class));
        run();
        // Groups 16 and 17 are pause and stop.
        assertNull(item(contextMenu(0), 16)); // its rows no longer offer pause or stop
        assertNull(item(contextMenu(0), 17));
        click(R.id.next);
        assertEquals(View.VISIBLE, marker(1));
        assertEquals(View.INVISIBLE, marker(0));
        click(R.id.prev);
        assertEquals(View.VISIBLE, marker(0));
        assertTrue(player.isPlaying());
        assertEquals("Other theme", player.getNowPlayingText());
    }

    @Test
    public void trackEndFollowsRepeatModesAndShuffleOrder() {
        open(Audio591666.class, null);
        // Row 3 of the four is the last.
        tapRow(3); // the last track, repeat off: the player stops at its end
        assertControls("Live Radio", "0:00", "0:05", true);
        // 5_100 ms passes the end of the 5 s track.
        idle(5_100);
        assertControls("", "0:00", null, false);

        click(R.id.indicator_repeat); // one track: the same track again
        tapRow(3);
        idle(5_100);
        assertTrue(player.isPlaying() && player.getCurrentPosition() < 1_000);
        assertControls("Live Radio", "0:00", "0:05", true);

        click(R.id.indicator_repeat); // all tracks: the first follows the last
        // The repeated track restarted 100 ms into the previous 5_100 ms, so 5_000 ms more passes
        // its end.
        idle(5_000);
        assertControls("Intro", "0:00", "1:05", true);

        click(R.id.indicator_shuffle); // the rows show the shuffled order, which the player follows
        // Its row position in the shuffled order.
        int index = player.getPlaylist().indexOfUri(LIVE);
        tapRow(index);
        idle(5_100);
        // Wraps with % 4, since repeat-all plays the first row after the last.
        assertEquals((index + 1) % 4, player.getPlaylist().getCurrentIndex());
        String nextRow = ((TextView) row((index + 1) % 4).findViewById(R.id.row_title)).getText().toString();
        assertEquals(nextRow, text(R.id.track_title));
    }

    @Test
    public void rowMenuPlayPauseStopActOnThisScreensCurrentTrackOnly() {
        open(Audio591666.class, null);
        // Group 14 is play. A row that isn't playing offers neither pause nor stop.
        Menu stopped = contextMenu(1);
        assertNull(item(stopped, 16));
        assertNull(item(stopped, 17));
        select(item(stopped, 14));
        assertControls("Theme", "0:00", "2:05", true);

        Menu playing = contextMenu(1);
        // Only the current row offers pause.
        assertNull(item(contextMenu(0), 16));
        select(item(playing, 16));
        assertControls("Theme", "0:00", "2:05", false);
        Menu paused = contextMenu(1);
        // Once paused, pause is gone and stop is still offered.
        assertNull(item(paused, 16));
        select(item(paused, 17));
        assertControls("", "0:00", null, false);

        // A menu left over from row 1 doesn't stop row 0, which is playing now.
        select(item(contextMenu(0), 14));
        // This item was built for row 1; selecting it after row 0 has started must leave row 0
        // playing.
        select(item(playing, 17));
        assertTrue(player.isPlaying());
        assertControls("Intro", "0:00", "1:05", true);
    }

    @Test
    public void secondScreenAutoPlaysItsTrackThenOptionsStopAndGoToCurrentTrack() throws Exception {
        save1682();
        open(Audio591682.class, new Intent().putExtra("AutoPlayTrack", 0));
        assertTrue(harness.runUntil(player::isPlaying, 5_000));
        assertControls("Morning", "0:00", "0:30", true);
        idle(2_100);
        assertEquals("0:02", text(R.id.time_current));

        option(R.id.stop);
        assertControls("", "0:00", null, false);
        // The list has 22 rows, so selecting row 20 scrolls it down.
        list().setSelection(20);
        idle(0);
        assertTrue(list().getFirstVisiblePosition() > 0);
        option(R.id.goto_current_track); // the list goes back to Morning, the current row
        idle(0);
        assertEquals(0, list().getFirstVisiblePosition());
        assertNull(ShadowToast.getTextOfLatestToast());

        open(Audio591666.class, null); // no current track yet
        option(R.id.goto_current_track);
        // A new Audio591666 screen has no current track, so the option only shows a toast.
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void autoplayIntentLoadsItsPlaylistThroughItsManager() throws Exception {
        Intent play = new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class)
                .putExtra(AudioService.EXTRA_TRACK_INDEX, 0)
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, LIST_1682)
                .putExtra(AudioService.EXTRA_TITLE, "Live Radio") // the title wins over a stale index
                .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(app, 1,
                        Audio591682_PlaylistManager.createLoadIntent(app, "Audio591682_playlist.json"), 0));
        app.startService(play); // no saved playlist yet: nothing to play
        harness.settle(300, 3_000);
        assertTrue(player.isStopped());
        assertNull(player.getPlaylist());

        save1682();
        app.startService(play);
        assertTrue(harness.runUntil(player::isPlaying, 5_000));
        assertEquals(LIST_1682, player.getPlaylist().id);
        assertEquals("Live Radio", player.getNowPlayingText());
        // The last source opened is the live stream, not Morning at index 0.
        assertEquals(DataSource.toDataSource(LIVE), opened.get(opened.size() - 1));
        assertTrue(player.isStreaming());

        open(Audio591682.class, null); // the screen of that playlist shows the track playing
        assertControls("Live Radio", "0:00", "0:05", true);
    }

    @Test
    public void failingTrackIsTriedOnceMoreThenItsErrorShows() {
        int[] created = {0};
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> created[0]++);
        ShadowMediaPlayer.addException(DataSource.toDataSource(EVENING), new IOException("unreachable"));
        open(Audio591666.class, null);
        tapRow(2);
        // Two players: the first try and the one retry.
        assertEquals(2, created[0]);
        // The error takes the title's place.
        assertControls("Can't play Evening Session unreachable", "0:00", null, false);
    }

    private void open(Class<? extends Activity> type, Intent intent) {
        activity = Robolectric.buildActivity(type, intent).setup().get();
        // Waits up to 5 s for the list's first rows.
        assertTrue(harness.runUntil(() -> list().getChildCount() > 0, 5_000));
        run();
    }

    /** Saves Audio591682's list: Morning, Live Radio and more episodes than the screen shows. */
    private void save1682() throws IOException {
        List<AudioItem> items = new ArrayList<>(Arrays.asList(
                new AudioItem("morning.wav", "Morning", "", AudioItem.Source.ASSET),
                new AudioItem(LIVE, "Live Radio", "", AudioItem.Source.STREAM)));
        for (int i = 1; i <= 20; i++) {
            // The query makes each episode url distinct.
            items.add(new AudioItem(EVENING + "?" + i, "Episode " + i, "", AudioItem.Source.FILE));
        }
        new Playlist.PlaylistFile(new Playlist(LIST_1682, items)).write(app, "Audio591682_playlist.json");
    }

    private void register(DataSource source, int durationMs) {
        media.put(source, new ShadowMediaPlayer.MediaInfo(durationMs, 0));
    }

    private DataSource asset(String path) throws IOException {
        try (AssetFileDescriptor fd = app.getAssets().openFd(path)) {
            return DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        }
    }

    /** Runs the main looper and the started services until nothing is due now. */
    private void run() {
        // A delivered start can post more main-looper work, so the loop repeats until a pass
        // delivers none.
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while (harness.deliverStarted() > 0);
    }

    private void idle(long ms) {
        // Advances the looper's clock by ms and runs what falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        run();
    }

    private ListView list() {
        return (ListView) ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(0);
    }

    /** The row view at a position, scrolled into view. */
    private View row(int position) {
        ListView list = list();
        if (position < list.getFirstVisiblePosition() || position > list.getLastVisiblePosition()) {
            // Scrolls the row into view, then idles so the list lays it out.
            list.setSelection(position);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Child views are indexed from the first visible row.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private void tapRow(int position) {
        assertTrue(row(position).performClick());
        run();
    }

    private void click(int id) {
        assertTrue(activity.findViewById(id).performClick());
        run();
    }

    private Menu contextMenu(int position) {
        // Builds the row's context menu without showing a dialog, so its items can be checked and
        // selected later.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        return menu;
    }

    private static MenuItem item(Menu menu, int group) {
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private void select(MenuItem item) {
        assertNotNull(item);
        // Routed as a context-menu choice, the way a tap in the shown menu would be.
        assertTrue(activity.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, item));
        run();
    }

    private void option(int id) {
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        // Prepared as the system would before showing it, so items hidden or disabled for the
        // current state are set.
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        assertTrue(activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(id)));
        run();
    }

    private int shown(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private int marker(int position) {
        return row(position).findViewById(R.id.row_current).getVisibility();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The pause button shows while playing, else the play button. */
    private void assertControls(String title, String current, String total, boolean playing) {
        assertEquals(title, text(R.id.track_title));
        assertEquals(current, text(R.id.time_current));
        if (total != null) {
            assertEquals(total, text(R.id.time_total));
        }
        // Exactly one of pause and play shows; the other is GONE.
        assertEquals(playing ? View.VISIBLE : View.GONE, shown(R.id.pause));
        assertEquals(playing ? View.GONE : View.VISIBLE, shown(R.id.play));
    }
}
