/*
 * Robolectric tests for both audio screens: what they show when opened, Up navigation, shuffle and
 * repeat from toolbar buttons and options menu items, and share text from the options menu and row
 * context menus. Each screen is built with Robolectric; for Audio591682, open waits until its
 * playlist field is set and the playlist manager reports SAVED. The tests then act through clicks
 * or a freshly built options menu and read the private playlist field, the AudioService's
 * playlist, saved preferences, icons and toasts. Seeding Playlist's static random next to an
 * equally seeded Random lets the tests predict each shuffle; tearDown clears it and restores the
 * proxy selector that setUp replaced.
 */
package com.elvania.jostenan;

import static com.elvania.jostenan.Playlist.RepeatMode.ALL_TRACKS;
import static com.elvania.jostenan.Playlist.RepeatMode.OFF;
import static com.elvania.jostenan.Playlist.RepeatMode.ONE_TRACK;
import static com.elvania.jostenan.Playlist.ShuffleMode.SEQUENTIAL;
import static com.elvania.jostenan.Playlist.ShuffleMode.SHUFFLE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.stream.Collectors;

/** Opening both screens (issue 2); their shuffle, repeat and share jobs (issue 4). */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /** The toolbar theme's primary and secondary text colours: active and inactive icons. */
    private static final int ACTIVE = 0xDEFFFFFF;
    /**
     * Inactive icons use the secondary text colour; ACTIVE is the primary one.
     */
    private static final int INACTIVE = 0x99FFFFFF;
    /**
     * The url of Audio591666's third row, Evening Session, which the share texts end with.
     */
    private static final String EVENING = "https://media.example.com/audio/evening.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * bindServices returns the harness, so services are bound when the test instance is built.
     */
    private final AppHarness harness = new AppHarness(app).bindServices();
    /**
     * Saved so tearDown can restore it after setUp replaces it.
     */
    private final ProxySelector systemProxies = ProxySelector.getDefault();

    /** Audio591682's feed url is a placeholder: a closed local proxy port keeps it from being fetched. */
    @Before
    public void setUp() {
        // Port 1 on loopback has nothing listening, so any fetch through the proxy fails at once.
        ProxySelector.setDefault(ProxySelector.of(new InetSocketAddress(InetAddress.getLoopbackAddress(), 1)));
    }

    @After
    public void tearDown() {
        ProxySelector.setDefault(systemProxies);
        // Clears the seeded generator so later tests don't use it.
        ReflectionHelpers.setStaticField(Playlist.class, "random", null);
    }

    @Test
    public void plainScreenShowsItsTrackArrays() {
        Audio591666 screen = open(Audio591666.class);
        assertOpened(screen, "Audio Tracks");
        // The Up option bit is clear, so the first screen shows no Up arrow.
        assertEquals(0, screen.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP); // the first screen
    }

    @Test
    public void expandableScreenShowsRowsAfterLoadNotFoundExpand() {
        List<String> heard = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction("com.elvania.jostenan.Audio591682.PlaylistManager.broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps the action text after its last dot plus the status: PLAYLIST_NOT_LOADED
                // with status NOT_FOUND is heard as "PLAYLIST_NOT_LOADED NOT_FOUND".
                heard.add(intent.getAction().replaceAll(".*\\.", "") + " " + intent.getStringExtra(
                        "com.elvania.jostenan.PlaylistManager.extra.STATUS"));
            }
        }, filter);
        Audio591682 screen = Robolectric.buildActivity(Audio591682.class).setup().get();
        // Rows stay empty until the manager's broadcast arrives.
        assertEquals(0, list(screen).getCount()); // no rows until the manager answers
        awaitPlaylist(screen);
        // The manager must report exactly these two broadcasts, in this order.
        assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED null"), heard);
        assertOpened(screen, "Podcast and Radio");
        assertTrue(shadowOf(screen).clickMenuItem(android.R.id.home)); // Up leads to the first screen
        // Up starts Audio591666 and finishes this screen.
        assertEquals(Audio591666.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void shuffleButtonAndMenuItemsSwitchShuffleAndSaveIt() {
        Audio591666 screen = open(Audio591666.class);
        Playlist playlist = playlist(screen);
        // The screen and the player hold the same Playlist object.
        assertSame(playlist, player().getPlaylist());
        List<AudioItem> tracks = new ArrayList<>(playlist.getItems());
        ReflectionHelpers.setStaticField(Playlist.class, "random", new Random(1)); // a new order each time
        // Seeded like Playlist's generator, so each shuffled() call predicts the next shuffle the
        // code makes.
        Random random = new Random(1);
        // Shuffled once: the player shares this playlist, so its order is already the new one.
        List<String> order = shuffled(tracks, random);
        shuffle(screen, R.id.indicator_shuffle, SHUFFLE, order, "Shuffle is on");
        // Turning shuffle off keeps the current order and shows no toast, so the latest toast is
        // still the earlier one.
        shuffle(screen, R.id.shuffle_mode_off, SEQUENTIAL, order, "Shuffle is on"); // order kept; no toast

        // The copy keeps the unshuffled order, so the player's playlist differs from the screen's.
        Playlist copy = new Playlist(playlist.id, tracks); // the player's copy in another order
        player().setPlaylist(copy);
        shuffle(screen, R.id.shuffle_mode_on, SHUFFLE, shuffled(playlist.getItems(), random), "Shuffle is on");
        assertEquals(shuffled(tracks, random), titles(copy.getItems()));
        assertEquals(SHUFFLE, copy.shuffleMode);
        // The expected order is read before the click, so turning shuffle off must leave the order
        // unchanged.
        shuffle(screen, R.id.indicator_shuffle, SEQUENTIAL, titles(playlist.getItems()), "Shuffle is off");
    }

    @Test
    public void savedShuffleShufflesTheListOfAFreshStart() {
        // A saved SHUFFLE mode must shuffle the playlist as the screen opens.
        app.getSharedPreferences("com.elvania.jostenan.AudioActivity", Context.MODE_PRIVATE).edit()
                .putString("PLAYLIST_MODE", "SHUFFLE").commit();
        ReflectionHelpers.setStaticField(Playlist.class, "random", new Random(1));
        Audio591666 screen = open(Audio591666.class);
        List<String> order = new ArrayList<>(List.of(array(screen, "titles")));
        // The titles array shuffled with the same seed is the order the player and the rows must
        // show.
        Collections.shuffle(order, new Random(1));
        assertEquals(order, titles(player().getPlaylist().getItems()));
        ListView list = list(screen);
        for (int row = 0; row < list.getCount(); row++) {
            assertEquals(order.get(row), text(list.getAdapter().getView(row, null, list), R.id.row_title));
        }
    }

    @Test
    public void repeatButtonCyclesAndMenuItemsSetEachMode() {
        Audio591666 screen = open(Audio591666.class);
        Playlist playlist = playlist(screen);
        // The copy must follow every repeat change too.
        Playlist copy = new Playlist(playlist.id, playlist.getItems()); // the player's own copy follows too
        player().setPlaylist(copy);
        // Each step is {item, mode, toast}: the button cycles ONE_TRACK, ALL_TRACKS, OFF with a
        // toast each, and the menu items set a mode without one.
        Object[][] steps = {{R.id.indicator_repeat, ONE_TRACK, "Repeating the current track"},
                {R.id.indicator_repeat, ALL_TRACKS, "Repeating all tracks"},
                {R.id.indicator_repeat, OFF, "Repeat is off"}, {R.id.repeat_mode_all, ALL_TRACKS, null},
                {R.id.repeat_mode_single, ONE_TRACK, null}, {R.id.repeat_mode_off, OFF, null}};
        for (Object[] step : steps) {
            // The toast count before the step, so a menu step can show that no toast appeared.
            int toasts = ShadowToast.shownToastCount();
            if (step[2] != null) {
                screen.findViewById(R.id.indicator_repeat).performClick();
                assertEquals(step[2], ShadowToast.getTextOfLatestToast());
            } else {
                assertTrue(select(screen, (Integer) step[0]));
                assertEquals(toasts, ShadowToast.shownToastCount());
            }
            Playlist.RepeatMode mode = (Playlist.RepeatMode) step[1];
            assertEquals(mode, playlist.repeatMode);
            assertEquals(mode, copy.repeatMode);
            assertEquals(mode.name(), saved("REPEAT_MODE"));
            // ONE_TRACK uses the repeat-one icon; OFF is tinted inactive.
            assertIcon(screen, R.id.indicator_repeat, mode == ONE_TRACK ? R.drawable.ic_repeat_one_black_24dp
                    : R.drawable.ic_repeat_black_24dp, mode == OFF ? INACTIVE : ACTIVE);
        }
    }

    @Test
    public void shareMenuSendsPlayerTrackElsePlaylistTrackElseAppName() {
        Audio591666 screen = open(Audio591666.class);
        assertTrue(select(screen, R.id.share));
        // With no current track, the share text uses only the app name.
        assertEquals("Listening to Jostenan", sentText(screen));

        AudioItem evening = playlist(screen).getItem(2);
        evening.album = "Album";
        evening.artist = "Band";
        list(screen).getChildAt(2).performClick(); // current in the playlist; the player not started yet
        select(screen, R.id.share);
        // From the playlist, the text is title (artist, album) and then the url.
        assertEquals("Listening to Evening Session (Band, Album) " + EVENING, sentText(screen));

        // Registering media info lets the shadow player prepare the track.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(EVENING), new ShadowMediaPlayer.MediaInfo(60000, 0));
        assertTrue(harness.runUntil(() -> player().isPrepared(), 5000));
        select(screen, R.id.share);
        // Once the player is prepared, its track is shared, with album and then artist.
        assertEquals("Listening to Evening Session (Album, Band) " + EVENING, sentText(screen));
    }

    /** Each screen words a row's track its own way; only tracks with a url get it added. */
    @Test
    public void shareFromRowContextMenuSendsThatRowsTrack() {
        // Each row is {screen, text for row 0, second row, text for that row}; row 0's track has
        // no url, so none is added.
        Object[][] screens = {
                {Audio591666.class, "Listening to Intro (Band, Album, 2001)", 2,
                        "Listening to Evening Session " + EVENING},
                {Audio591682.class, "Listening to Morning (Album, Band, 2001)", 1,
                        "Listening to Live Radio https://radio.example.com:8000/live"}};
        for (Object[] expected : screens) {
            // An unchecked cast from the Object array.
            Activity screen = open((Class<? extends Activity>) expected[0]);
            AudioItem first = playlist(screen).getItem(0);
            first.album = "Album";
            first.artist = "Band";
            first.year = "2001";
            assertEquals(expected[1], shareRow(screen, 0));
            assertEquals(expected[3], shareRow(screen, (Integer) expected[2]));
        }
    }

    @Test
    public void expandableScreenKeepsModesChosenBeforeItsPlaylistArrives() {
        Audio591682 screen = Robolectric.buildActivity(Audio591682.class).setup().get();
        assertNull(playlist(screen));
        // Before the playlist arrives, the menu's repeat item is not handled and nothing is saved.
        assertFalse(select(screen, R.id.repeat_mode_all)); // the menu's repeat items need a playlist
        assertNull(saved("REPEAT_MODE"));
        // The toolbar buttons still work before the playlist arrives and save their modes.
        screen.findViewById(R.id.indicator_shuffle).performClick();
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("SHUFFLE", saved("PLAYLIST_MODE"));
        assertEquals("ONE_TRACK", saved("REPEAT_MODE"));
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());

        awaitPlaylist(screen);
        // The modes saved earlier are applied once the playlist arrives.
        assertEquals(SHUFFLE, playlist(screen).shuffleMode);
        assertEquals(ONE_TRACK, player().getRepeatMode());
        assertIcon(screen, R.id.indicator_shuffle, R.drawable.ic_shuffle_black_24dp, ACTIVE);
        assertIcon(screen, R.id.indicator_repeat, R.drawable.ic_repeat_one_black_24dp, ACTIVE);
    }

    private <T extends Activity> T open(Class<T> type) {
        T screen = Robolectric.buildActivity(type).setup().get();
        if (screen instanceof Audio591682) {
            awaitPlaylist(screen);
        }
        return screen;
    }

    private void awaitPlaylist(Activity screen) {
        // Both conditions must hold: the field is set and the manager's status reads SAVED, within
        // 10 seconds.
        assertTrue(harness.runUntil(() -> playlist(screen) != null
                && Audio591682_PlaylistManager.readStatus(screen) == PlaylistStatus.SAVED, 10000));
    }

    /** Title, controls, and rows: the arrays' tracks in order (a feed adds what it can read). */
    private static void assertOpened(Activity screen, String title) {
        assertEquals(title, screen.getActionBar().getTitle().toString());
        for (int id : new int[]{R.id.track_title, R.id.seekbar, R.id.time_current, R.id.time_total,
                R.id.indicator_shuffle, R.id.prev, R.id.play, R.id.stop, R.id.next, R.id.indicator_repeat}) {
            assertTrue(screen.findViewById(id).isShown());
        }
        // No track is current yet, so the controls show the placeholder title.
        assertEquals("No track", text(screen.findViewById(R.id.music_controls), R.id.track_title));
        String[] types = array(screen, "types");
        List<String> expected = new ArrayList<>();
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < types.length; i++) {
            // Entries of type feed are skipped: under the blocked proxy a feed gives no rows.
            if (!types[i].equals("feed")) {
                // Each expected row reads "file type title: description", taken from the screen's
                // arrays at the same index.
                expected.add(array(screen, "files")[i] + " " + types[i] + " " + array(screen, "titles")[i]
                        + ": " + array(screen, "descriptions")[i]);
            }
        }
        ListView list = list(screen);
        for (int row = 0; row < list.getCount(); row++) {
            // The ListView's parent RecyclerView holds the adapter that gives each row's
            // AudioItem.
            AudioItem item = ((AudioListAdapter) ((RecyclerView) list.getParent()).getAdapter()).getItem(row);
            View view = list.getAdapter().getView(row, null, list);
            shown.add(item.uri + " " + item.source.type + " " + text(view, R.id.row_title) + ": "
                    + text(view, R.id.row_description));
        }
        assertEquals(expected, shown);
    }

    /** Presses the button or picks the menu item; then order, mode, saved mode, icon, toast, menu. */
    private void shuffle(Activity screen, int id, Playlist.ShuffleMode mode, List<String> order, String toast) {
        if (id == R.id.indicator_shuffle) {
            screen.findViewById(id).performClick();
        } else {
            // The shuffle menu items must report not handled when selected.
            assertFalse(select(screen, id));
        }
        assertEquals(order, titles(playlist(screen).getItems()));
        assertEquals(mode, playlist(screen).shuffleMode);
        assertEquals(mode.name(), saved("PLAYLIST_MODE"));
        assertIcon(screen, R.id.indicator_shuffle, R.drawable.ic_shuffle_black_24dp, mode == SHUFFLE ? ACTIVE : INACTIVE);
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        int checked = mode == SHUFFLE ? R.id.shuffle_mode_on : R.id.shuffle_mode_off;
        // A freshly built options menu must check the item that matches the mode.
        assertTrue(optionsMenu(screen).findItem(checked).isChecked());
    }

    private static void assertIcon(Activity screen, int id, int drawable, int tint) {
        ImageView icon = screen.findViewById(id);
        assertEquals(drawable, shadowOf(icon.getDrawable()).getCreatedFromResId());
        PorterDuffColorFilter filter = (PorterDuffColorFilter) icon.getColorFilter();
        // Colour and mode are compared as one string, so ACTIVE gives "deffffff SRC_IN"; a
        // mismatch shows both parts.
        assertEquals(Integer.toHexString(tint) + " " + PorterDuff.Mode.SRC_IN,
                Integer.toHexString(filter.getColor()) + " " + filter.getMode());
    }

    /** Made as the window does (shadowOf(screen).getOptionsMenu() stays null here). */
    private static Menu optionsMenu(Activity screen) {
        MenuBuilder menu = new MenuBuilder(screen);
        // Creating and then preparing the menu lets the screen set the checked and enabled states,
        // as the window would.
        assertTrue(screen.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu));
        assertTrue(screen.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu));
        return menu;
    }

    private static boolean select(Activity screen, int id) {
        // Returns whatever the screen returns for the item, so callers can check if it was
        // handled.
        return screen.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, optionsMenu(screen).findItem(id));
    }

    /** Long-presses a row and picks Share from the context menu it opens. */
    private static String shareRow(Activity screen, int position) {
        ListView list = list(screen);
        // Child views are counted from the first visible row, so the position is shifted by it.
        assertTrue(list.getChildAt(position - list.getFirstVisiblePosition()).performLongClick());
        ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        int share = 0;
        // Looks for the item titled Share in the context menu.
        while (!"Share".equals(((MenuItem) menu.getAdapter().getItem(share)).getTitle().toString())) {
            share++;
        }
        menu.clickOnItem(share);
        return sentText(screen);
    }

    private static String sentText(Activity screen) {
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        // The share text is the EXTRA_TEXT of the send intent the screen started.
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private static ListView list(Activity screen) {
        // The RecyclerView's first child is the ListView that holds the rows.
        return (ListView) ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(0);
    }

    private static String[] array(Activity screen, String name) {
        // The resource name is the screen's class name, then "_track_", then the name, such as
        // Audio591666_track_titles.
        return screen.getResources().getStringArray(screen.getResources().getIdentifier(
                screen.getClass().getSimpleName() + "_track_" + name, "array", screen.getPackageName()));
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static Playlist playlist(Activity screen) {
        // Reads the screen's private field; on Audio591682 it stays null until the manager
        // delivers the playlist.
        return ReflectionHelpers.getField(screen, "playlist");
    }

    private AudioService player() {
        return (AudioService) harness.services.get(AudioService.class);
    }

    private String saved(String key) {
        // The preferences file both screens save their shuffle and repeat modes to.
        return app.getSharedPreferences("com.elvania.jostenan.AudioActivity", Context.MODE_PRIVATE).getString(key, null);
    }

    private static List<String> shuffled(List<AudioItem> tracks, Random random) {
        // Shuffles a copy, so the caller's list stays the same but random is used once.
        List<AudioItem> order = new ArrayList<>(tracks);
        Collections.shuffle(order, random);
        return titles(order);
    }

    private static List<String> titles(List<AudioItem> tracks) {
        return tracks.stream().map(track -> track.title).collect(Collectors.toList());
    }
}
