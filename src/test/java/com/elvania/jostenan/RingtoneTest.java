/*
 * Robolectric tests of the row context-menu actions on both audio screens that set a track as
 * ringtone, notification or alarm sound. setUp binds the harness services, mounts external
 * storage, installs a fake media provider that records each insert, serves TONE from a local HTTP
 * server, allows write settings and collects SetRingtoneService broadcasts in results. Each test
 * opens a screen through open, which sets the shared screen field that longPress, choose, press,
 * asked and answer all act on. The tests then answer the write-settings and storage dialogs and
 * requests in turn, and assertSoundSet checks the broadcast, the default sound uri, the copied
 * file and the inserted values.
 */
package com.elvania.jostenan;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES;
import static android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS;
import static android.media.RingtoneManager.*;
import static android.os.Environment.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore.Audio.AudioColumns;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.*;
import android.widget.*;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** Issue 6: a row's track as ringtone, notification or alarm sound, on both screens. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * The permission the screens request before copying a track, and the only name asked() accepts
     * in a request.
     */
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * Both screens the refusal tests loop over; the raw array makes the generic assignment
     * unchecked.
     */
    @SuppressWarnings("unchecked")
    private static final Class<? extends Activity>[] SCREENS = new Class[]{Audio591666.class, Audio591682.class};
    /**
     * Bytes the local server sends for /tone.mp3, which assertSoundSet expects in the copied file.
     */
    private static final byte[] TONE = "RIFF-remote-tone".getBytes();

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppHarness harness = new AppHarness(app);
    /**
     * Parallel to media: media.get(n) is the uri handed back for inserted.get(n); both lists can
     * be read here while another thread adds to them.
     */
    private final List<ContentValues> inserted = new CopyOnWriteArrayList<>(); // into MediaStore
    private final List<Uri> media = new CopyOnWriteArrayList<>(); // the uris it gave them
    /**
     * Filled by the receiver registered in setUp; result() waits on its size.
     */
    private final List<Intent> results = new ArrayList<>(); // broadcast by SetRingtoneService
    private HttpServer server;
    private Activity screen;

    @Before
    public void setUp() throws Exception {
        harness.bindServices();
        // Mounted by default; refusalsShowTheirToasts removes it for one check and mounts it
        // again.
        ShadowEnvironment.setExternalStorageState(MEDIA_MOUNTED);
        // Robolectric's own media provider refuses the insert.
        ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
            public boolean onCreate() { return true; }
            // Queries get no rows; the fake provider only has to answer inserts.
            public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
            public String getType(Uri u) { return "audio/x-wav"; }
            // The uri ends in the insert count, so the third insert returns .../3 and is
            // media.get(2).
            public Uri insert(Uri u, ContentValues v) {
                inserted.add(v);
                media.add(Uri.withAppendedPath(u, "" + inserted.size()));
                return media.get(media.size() - 1);
            }
            public int delete(Uri u, String s, String[] a) { return 0; }
            public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        });
        // Port 0 lets the system pick a free port; url() reads it back from the server's address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only this path is served; any other path, such as /gone.mp3, gets the server's 404
        // response.
        server.createContext("/tone.mp3", ex -> {
            ex.sendResponseHeaders(200, TONE.length);
            ex.getResponseBody().write(TONE);
            ex.close();
        });
        server.start();
        // Allowed by default; setEachSound and refusedStepsClearThePendingRequest switch it off to
        // reach the settings dialog.
        writeSettings(true);
        IntentFilter filter = new IntentFilter(SetRingtoneService.ACTION_RINGTONE_SET);
        filter.addAction(SetRingtoneService.ACTION_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context c, Intent i) { results.add(i); }
        }, filter);
    }

    @After
    public void tearDown() {
        // eachSoundOn591666 may already have stopped the server; stopping it again here is still
        // expected to work.
        server.stop(0);
    }

    @Test
    public void eachSoundOn591666() throws Exception {
        open(Audio591666.class);
        // Row 2's track is pointed at the local server so its download and copy read TONE.
        AudioItem file = ((AudioListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(2);
        file.uri = url("/tone.mp3");
        // Notification uses row 2 (Evening Session.mp3 with TONE); ringtone and alarm use row 0,
        // whose intro.wav asset gives the expected bytes.
        setEachSound(2, "Evening Session.mp3", TONE, "Intro.wav", asset("Audio591666/playlist_0/intro.wav"));

        // A track that the offline cache holds is copied from there: the server is gone.
        choose(longPress(2), R.string.audio_context_menu_download);
        AudioCacheService cache = (AudioCacheService) harness.services.get(AudioCacheService.class);
        // Waits until the cache holds the download, so the ringtone copy can only come from the
        // cache once the server stops.
        assertTrue(harness.runUntil(() -> cache.hasFile(url("/tone.mp3")), 10000));
        server.stop(0);
        choose(longPress(2), R.string.audio_context_menu_ringtone);
        assertSoundSet(TYPE_RINGTONE, "Evening Session.mp3", TONE);

        file.uri = url("/gone.mp3"); // neither cached nor to be had: ERROR, the alarm stays
        choose(longPress(2), R.string.audio_context_menu_alarm_sound);
        assertEquals(SetRingtoneService.ACTION_ERROR, result().getAction());
        // Inserts so far are notification, ringtone, alarm and ringtone, so media.get(2) is the
        // alarm set in setEachSound and it must still be the default.
        assertEquals(media.get(2), getActualDefaultRingtoneUri(app, TYPE_ALARM));
    }

    @Test
    public void eachSoundOn591682() throws Exception {
        open(Audio591682.class);
        byte[] morning = asset("Audio591682/playlist_1/morning.wav");
        // Row 0 is Morning.wav on this screen, so both name pairs are the same.
        setEachSound(0, "Morning.wav", morning, "Morning.wav", morning);
    }

    /** Notification: settings screen, storage request. Ringtone: rationale. Alarm: both held. */
    private void setEachSound(int row, String name, byte[] content, String name0, byte[] content0)
            throws Exception {
        // With write settings refused, choosing a sound first shows the write-settings confirm
        // dialog.
        writeSettings(false);
        choose(longPress(row), R.string.audio_context_menu_notification_sound);
        press(R.string.write_settings_permission_request, BUTTON_POSITIVE);
        IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // The request code the screen uses for the system write-settings screen.
        assertEquals(50, settings.requestCode);
        writeSettings(true);
        // The grant is given before the result arrives, so the screen sees it when it rechecks and
        // goes on to request storage.
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        grantRequestedStorage();
        assertSoundSet(TYPE_NOTIFICATION, name, content);

        shadowOf(app).denyPermissions(STORAGE);
        // Storage is denied and a rationale is due, so the ringtone choice shows the rationale
        // dialog before any request.
        rationale(true);
        choose(longPress(0), R.string.audio_context_menu_ringtone);
        assertNull(shadowOf(screen).getNextStartedActivityForResult()); // not asked before OK
        press(R.string.file_save_permission_request, BUTTON_POSITIVE);
        grantRequestedStorage();
        assertSoundSet(TYPE_RINGTONE, name0, content0);

        // Write settings and storage are both held now, so no dialog shows and the service starts
        // at once.
        choose(longPress(0), R.string.audio_context_menu_alarm_sound);
        assertSoundSet(TYPE_ALARM, name0, content0);
    }

    /** Saying no at any step drops the request: a stray result afterwards does nothing. */
    @Test
    public void refusedStepsClearThePendingRequest() {
        for (Class<? extends Activity> type : SCREENS) {
            Activity a = open(type);
            // write settings: back without the grant, Cancel, dialog cancelled (0)
            Intent settings = null;
            // Three answers in turn: POSITIVE opens settings, NEGATIVE refuses, and 0 cancels the
            // dialog.
            for (int button : new int[]{BUTTON_POSITIVE, BUTTON_NEGATIVE, 0}) {
                writeSettings(false);
                choose(longPress(0), R.string.audio_context_menu_notification_sound);
                press(R.string.write_settings_permission_request, button);
                IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
                // Only the positive button starts the system settings screen.
                assertEquals(button == BUTTON_POSITIVE, started != null);
                if (started != null) {
                    settings = started.intent;
                    // Settings returns with no grant given, which must drop the request.
                    shadowOf(a).receiveResult(settings, Activity.RESULT_CANCELED, null);
                }
                writeSettings(true);
                // A stray OK after the grant: for the NEGATIVE and 0 rounds this reuses the intent
                // from the POSITIVE round, and it must start nothing.
                shadowOf(a).receiveResult(settings, Activity.RESULT_OK, null);
                assertNull(shadowOf(a).getNextStartedActivityForResult());
            }
            // storage: denied, rationale Cancel, rationale dialog cancelled
            choose(longPress(0), R.string.audio_context_menu_notification_sound);
            // Write settings is now allowed, so the screen goes straight to the storage request.
            IntentForResult asked = asked();
            answer(asked, false);
            // A second, granted answer to the refused request must not restart the action.
            answer(asked, true);
            rationale(true);
            // With a rationale due, NEGATIVE and cancel on the rationale dialog must make no
            // request, and a stray grant afterwards must also do nothing.
            for (int button : new int[]{BUTTON_NEGATIVE, 0}) {
                choose(longPress(0), R.string.audio_context_menu_notification_sound);
                press(R.string.file_save_permission_request, button);
                assertNull(shadowOf(a).getNextStartedActivityForResult());
                answer(asked, true);
            }
            // soundStarted drains every started service, so this covers all the steps above.
            assertFalse(type.getSimpleName(), soundStarted());
            // Resets the rationale flag so the next screen starts like the first.
            rationale(false);
            a.finish();
        }
    }

    /** The checks before the service starts, each with its toast. */
    @Test
    public void refusalsShowTheirToasts() throws Exception {
        // Storage is held throughout, so each refusal comes from the check under test.
        shadowOf(app).grantPermissions(STORAGE);
        for (Class<? extends Activity> type : SCREENS) {
            Activity a = open(type);
            // The last row's index; its track is treated as a live stream in the check below.
            int live = ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter().getItemCount() - 1;
            String sound = a.getString(R.string.notification_sound);
            ShadowEnvironment.setExternalStorageState(MEDIA_REMOVED);
            choose(longPress(0), R.string.audio_context_menu_notification_sound);
            assertToast(a.getString(R.string.unable_to_set_no_external_storage, sound));
            ShadowEnvironment.setExternalStorageState(MEDIA_MOUNTED);

            choose(longPress(live), R.string.audio_context_menu_notification_sound);
            assertToast(a.getString(R.string.unable_to_set_live_stream, sound));

            // The menu is built while the phone type still allows the ringtone item.
            AlertDialog menu = longPress(0); // the phone goes while the menu is open
            ShadowTelephonyManager phone = shadowOf((TelephonyManager) a.getSystemService(Context.TELEPHONY_SERVICE));
            phone.setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
            choose(menu, R.string.audio_context_menu_ringtone);
            assertToast(a.getString(R.string.unable_to_set_ringtone_on_wifi));
            // Once the phone type is gone, a new menu leaves the ringtone item out.
            assertFalse(titles(longPress(0)).contains(a.getString(R.string.audio_context_menu_ringtone)));
            choose(longPress(0), R.string.audio_context_menu_notification_sound); // still allowed
            // Also drains the started services, so the soundStarted check at the end only counts
            // later starts.
            assertTrue(type.getSimpleName(), soundStarted());
            phone.setPhoneType(TelephonyManager.PHONE_TYPE_GSM);

            // An item id past the last row, so the screen cannot find the selected track.
            RoboMenuItem goneRow = new RoboMenuItem(live + 5);
            goneRow.setGroupId(2);
            a.onContextItemSelected(goneRow);
            assertToast(a.getString(R.string.error_could_not_get_selected_item));

            menu = longPress(0);
            Field playlist = type.getDeclaredField("playlist");
            playlist.setAccessible(true);
            // The playlist is cleared after the menu opens, so the choice reaches the screen with
            // no playlist.
            playlist.set(a, null);
            choose(menu, R.string.audio_context_menu_notification_sound);
            assertToast(a.getString(R.string.error_no_playlist));
            assertFalse(soundStarted());
            a.finish();
        }
    }

    private Activity open(Class<? extends Activity> type) {
        screen = Robolectric.buildActivity(type).setup().get();
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Waits up to 30 seconds for the adapter to hold more than one row, then lets pending work
        // settle.
        assertTrue(harness.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 1, 30000));
        harness.settle(200, 5000);
        // Empties the queue of started activities so later checks only see what this screen
        // starts.
        while (shadowOf(screen).getNextStartedActivityForResult() != null) {
            // drops what the screen before asked for
        }
        return screen;
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Long-presses a row: the context menu it opens. */
    private AlertDialog longPress(int row) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Measuring and laying out the list at 1000 by 4000 creates the row views; row is used as
        // the child index, counted from the top of the list.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 4000);
        // The RecyclerView's first child is a ListView whose children are the rows.
        assertTrue(((ListView) list.getChildAt(0)).getChildAt(row).performLongClick());
        // The context menu is shown as an AlertDialog, the latest one created.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Reads the menu item titles in the order the dialog lists them.
     */
    private static List<String> titles(AlertDialog menu) {
        List<String> titles = new ArrayList<>();
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            titles.add(String.valueOf(((MenuItem) items.getItem(i)).getTitle()));
        }
        return titles;
    }

    private void choose(AlertDialog menu, int title) {
        // A missing title fails the check below with the title as the message.
        int index = titles(menu).indexOf(screen.getString(title));
        assertTrue(screen.getString(title), index >= 0);
        shadowOf(menu).clickOnItem(index);
        // Runs work the click posted to the main looper before the test checks results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers the confirm dialog showing the message: a button, or 0 to cancel it. */
    private void press(int message, int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Fails if the latest dialog is not the expected confirm dialog.
        assertEquals(screen.getString(message), String.valueOf(shadowOf(dialog).getMessage()));
        if (button == 0) {
            dialog.cancel();
        } else {
            dialog.getButton(button).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The storage permission request the screen made last. */
    private IntentForResult asked() {
        IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        // The screen must request storage and nothing else.
        assertArrayEquals(new String[]{STORAGE}, request.intent.getStringArrayExtra(EXTRA_REQUEST_PERMISSIONS_NAMES));
        return request;
    }

    /** Answers a permission request as the system does. */
    private void answer(IntentForResult request, boolean granted) {
        // Results reach the screen as the system sends them: RESULT_OK with the names and a grant
        // result for each.
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra(EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{STORAGE})
                .putExtra(EXTRA_REQUEST_PERMISSIONS_RESULTS,
                        new int[]{granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED}));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void grantRequestedStorage() {
        // The shadow is granted first, so a recheck by the screen agrees with the result it gets.
        shadowOf(app).grantPermissions(STORAGE);
        answer(asked(), true);
    }

    private void rationale(boolean show) {
        // Set on the package manager shadow; rationale(false) turns it off again.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, show);
    }

    private void writeSettings(boolean allowed) {
        // The app op is what the screens' write-settings check reads here: ALLOWED passes it and
        // ERRORED refuses it.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Whether the screen started SetRingtoneService since the last call. */
    private boolean soundStarted() {
        boolean started = false;
        // Drains the whole queue of started services and is true if any one of them was
        // SetRingtoneService.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            started |= i.getComponent().getClassName().equals(SetRingtoneService.class.getName());
        }
        return started;
    }

    /** What SetRingtoneService, started by the screen, broadcasts next. */
    private Intent result() {
        // Only broadcasts after this call count, so an earlier result cannot satisfy the wait.
        int count = results.size();
        // On timeout the failure message is the latest toast, which shows why the screen refused.
        assertTrue(ShadowToast.getTextOfLatestToast(), harness.runUntil(() -> results.size() > count, 10000));
        return results.get(count);
    }

    private void assertSoundSet(int type, String name, byte[] content) throws Exception {
        assertEquals(SetRingtoneService.ACTION_RINGTONE_SET, result().getAction());
        // The last insert is the track just set, and the setting must point at its uri.
        assertEquals(media.get(media.size() - 1), getActualDefaultRingtoneUri(app, type));
        boolean ringtone = type == TYPE_RINGTONE;
        boolean notification = type == TYPE_NOTIFICATION;
        // The public folder follows the type: for TYPE_ALARM that is DIRECTORY_ALARMS, and the
        // flag checked below is IS_ALARM.
        File copy = new File(getExternalStoragePublicDirectory(
                ringtone ? DIRECTORY_RINGTONES : notification ? DIRECTORY_NOTIFICATIONS : DIRECTORY_ALARMS), name);
        assertArrayEquals(content, Files.readAllBytes(copy.toPath()));
        ContentValues values = inserted.get(inserted.size() - 1);
        // The inserted row must point at the copied file and carry the flag for its sound type.
        assertEquals(copy.getAbsolutePath(), values.getAsString(AudioColumns.DATA));
        assertTrue(values.getAsBoolean(ringtone ? AudioColumns.IS_RINGTONE
                : notification ? AudioColumns.IS_NOTIFICATION : AudioColumns.IS_ALARM));
    }

    private byte[] asset(String path) throws Exception {
        // Reads the whole asset, which is what the screen copies for an asset track.
        try (InputStream in = app.getAssets().open(path)) {
            return in.readAllBytes();
        }
    }

    private static void assertToast(String text) {
        assertEquals(text, ShadowToast.getTextOfLatestToast());
        // Resetting means the next assertToast fails unless a new toast shows.
        ShadowToast.reset();
    }
}
