/*
 * Runs an audio playlist screen: a RecyclerView of tracks with play, pause, stop, previous, next,
 * shuffle and repeat controls, plus per-row context menus for ringtones, sharing, track info,
 * downloads and cached-progress resets. Playback goes through a bound AudioService, downloads and
 * cache state through a bound AudioCacheService, and loading, expanding and saving the playlist
 * through Audio591666_PlaylistManager, which answers with local broadcasts. The playlist field is
 * shared by all three paths, so each path that replaces it also hands it to the service. onStart
 * binds both services and registers the receivers, and onStop saves the playlist, unbinds and
 * unregisters them, so every service call must allow for a null or unbound service. Track info is
 * fetched by background tasks behind a progress dialog, and setting a sound first asks for
 * write-settings access and then storage permission.
 */
package com.elvania.jostenan;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for every control button and its own row-selection and
 * row-context-menu listener for AudioListAdapter, which refreshPlaylistView passes to the adapter
 * as this.
 */
public class Audio591666 extends AndromoActivity implements
                                                    View.OnClickListener, 
                                                    AudioListAdapter.OnRowSelectedListener, 
                                                    AudioListAdapter.OnRowContextMenuListener {
    
    /**
     * Gives the base activity the localized title for analytics. The play paths also call it right
     * after starting playback.
     */
    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Audio591666_activity_title); }

    
    /**
     * Keys for the values onSaveInstanceState writes and onCreate reads back. Both sides must use
     * the same constant, or the value is silently lost across a rotation or process restart.
     */
    private static final String BUNDLE_KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String BUNDLE_KEY_LAST_ERROR_URL = "LastBad7Html";
    private static final String BUNDLE_KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String BUNDLE_KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String BUNDLE_KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String BUNDLE_KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String BUNDLE_KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String BUNDLE_KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String BUNDLE_KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String BUNDLE_KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String BUNDLE_KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String BUNDLE_KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String BUNDLE_KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String BUNDLE_KEY_STATUS_TEXT = "StatusText";

    /**
     * Context menu group IDs. The group ID of a menu item picks the action in
     * onContextItemSelected, while the item ID carries the playlist position, so two actions must
     * never share a group number.
     */
    private static final int CONTEXT_MENU_GROUP_ID_SET_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_ID_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_GROUP_ID_WAKE_ALARM = 3;
    private static final int CONTEXT_MENU_GROUP_ID_SHARE_LINK = 4;
    private static final int CONTEXT_MENU_GROUP_ID_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_ID_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_GROUP_ID_DOWNLOAD_AUDIO = 12;
    private static final int CONTEXT_MENU_GROUP_ID_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_GROUP_ID_PLAY_AUDIO = 14;
    private static final int CONTEXT_MENU_GROUP_ID_CHOOSE_ACTION = 15;
    private static final int CONTEXT_MENU_GROUP_ID_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_ID_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_ID_RESET_POSITION = 18;
    private static final int CONTEXT_MENU_GROUP_ID_DELETE_AUDIO = 19;

    /**
     * IDs for the managed dialogs that showDialog, onCreateDialog and onPrepareDialog switch on.
     */
    private static final int DIALOG_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    /**
     * Codes 1 to 3 serve both as runtime permission request codes and as the tag for which sound
     * type to set. Code 50 tags the system write-settings screen in onActivityResult. Keeping them
     * distinct lets onRequestPermissionsResult and onActivityResult route results without
     * clashing.
     */
    private static final int PERMISSION_REQUEST_SET_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_SET_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_WAKE_ALARM = 3;
    private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;

    /**
     * Sound types passed to SetRingtoneService in the RINGTONE_TYPE extra. getRingtoneTypeName
     * accepts only these three values.
     */
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    private static final int RINGTONE_TYPE_NOTIFICATION = 2;
    private static final int RINGTONE_TYPE_ALARM = 4;

    private static boolean mFirstLaunch = true;
    /**
     * Shared by every instance of this activity. isParentReachable delegates to it.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
    
    /**
     * -1 means not yet resolved. onCreate replaces it with the app accent color the first time
     * through.
     */
    int accentColor = -1;
    /**
     * Set by audioServiceConnection when the bind completes and cleared in onDestroy. Until then
     * it is null, which is why nearly every use checks it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * cacheBound and cacheBindRequested are checked as a pair, so bindService is not called twice
     * while a bind is in flight and onStop still unbinds when the connection has not yet arrived.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    /**
     * Set by cacheServiceConnection and cleared in onStop. When it is null, the download and
     * delete actions fall back to sending an intent to AudioCacheService.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Started each time the cache service connects and cancelled in onStop, so it does not go on
     * reading activity fields after the services are released.
     */
    private CacheSyncTask cacheTask;
    /**
     * Inflated by onCreateDialog for DIALOG_INFO. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    
    /**
     * Same pairing as the cache flags: bindRequested marks a pending bindService, serviceBound a
     * live connection, and onStop unbinds when either is set.
     */
    private boolean bindRequested;
    /**
     * True when the track resource arrays must be expanded by the playlist manager rather than
     * built directly. It decides whether onStop saves the playlist and whether onRestart reloads
     * it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first refreshPlaylistView or service connection that finds a stopped player
     * starts track 0. onCreate resets it to false.
     */
    private boolean playOnLoad;
    /**
     * Set when the instance is retained across a configuration change and cleared again in
     * onPause.
     */
    private boolean retainedForRotation;
    /**
     * Keeps the refresh item in the options menu. It is set whenever the playlist is expandable.
     */
    private boolean needRefresh;
    /**
     * Records a spinner request made before the refresh menu item existed, so onCreateOptionsMenu
     * can start the spinner once the item is created. It is also saved in the bundle.
     */
    private boolean refreshSpinning;
    
    /**
     * The list of tracks. onCreate requires R.id.recycler to be in the layout, because later code
     * calls recyclerView methods without a null check.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * True while the track info dialog is on screen. It is saved and restored, and the OK button
     * and cancel listener set it back to false.
     */
    boolean showingTrackInfo;
    /**
     * URL of the last live stream whose status page could not be had. isDifferentFromLast compares
     * against it, so a failing stream is not asked again. Being volatile, a write made by a task
     * callback on any thread is seen by the UI thread.
     */
    volatile String lastErrorUrl;

    /**
     * Texts shown in the track info dialog. showTrackInfo or the TrackInfoTask callback fills
     * them, onPrepareDialog reads them, and they are saved in the bundle so the dialog can be
     * rebuilt after a restart.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoTitle;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the dialog's description. It is captured in onSaveInstanceState and
     * reapplied in onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * Track index from the launching intent's AutoPlayTrack extra. -1 means none, and it is reset
     * to -1 after one use.
     */
    private int autoPlayTrack = -1;
    
    private boolean serviceBound;
    /**
     * Feature switches. onCreateRowContextMenu and onContextItemSelected both check them, so an
     * entry disabled here is neither offered nor acted on.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    
    AudioItem pendingItem; // Item whose track info is being fetched
    TrackInfoTask mInfoTask; // Background info task reference
    private Playlist playlist; // Current playlist
    private AudioCacheApi cacheBinding;

    /**
     * The refresh item kept by onCreateOptionsMenu when needRefresh is set, and null otherwise.
     * The spinner methods check it before touching its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast instance is reused by showToast, so quick taps on shuffle or repeat update a
     * single message rather than stacking new ones.
     */
    private Toast toast = null;

    /**
     * Last text given to setTrackTitleText, kept even when the title view is missing. Several
     * checks compare it against the no_track string, and it is saved in the bundle.
     */
    private String statusText;
    /**
     * Tint for active controls. applyThemeColors overwrites it during onCreate and again when the
     * toolbar swatch arrives.
     */
    private int primaryColor = -536870913;
    /**
     * Tint for inactive indicators such as shuffle off and repeat off, derived from the primary
     * color in applyThemeColors.
     */
    private int secondaryColor = -536870913;
    private int toolbarColor;
    /**
     * Views are looked up lazily and cached. onStop drops titleView and seekBar, so they are
     * looked up again after the next start.
     */
    private TextView titleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Flips on every blink tick and decides whether the next tick shows or hides the current time.
     */
    private boolean blinkVisible = false;
    
    /**
     * Created with the activity on the main thread, so runnables posted from task callbacks run on
     * the UI thread where the dialogs are changed.
     */
    private final Handler mHandler = new Handler();

    /**
     * Builds the share text from an item's title, artist, album, year and uri, wrapped in the
     * listening_to string. For example, title Song, artist Ann, no album, year 1999 and a uri u
     * give listening_to applied to "Song (Ann, 1999) u". A null item gives listening_to of an
     * empty string.
     */
    private String describeTrack(AudioItem item) {
        String trackDescription = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                // The parenthesized group appears only when at least one of artist, album or year
                // is present, and ", " goes only between parts that exist. Album alone gives "Song
                // (Best)".
                if (haveArtist || haveAlbum || haveYear) {
                    title += " (";
                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum) {
                            title += ", " + album;
                        }
                        if (haveYear) {
                            title += ", " + year;
                        }
                    }
                    else if (haveAlbum) {
                        title += album;
                        if (haveYear) {
                            title += ", " + year;
                        }
                    }
                    else if (haveYear) {
                        title += year;
                    }
                    title += ")";
                }
                // The uri is added after a space only when the item reports that it has a URL.
                if (item.hasUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                trackDescription = title;
            }
            else {
                // Without a title, the bare uri is used when it is non-empty. This branch checks
                // the uri text itself, not hasUrl.
                final String url = item.uri;
                if (url != null && url.length() > 0) {
                    trackDescription = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackDescription);
    }
    
    /**
     * The request code is one of the PERMISSION_REQUEST_* codes and doubles as the runtime
     * permission request code; the position is the playlist position of the track. Both are parked
     * in pendingPermissionCode and pendingPermissionTrack so the permission result callback and the
     * settings screen result can finish the job after the activity regains control.
     */
    private void ensureStoragePermission(int requestCode, int position) {
        // Stored before any branch so the rationale dialog listener, onRequestPermissionsResult
        // and onActivityResult all see the request that is in flight.
        pendingPermissionCode = requestCode;
        pendingPermissionTrack = position;

        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            // When the permission is already held, the request code picks the ringtone type and
            // the position is passed on. The pending fields are
            // then cleared, because no callback will arrive to clear them.
            switch (requestCode) {
                case PERMISSION_REQUEST_SET_RINGTONE:
                    setRingtoneFromPlaylist(position, RINGTONE_TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_SET_NOTIFICATION:
                    setRingtoneFromPlaylist(position, RINGTONE_TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_WAKE_ALARM:
                    setRingtoneFromPlaylist(position, RINGTONE_TYPE_ALARM);
                    break;
            }
            pendingPermissionCode = -1;
            pendingPermissionTrack = -1;
            return;
        }

        // When the system advises a rationale, the request is sent only after the user presses OK.
        // Cancel, the back key or an outside touch clears the pending request.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialogInterface, final int i) {
                    switch (i) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Request the permission
                            ActivityCompat.requestPermissions(Audio591666.this,
                                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                    pendingPermissionCode);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        // Any button other than positive falls through here and drops the pending
                        // request.
                        default:
                            pendingPermissionCode = -1;
                            pendingPermissionTrack = -1;
                    }
                }
            };
            String message = getString(R.string.file_save_permission_request);
            showConfirmDialog(message, listener, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(final DialogInterface dialogInterface) {
                    pendingPermissionCode = -1;
                    pendingPermissionTrack = -1;
                }
            });
            return;
        }

        // No explanation needed; request the permission.
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                requestCode);
    }

    /**
     * Returns "audio_event". The play and refresh paths call it after their actions.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RINGTONE_TYPE_* value to its display name for the error toasts. Any other value
     * throws IllegalArgumentException, so callers must pass one of the three constants.
     */
    private String getRingtoneTypeName(int type) {
        int typeName;
        switch (type) {
            case RINGTONE_TYPE_ALARM:
                typeName = R.string.alarm_sound;
                break;
            case RINGTONE_TYPE_NOTIFICATION:
                typeName = R.string.notification_sound;
                break;
            case RINGTONE_TYPE_RINGTONE:
                typeName = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(typeName);
    }

    /**
     * Checks, in order: external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and a ringtone is requested only on a device with telephony. The
     * first failed check shows a long toast and stops. Otherwise SetRingtoneService is started
     * with the item, the playlist folder and the type. An index of -1 left by a cleared pending
     * request fails the index check and shows the selected-item error.
     */
    private void setRingtoneFromPlaylist(int index, int type) {
        if (hasExternalStorage()) {
            if (playlist != null) {
                final AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.source.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        // Notification and alarm sounds are still allowed on devices without a
                        // phone radio; only the ringtone type is refused there.
                        if (!hasTelephony() && type == RINGTONE_TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.elvania.jostenan.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.elvania.jostenan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.elvania.jostenan.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * First step of the chain for setting a sound. Write-settings access is sought first, then
     * storage permission, and only then setRingtoneFromPlaylist runs. Below API 23,
     * canWriteSettings is always true, so the chain starts at storage.
     */
    private void ensureModifySystemSettings(int requestCode, int position) {
        if (canWriteSettings()) {
            ensureStoragePermission(requestCode, position);
        } else {
            promptWriteSettings(requestCode, position);
        }
    }

    @Override
    public final void onRowSelected(final int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateRowContextMenu(final ContextMenu contextMenu, final int position) {
        if(playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            contextMenu.setHeaderTitle(item.title);
            contextMenu.add(CONTEXT_MENU_GROUP_ID_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
        }
        else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry needs both the flag and telephony. Notification, alarm and share
        // depend only on their flags.
        if (ringtoneEnabled && hasTelephony()) {
            contextMenu.add(CONTEXT_MENU_GROUP_ID_SET_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            contextMenu.add(CONTEXT_MENU_GROUP_ID_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            contextMenu.add(CONTEXT_MENU_GROUP_ID_WAKE_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            contextMenu.add(CONTEXT_MENU_GROUP_ID_SHARE_LINK, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PERMISSION_REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionCode != -1 && pendingPermissionTrack != -1) {
                    ensureStoragePermission(pendingPermissionCode, pendingPermissionTrack);
                }
            } else {
                pendingPermissionCode = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The service is handed this playlist first, so the play intent's TRACK_INDEX
                    // refers to this list. retryCount is reset so earlier failures do not count
                    // against the new attempt.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;

                    // The action string and the target class both come from the bound service, so
                    // the intent reaches the same service implementation that was bound.
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // The current index of the playlist is played, or 0 when there is no playlist.
                    final int startIndex = playlist != null? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.elvania.jostenan.extra.TRACK_INDEX", startIndex);
                    intent.putExtra("com.elvania.jostenan.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                return;
            }

            if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return;
            }
            
            if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return;
            }
            
            if (id == R.id.prev) {
                // While the service plays this list, the service moves to the previous track.
                // Otherwise only the list's selection moves back, the rows are redrawn, and
                // nothing plays.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                    return;
                }
                if (playlist != null) {
                    playlist.previous();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;
            }
            
            if (id == R.id.next) {
                // Same split as previous. The local advance is tagged MANUAL, so the playlist can
                // tell a user skip from an automatic advance.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                    return;
                }
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceType.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;
            }
            
            if (id == R.id.indicator_shuffle) {
                // Toggles between the two shuffle modes. Any mode other than SEQUENTIAL counts as
                // on and switches to SEQUENTIAL.
                final Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                return;
            }
            
            if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming the new
                // mode. Starting from OFF, two taps reach ALL_TRACKS.
                final Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item ID is the row position set in onCreateRowContextMenu. -1 marks an item from
        // some other menu, which goes to the base class.
        final int position = item.getItemId();
        Intent intent = null;
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case CONTEXT_MENU_GROUP_ID_SET_RINGTONE:
                if (ringtoneEnabled) {
                    ensureModifySystemSettings(PERMISSION_REQUEST_SET_RINGTONE, position);
                }
                break;
                
            case CONTEXT_MENU_GROUP_ID_NOTIFICATION:
                if (notificationEnabled) {
                    ensureModifySystemSettings(PERMISSION_REQUEST_SET_NOTIFICATION, position);
                }
                break;
                
            case CONTEXT_MENU_GROUP_ID_WAKE_ALARM:
                if (alarmEnabled) {
                    ensureModifySystemSettings(PERMISSION_REQUEST_WAKE_ALARM, position);
                }
                break;
                
            case CONTEXT_MENU_GROUP_ID_SHARE_LINK:
                // The sharing intent is built only when a playlist and the item both exist. If the
                // description comes out empty, listening_to is applied to the app name instead.
                // The chooser starts only when an intent was built.
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String trackDescription = describeTrack(audioItem);
                            if (trackDescription.length() == 0) {
                                final String displayName = AppInfo.getAppName(this, accentColor);
                                trackDescription = getString(R.string.listening_to, displayName);
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
                
            case CONTEXT_MENU_GROUP_ID_TRACK_INFO:
                // Only records which item is wanted and shows the progress dialog. onPrepareDialog
                // for DIALOG_PROGRESS starts the fetch from pendingItem.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                break;
                
            case CONTEXT_MENU_GROUP_ID_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    // Only cacheable tracks that are not live streams can be downloaded.
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from RequestCodes. With a
                        // reused code and flags 0, the system would hand back an existing
                        // PendingIntent with its old extras, so another track's index would be
                        // played.
                        final int requestCode = RequestCodes.next();

                        // The download service starts playback with this intent once the file is ready.
                        Playlist playlistRef = playlist;
                        final String title = audioItem.title;
                        final Intent autoPlayIntent = new Intent("com.elvania.jostenan.audio.action.PLAY", null, this, AudioService.class);
                        autoPlayIntent.putExtra("com.elvania.jostenan.extra.TRACK_INDEX", position);
                        autoPlayIntent.putExtra("com.elvania.jostenan.extra.PLAYER_TYPE", 0);
                        if (playlistRef != null) {
                            autoPlayIntent.putExtra("com.elvania.jostenan.extra.PLAYLIST_ID", playlistRef.id);
                        }
                        // The prefix lets the playing service address this playlist manager when
                        // it acts on the intent.
                        autoPlayIntent.putExtra("com.elvania.jostenan.extra.PLAYLIST_MANAGER_PREFIX", Audio591666_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            autoPlayIntent.putExtra("com.elvania.jostenan.extra.TITLE", title);
                        }

                        // A second PendingIntent, with its own fresh request code, wraps the
                        // manager's load intent for the saved playlist file and rides along in the
                        // play intent.
                        final Intent loadIntent = Audio591666_PlaylistManager.buildLoadIntent(this, "Audio591666_playlist.json");
                        autoPlayIntent.putExtra("com.elvania.jostenan.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent autoPlayPendingIntent = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);
                        if (autoPlayPendingIntent != null) {
                            // With the cache service bound, the download is queued directly.
                            // Otherwise AudioCacheService is started with a DOWNLOAD intent
                            // carrying the same uri, the autoplay flag and the PendingIntent.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, autoPlayPendingIntent);
                            } else {
                                intent = new Intent("com.elvania.jostenan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.elvania.jostenan.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.elvania.jostenan.extra.AUTOPLAY", true);
                                intent.putExtra("com.elvania.jostenan.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case CONTEXT_MENU_GROUP_ID_DOWNLOAD_AUDIO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    // Plain download with AUTOPLAY false. A bound cache service is called
                    // directly, and an intent is sent otherwise.
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                        if (cacheService == null) {
                            intent = new Intent("com.elvania.jostenan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.elvania.jostenan.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.elvania.jostenan.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            cacheService.downloadFile(audioItem.uri);
                        }
                    }
                }
                break;
                            
            case CONTEXT_MENU_GROUP_ID_CANCEL_DOWNLOAD:
                // Cancelling needs a bound cache service. With none bound, nothing happens.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
                
            case CONTEXT_MENU_GROUP_ID_DELETE_AUDIO:
                // Deletes the cached file for the row's uri, directly or through a DELETE intent
                // to AudioCacheService.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService == null) {
                            intent = new Intent("com.elvania.jostenan.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.elvania.jostenan.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            cacheService.deleteCache(audioItem.uri);
                        }
                    }
                }
                break;
                            
            // Both groups simply play the row.
            case CONTEXT_MENU_GROUP_ID_PLAY_AUDIO:
            case CONTEXT_MENU_GROUP_ID_CHOOSE_ACTION:
                playTrackAt(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case CONTEXT_MENU_GROUP_ID_PAUSE:
                // Pause and stop act only when this row is the current track of the list the
                // service is playing. Autoplay is turned off so the service does not start the
                // next track by itself.
                if (audioService != null && playlist != null
                        && playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case CONTEXT_MENU_GROUP_ID_STOP:
                if (audioService != null && playlist != null
                        && playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case CONTEXT_MENU_GROUP_ID_RESET_POSITION:
                // For the track now playing, the player seeks to 0 and the stored progress, if the
                // cache service is bound, is zeroed. For any other track, only the stored progress
                // is zeroed, which needs the cache service. The rows are redrawn only when
                // something changed.
                if (audioService != null && playlist != null) {
                    boolean currentTrack = playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrent(position);
                    boolean updated = false;
                    if (currentTrack) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getEntry(position), 0);
                        }
                        updated = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getEntry(position), 0);
                        updated = true;
                    }
                    if (updated) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every group handled above reports true, even when a guard meant nothing was done.
        return true;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio591666_activity_title);
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            // The stub is swapped for the controls layout. Its inflated view keeps the root ID
            // given in that layout, and the stub is hidden if nothing is inflated.
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields because updatePlayPauseButtons switches their
        // visibility often. The other buttons only need a listener.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentColor == -1) {
            accentColor = AppInfo.getAccentColor(this);
        }

        // True when a track info dialog was showing or being fetched before the restart
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean(BUNDLE_KEY_SHOWING_TRACK_INFO);
            showingTrackInfo = trackInfoPending;
            lastErrorUrl = savedInstanceState.getString(BUNDLE_KEY_LAST_ERROR_URL);
            // A saved pendingItem means a fetch was running at the restart, so it counts as
            // pending track info even when the dialog was not yet showing.
            pendingItem = (AudioItem) savedInstanceState.getParcelable(BUNDLE_KEY_GETTING_TRACK_INFO);
            if (pendingItem != null) {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(BUNDLE_KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(BUNDLE_KEY_STATUS_TEXT);
            // Restores the now-playing line at once, before any service broadcast arrives.
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean(BUNDLE_KEY_START_PROGRESS_WHEN_ACTION_READY);
            needRefresh = savedInstanceState.getBoolean(BUNDLE_KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(BUNDLE_KEY_PLAYLIST_IS_EXPANDABLE);
        }
        else {
            trackInfoPending = false;
        }
        
        final Intent intent = getIntent();
        if (intent != null) {
            // Read here and used later by refreshPlaylistView or the service connection, whichever
            // first finds both a playlist and a service.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playOnLoad = false;

        // When the manager is not busy: an expandable playlist is loaded from the saved
        // file. It uses a maximum age of one day (86400000 ms) unless track info was showing or
        // pending, in which case any age is accepted so the dialog's state is not lost to a
        // refetch. A non-expandable playlist is built directly from the resource arrays.
        if (!Audio591666_PlaylistManager.isBusy(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio591666_track_types, R.array.Audio591666_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                loadPlaylistWithMaxAge(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else {
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                pe.name = "Audio591666/playlist_0";
                Playlist.PlaylistExpander resourcesExpander = pe.fromResources(this, R.array.Audio591666_track_files,
                        R.array.Audio591666_track_titles, R.array.Audio591666_track_descriptions,
                        R.array.Audio591666_track_types);
                resourcesExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // The resource-built list takes its shuffle and repeat modes from the saved
                // preferences, so it matches the indicators.
                resourcesExpander.shuffleMode = getShuffleMode();
                resourcesExpander.repeatMode = getRepeatMode();
                resourcesExpander.ownerClass = getClass().getName();
                playlist = resourcesExpander.build();
                refreshPlaylistView();
            }
        }
        else {
            if (savedInstanceState == null) {
                // Only a fresh start computes expandability here. A restored instance keeps the
                // playlistExpandable and needRefresh values read from the bundle.
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio591666_track_types, R.array.Audio591666_track_files);
            }
            // The list the manager holds is shown until its broadcasts deliver the new one.
            playlist = Audio591666_PlaylistManager.getCurrentPlaylist();
            refreshPlaylistView();

            if (Audio591666_PlaylistManager.isExpanding(this)) {
                // The menu is usually not created yet, so this mostly sets refreshSpinning, and
                // onCreateOptionsMenu starts the spinner later.
                startRefreshSpinner();
            }
        }
        
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Store initial orientation
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 makes applyThemeColors resolve the primary color from the toolbar theme.
        applyThemeColors(-1);
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        final Dialog dialog;
        switch (id) {
            case DIALOG_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialogInterface, final int i) {
                                // Both dismissal paths clear the flag, so the closed dialog is not
                                // saved and brought back after a restart.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_PROGRESS: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialogInterface) {
                        // Cancelling stops the running fetch and forgets the item. removeDialog
                        // discards the managed dialog, so the next showDialog builds a new one.
                        if (mInfoTask != null) {
                            mInfoTask.cancel(true);
                            mInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            final MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only for expandable playlists. A spinner request made before the
        // menu existed is honored here.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Passes the inflater with false as the third argument to the base class's own menu
        // handling.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the content ad into the same container onCreate used.
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancels a running info fetch so its callback does not touch a destroyed activity.
        // Unbinding was already done in onStop.
        if (mInfoTask != null) {
            mInfoTask.cancel(true);
            mInfoTask = null;
        }

        pendingItem = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Scrolls the current track into view, or shows a toast when there is none.
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;

            case R.id.refresh:
                // The list position is saved before expanding, so restoreListPosition brings the
                // user back to the same row once the new list arrives.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                // The repeat items report handled only when a playlist exists. Otherwise the base
                // class sees them.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.share: {
                    String trackDescription = "";
                    // A prepared service is preferred: its now-playing text, unless empty or the
                    // no_track string, is wrapped in listening_to, then the current item's uri is
                    // appended after a space. Without a prepared service, the current playlist
                    // item is described instead. Playing "Song" from uri u gives listening_to of
                    // Song, a space, then u.
                    if (audioService != null && audioService.isPrepared()) {
                        String title = audioService.getNowPlayingText();
                        if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                            trackDescription = getString(R.string.listening_to, title);
                        }
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null && currentItem.hasUrl()) {
                            if (trackDescription.length() > 0) {
                                trackDescription += " ";
                            }
                            trackDescription += currentItem.uri;
                        }                                            
                    }
                    else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        trackDescription = describeTrack(playlist.getCurrentItem());
                    }
                    // When nothing could be described, listening_to is applied to the app name, so
                    // the shared text is never just the empty string.
                    if (trackDescription.length() == 0) {
                        final String displayName = AppInfo.getAppName(this, accentColor);
                        trackDescription = getString(R.string.listening_to, displayName);
                    }
                    Intent share = new Intent(Intent.ACTION_SEND);
                    share.setType("text/plain");
                    share.putExtra(Intent.EXTRA_TEXT, trackDescription);
                    startActivity(share);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_off:
                // Both shuffle items apply the mode and then also go on to the base class's
                // handling.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop: {
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    handled = true;
                }
                break;

            default:
                handled = false;
                break;
        }
        // Items not handled here fall through to the base class.
        return handled || super.onOptionsItemSelected(item);
    }
    
    @Override
    public void onPause() {
        super.onPause();

        // Saves the scroll position and player state every time the screen leaves the foreground.
        // The retained flag is cleared, to be set again only if a configuration change retains the
        // instance.
        saveListState();
        retainedForRotation = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                // Set title text
                boolean hasTitle = trackInfoTitle != null && trackInfoTitle.length() > 0;
                // An empty or missing title shows the track_has_no_title text, not a blank line.
                String title = hasTitle ? trackInfoTitle : getString(R.string.track_has_no_title);
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(title);
                }

                // Set artist text
                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each optional field hides or shows its heading, divider line and text as one
                // group, so an empty artist leaves no orphan heading.
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                // Set album text
                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                // Set year text
                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                // Set shoutcast text
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                // Set description text
                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll is posted to the view's queue so it runs after the current
                        // dialog setup has finished. trackInfoScrollY is the saved offset after a
                        // restart and 0 after a fresh fetch.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        }
        else if (id == DIALOG_PROGRESS) {
            final AudioItem item = pendingItem;
            // With nothing to fetch, the progress dialog is removed in a posted runnable rather
            // than during its own preparation.
            if (item == null) {
                if (mHandler != null) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_PROGRESS);
                        }
                    });
                }
                return;
            }
            // Live streams are fetched over HTTP only when isDifferentFromLast says the URL
            // differs from lastErrorUrl. Otherwise the dialog opens with empty stream info.
            if (item.source.isLiveStream()) {
                if (isDifferentFromLast(item.uri)) {
                    // Set again so the item survives into onSaveInstanceState while the HTTP
                    // request runs.
                    pendingItem = item;
                    LiveStreamInfoTask.Listener callback = new LiveStreamInfoTask.Listener() {
                        @Override
                        public void onStreamMetadata(StreamMetadata info) {
                            showTrackInfo(item, info);
                        }

                        @Override
                        public void onError(String url, int code) {
                            // A status page that can't be had or isn't one is not asked
                            // for again; the progress dialog closes with a toast.
                            if (code == LiveStreamInfoTask.ERROR_UNAVAILABLE || code == LiveStreamInfoTask.ERROR_NOT_STATUS_PAGE) {
                                lastErrorUrl = url;
                            }
                            mInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PROGRESS);
                            Toast.makeText(Audio591666.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    };
                    LiveStreamInfoTask httpTask = new LiveStreamInfoTask(callback);
                    mInfoTask = httpTask;
                    // Held in mInfoTask so the progress dialog's cancel listener and onDestroy can
                    // cancel it.
                    httpTask.execute(new String[]{item.uri});
                }
                else {
                    showTrackInfo(item, StreamMetadata.empty());
                }
            }
            else {
                pendingItem = item;
                // The tags read from the track fill the dialog; the item's own title stands in
                // for a missing title tag.
                TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(final String title, final String album, final String artist, final String year) {
                        mInfoTask = null;
                        pendingItem = null;
                        if (mHandler != null) {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_PROGRESS);
                                    trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                    trackInfoAlbum = album;
                                    trackInfoArtist = artist;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_INFO);
                                }
                            });
                        }
                    }
                };
                // Bundled assets are read through an AssetFileDescriptor, and every other file
                // goes through UrlInfoTask with the uri.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    mInfoTask = assetTask;
                    try {
                        String path = item.uri;
                        String folder = playlist.folder;
                        // The playlist folder, when set, prefixes the asset path. Folder music and
                        // uri a.mp3 give music/a.mp3.
                        if (folder != null && !"".equals(folder)) {
                            path = folder + "/" + path;
                        }
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        mInfoTask = null;
                        pendingItem = null;

                        // Show the dialog without stream metadata
                        if (mHandler != null) {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, StreamMetadata.empty());
                                }
                            });
                        }
                    }
                }
                else {
                    UrlInfoTask fileTask = new UrlInfoTask(callback);
                    mInfoTask = fileTask;
                    fileTask.execute(new String[]{item.uri});
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry that matches the current shuffle mode. Any mode other than
        // SEQUENTIAL checks the on entry.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu =  menuItem.getSubMenu();
            if (subMenu != null) {
                int id;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                } else {
                    id = R.id.shuffle_mode_on;
                }
                MenuItem item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu =  menuItem.getSubMenu();
            if (subMenu != null) {
                // Repeat starts at the off entry and switches to single or all only for those
                // modes.
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * The request code says which ringtone type to set, and pendingPermissionTrack holds the
     * playlist position saved by ensureStoragePermission. Both pending fields are reset afterwards
     * whether or not the permission was granted and whatever the request code, so a denial leaves
     * nothing behind.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_SET_RINGTONE:
                // An empty result array counts as a refusal, as does a denied first entry. Then
                // nothing is set, but the pending fields are still cleared below.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromPlaylist(pendingPermissionTrack, RINGTONE_TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromPlaylist(pendingPermissionTrack, RINGTONE_TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_WAKE_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromPlaylist(pendingPermissionTrack, RINGTONE_TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionCode = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists reload here. A saved status of EXPANDED expands again from
        // resources, SAVED reloads the file if it is under a day old, and any other status does
        // nothing.
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio591666_PlaylistManager.getSavedStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override
    public void onResume() {
        super.onResume();
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept across a configuration change. The flag lasts
        // until the next onPause.
        retainedForRotation = true;

        return super.onRetainCustomNonConfigurationInstance();
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Written only when a fetch is pending, so onCreate's getParcelable returns null
        // otherwise.
        if (pendingItem != null) {
            outState.putParcelable(BUNDLE_KEY_GETTING_TRACK_INFO, pendingItem);
        }

        outState.putString(BUNDLE_KEY_LAST_ERROR_URL, lastErrorUrl);
        outState.putBoolean(BUNDLE_KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll is read from the live dialog view just before saving, so the saved value
        // matches what the user sees.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt(BUNDLE_KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(BUNDLE_KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(BUNDLE_KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(BUNDLE_KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(BUNDLE_KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(BUNDLE_KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(BUNDLE_KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        // Saves the deferred-spinner flag, the refresh item flag, expandability and the
        // now-playing line, which onCreate restores before loading the playlist.
        outState.putBoolean(BUNDLE_KEY_START_PROGRESS_WHEN_ACTION_READY, refreshSpinning);
        outState.putBoolean(BUNDLE_KEY_NEED_REFRESH_ACTION, needRefresh);
        outState.putBoolean(BUNDLE_KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(BUNDLE_KEY_STATUS_TEXT, statusText);
    }
    
    @Override
    public void onStart() {
        super.onStart();

        // Read on each start so a preference changed elsewhere takes effect.
        playerType = PodcastPreferences.getPlayerType(this);
        
        // Binds once per start. The flags stop a second bind while the first is pending, and the
        // connection callback fills audioService.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent intent = new Intent("com.elvania.jostenan.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.elvania.jostenan.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        
        // Each receiver is registered only when its field is null. onStop unregisters it and nulls
        // the field, so every start registers exactly one of each.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.elvania.jostenan.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.elvania.jostenan.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.elvania.jostenan.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.elvania.jostenan.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.elvania.jostenan.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.elvania.jostenan.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.elvania.jostenan.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            // Playlist manager broadcasts carry the Audio591666 prefix, so only this screen's
            // manager reaches this receiver.
            IntentFilter intentFilter = new IntentFilter("com.elvania.jostenan.Audio591666.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.elvania.jostenan.Audio591666.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.elvania.jostenan.Audio591666.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.elvania.jostenan.Audio591666.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.elvania.jostenan.Audio591666.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // The cache service connection starts CacheSyncTask, so cached states are checked again on
        // every start.
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Before the connection callback, audioService is null on a first start, so this shows the
        // idle controls until onServiceConnected refreshes them.
        refreshPlayerControls();
    }
    
    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is busy loading or expanding
        // one.
        if (playlistExpandable && !Audio591666_PlaylistManager.isBusy(this)) {
            savePlaylist();
        }
        
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        
        // Unbinding only when a bind was made or requested keeps the connections balanced.
        // unbindService throws IllegalArgumentException for a connection that was never bound.
        if (cacheBound || cacheBindRequested) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }

        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        
        // Dropped so the next start looks the views up again.
        titleView = null;
        seekBar = null;

        // Clears the spinner and any deferred request, so a restart does not show one.
        stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // -1 means no toolbar color. The controls bar keeps its color, and the text color still
        // goes to applyThemeColors.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout controlsView = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsView != null) {
                controlsView.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Handles notifications from the SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!"com.elvania.jostenan.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.elvania.jostenan.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
    
    /**
     * Handles notifications from the playlist manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // A loaded playlist replaces the current one, takes the saved shuffle and repeat
            // modes, is matched to the service's current track, is redrawn and saved, and its
            // position display is refreshed.
            if ("com.elvania.jostenan.Audio591666.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Hand the loaded playlist to the service only if it has none or is playing this one
                boolean updateService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameList(playlist)) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist cachedPlaylist = Audio591666_PlaylistManager.getCurrentPlaylist();
                if (cachedPlaylist != null) {
                    playlist = cachedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    refreshPlayerControls();

                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.State.Paused) {
                        startBlink();
                    }
                }
                return;
            }
            // No usable saved file means the list is expanded again from resources.
            if ("com.elvania.jostenan.Audio591666.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            // Same handling as LOADED, except there is no save here and the spinner stops.
            // expandPlaylist asked the manager to save after expanding.
            if ("com.elvania.jostenan.Audio591666.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameList(playlist)) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist cachedPlaylist = Audio591666_PlaylistManager.getCurrentPlaylist();
                if (cachedPlaylist != null) {
                    playlist = cachedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                stopRefreshSpinner();
                return;
            }
            // True only for the ERROR action. The status extra must be a PlaylistStatus name,
            // since valueOf throws on unknown text. Only ERROR_EXPANDING stops the spinner.
            if (!"com.elvania.jostenan.Audio591666.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.elvania.jostenan.Audio591666.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.elvania.jostenan.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus ps = PlaylistStatus.valueOf(status);
                    switch (ps) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
    
    /**
     * Handles notifications from the AudioCacheService.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles notifications from the AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Broadcasts about some other playlist are ignored, so another screen's playback does
            // not drive these controls.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.elvania.jostenan.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.elvania.jostenan.extra.STATE");
                intent.getIntExtra("com.elvania.jostenan.extra.PLAYER_TYPE", 0);
                // The state extra must be a State constant name; valueOf throws on null or
                // unknown text.
                AudioService.State state = AudioService.State.valueOf(stateName);
                switch (state) {
                    case Preparing:
                        // While preparing, the title shows the service's text, the pause button
                        // shows, blinking stops and the position resets to zero.
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // The seek bar may have been dropped in onStop, so it is looked up again
                        // before being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();

                        // A real track title is blanked on stop, while the no_track text is left
                        // in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    case Playing:
                        // refreshPlayerControls also restarts the one-second progress ticker while
                        // playing.
                        refreshPlayerControls();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        refreshPlayerControls();
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so each row can show the new player
                // state.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.elvania.jostenan.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates arrive in milliseconds and go straight into the seek bar, whose
                // maximum is the duration in milliseconds set by refreshPlayerControls.
                if (seekBar != null) {
                    int milliseconds = intent.getIntExtra("com.elvania.jostenan.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(milliseconds);
                    setCurrentTimeText(TimeFormatter.format(milliseconds));
                }
                return;
            }
            if ("com.elvania.jostenan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.elvania.jostenan.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. Non-empty text is blanked when the
                // service is stopped and a real title is on screen, matching the Stopped handling
                // above.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.State.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitleText(text);
                return;
            }
            // Only the ERROR action passes this test. Its message, when present, replaces the
            // title line.
            if (!"com.elvania.jostenan.broadcast.TRACK_CHANGED".equals(action)
                    && "com.elvania.jostenan.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("com.elvania.jostenan.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitleText(text);
                }
            }
        }
    }

    /**
     * Brings the cached state of every playlist track in line with the files and the player.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Object> {
        /**
         * Must be set before execute. doInBackground reads the activity's playlist and services
         * through it from a background thread.
         */
        Audio591666 activity;
        
        @Override
        protected final Object doInBackground(Object... args) {
            boolean hasChanged = false;
            // Nothing is checked until both a playlist and a bound cache service exist. The loop
            // tests isCancelled on each track, so the cancel in onStop ends it early.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean networkAvailable = NetworkStatus.isNetworkAvailable();
                boolean download = NetworkStatus.isDownloadAllowed();
                
                if (activity.audioService != null) {
                    boolean isPlayingMyPlaylist = activity.playlist.isSameList(activity.audioService.getPlaylist());
                    // When the service plays another list, an empty item stands in as the player's
                    // item, so no track of this list is treated as currently playing.
                    AudioItem playerItem = isPlayingMyPlaylist? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        
                        String url = item.uri;
                        boolean isCurrentlyPlaying = item.isSameTrack(playerItem);
                        if (activity.cacheService.isInCache(url)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                            // Available entries stay complete only while a network is up and the
                            // cached file exists. Otherwise they are marked incomplete.
                            if (cacheItem.available) {
                                if (!(networkAvailable && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists())) {
                                    activity.cacheService.setComplete(url, false);
                                    hasChanged = true;
                                }
                            }
                            else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                if (networkAvailable && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists()) {
                                    activity.cacheService.setComplete(url, true);
                                }
                                else {
                                    activity.cacheService.setStatus(url, CacheItem.CacheStatus.NONE);
                                }
                                hasChanged = true;
                            }
                            
                            // Start queued downloads, and stop tracks the player is no longer playing.
                            CacheItem.CacheStatus status = cacheItem.status;
                            // Queued downloads start only when downloading is allowed, and only
                            // for cacheable tracks that are not live streams. A PLAYING or
                            // STREAMING mark on a track the player is not playing from this list
                            // becomes STOPPED.
                            if (download && status == CacheItem.CacheStatus.QUEUED) {
                                if (item.isCacheable() && !item.source.isLiveStream()) {
                                    activity.cacheService.downloadFile(item.uri);
                                }
                            }
                            else if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) {
                                if (!isPlayingMyPlaylist || !isCurrentlyPlaying) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheStatus.STOPPED);
                                    hasChanged = true;
                                }
                            }
                        }
                        
                        // Make sure the current track state matches the player state.
                        if (isPlayingMyPlaylist && isCurrentlyPlaying) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheStatus.STREAMING);
                                }
                                else {
                                    activity.cacheService.setStatus(url, CacheItem.CacheStatus.PLAYING);
                                }
                                hasChanged = true;
                            }
                            else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(url, CacheItem.CacheStatus.PAUSED);
                                hasChanged = true;
                            }
                        }
                    }
                }
                else {
                    // Without the audio service, only the availability and DOWNLOADED checks run,
                    // and player-state marks are left as they are.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        
                        String url = item.uri;
                        if (!activity.cacheService.isInCache(url)) {
                            continue;
                        }
                        
                        CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                        if (cacheItem.available) {
                            if (!(networkAvailable && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists())) {
                                activity.cacheService.setComplete(url, false);
                                hasChanged = true;
                            }
                        }
                        else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                            if (networkAvailable && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists()) {
                                activity.cacheService.setComplete(url, true);
                            }
                            else {
                                activity.cacheService.setStatus(url, CacheItem.CacheStatus.NONE);
                            }
                            hasChanged = true;
                        }
                    }
                }
            }
            return hasChanged;
        }
        
        @Override
        protected final void onCancelled() {
        }
        
        @Override
        protected final void onPostExecute(Object result) {
            Boolean hasChanged = (Boolean)result;
            // Rows are redrawn only when the task changed something and was not cancelled.
            if (!isCancelled() && hasChanged && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    
    private void showTrackInfo(final AudioItem item, final StreamMetadata info) {
        // Cleared right away, before the posted runnable runs, so a save in between no longer
        // records a pending fetch.
        mInfoTask = null;
        pendingItem = null;
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    String shoutcast;

                    // The progress dialog goes first, then the fields are filled and the info
                    // dialog is shown, so onPrepareDialog reads the new values.
                    removeDialog(DIALOG_PROGRESS);
                    // StreamMetadata.empty() is compared by reference, so only that exact instance, or
                    // null, means "no stream metadata".
                    if (info == null || info == StreamMetadata.empty()) {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }
                    else {
                        String newLine = System.getProperty("line.separator");
                        String stationDescription = info.getTitle();
                        if (stationDescription.length() > 0) {
                            // The stream's current title is appended below the title after a blank
                            // line. For example "Radio", newline, newline, then "Jazz all day".
                            trackInfoTitle = item.title + newLine + newLine + stationDescription;
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        // A status of 0 means offline; any other value means online.
                        shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
                                    getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine +
                                    getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine +
                                    getString(R.string.metadata_max_listeners, info.maxListeners) + newLine +
                                    getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    trackInfoShoutcast = shoutcast;
                    // Streams have no artist, album or year, so those sections are hidden by the
                    // empty strings.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_INFO);
                    isDifferentFromLast(item.uri);
                }
            });
        }
    }

    private boolean isDifferentFromLast(String url) {
        // False for a null url or one equal to lastErrorUrl. After ERROR_UNAVAILABLE for url X,
        // the next request for X opens the dialog with empty stream info and sends no request.
        return url != null && !url.equals(lastErrorUrl);
    }

    private void loadPlaylistWithMaxAge(long maxAge) {
        // The answer comes back, if at all, through the manager broadcasts that
        // PlaylistManagerReceiver listens for. A max age of DAY_IN_MILLIS rejects a file saved
        // more than a day earlier.
        Intent intent = new Intent("com.elvania.jostenan.Audio591666.PlaylistManager.action.LOAD", null, this, Audio591666_PlaylistManager.class);
        intent.putExtra("com.elvania.jostenan.PlaylistManager.extra.FILENAME", "Audio591666_playlist.json");
        intent.putExtra("com.elvania.jostenan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            // OFF uses the plain repeat icon in the secondary tint, ONE_TRACK uses the repeat-one
            // icon in the primary tint, and ALL_TRACKS uses the plain icon in the primary tint. A
            // null mode would throw in this switch.
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                // SHUFFLE keeps whatever icon the button has and only changes its tint to primary.
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateModeIndicators() {
        // Refreshes both indicators from the effective modes, saved preference first.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Lines up a new playlist with the service. If the service holds a different list, the service
     * keeps it and nothing changes. If it holds the same list in another form, the new list's
     * current index is moved to the track the service is playing. The new list then takes the
     * player state and becomes the service's playlist.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // The comparison is against the field playlist, which both callers set to
                // newPlaylist just before the call.
                if (!servicePlaylist.isIdentical(playlist)) {
                    if (!servicePlaylist.isSameList(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept while it still points at the item the
                    // service is playing. Otherwise that item is looked up in the new list, first
                    // as an item and then by uri. If the service plays index 3 of the old list and
                    // the new list holds that uri at 5, the new current index is 5.
                    if (index == -1 || !AudioItem.same(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        // Find the service's current track in the new playlist
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    private boolean canWriteSettings() {
        // Before API 23, writing system settings needs no runtime grant, so this reports true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // Only PHONE_TYPE_NONE counts as no telephony, as on a device without a phone radio. A
        // missing TelephonyManager is treated as having one.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean hasExternalStorage() {
        // MEDIA_MOUNTED means mounted with read and write access. A read-only mount fails this
        // check.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Stores the pending request and asks the user first. OK opens the system write-settings
     * screen for this package, whose result returns to onActivityResult with
     * PERMISSION_REQUEST_WRITE_SETTINGS. Cancel or dismissal drops the request.
     */
    private void promptWriteSettings(int requestCode, int position) {
        pendingPermissionCode = requestCode;
        pendingPermissionTrack = position;
        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int i) {
                switch (i) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.elvania.jostenan"));
                        startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionCode = -1;
                        pendingPermissionTrack = -1;
                }
            }
        };
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, listener, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialogInterface) {
                pendingPermissionCode = -1;
                pendingPermissionTrack = -1;
            }
        });
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by the which argument. Dismissal
        // by back or an outside touch goes to the cancel listener instead.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void showToast(String text) {
        // Null or empty text shows nothing.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Asks the manager to expand the playlist from the four resource arrays and save the result to
     * the playlist file. Before the request, a playlist built with the same name, modes and owner
     * class, but without the arrays, is set as the manager's current playlist. The spinner runs
     * until PLAYLIST_EXPANDED, an ERROR_EXPANDING status or onStop.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.elvania.jostenan.Audio591666.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio591666_PlaylistManager.class);
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.name = "Audio591666/playlist_0";
        pe.expandMode = Playlist.ExpandMode.AUTOMATIC;
        pe.shuffleMode = getShuffleMode();
        pe.repeatMode = getRepeatMode();
        pe.ownerClass = getClass().getName();
        Audio591666_PlaylistManager.setCurrentPlaylist(pe.build());
        intent.putExtra("com.elvania.jostenan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio591666_track_files);
        intent.putExtra("com.elvania.jostenan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio591666_track_titles);
        intent.putExtra("com.elvania.jostenan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio591666_track_descriptions);
        intent.putExtra("com.elvania.jostenan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio591666_track_types);
        intent.putExtra("com.elvania.jostenan.PlaylistManager.extra.FILENAME", "Audio591666_playlist.json");
        intent.putExtra("com.elvania.jostenan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    private boolean isPlayingThisPlaylist() {
        // True only when both exist and the service's playlist is the same list as this one.
        return audioService != null && playlist != null && playlist.isSameList(audioService.getPlaylist());
    }

    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        // The adapter is created once, with this activity as its row and menu listener. Later
        // calls only swap its playlist.
        if (adapter == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio591666));
        }
        else {
            AudioListAdapter listAdapter = (AudioListAdapter)adapter;
            if (listAdapter != null) {
                listAdapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        // A track requested through the AutoPlayTrack extra plays once, and only when the service
        // is stopped or is paused on another playlist. It is cleared whether or not it played.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean alreadyPlaying = playlist.isSameList(audioService.getPlaylist());
                // Plays only when the service is stopped, or paused on another list. With &&
                // binding tighter than ||, a service paused on this list or playing anything is
                // left alone.
                if (audioService.isStopped() || audioService.isPaused() && !alreadyPlaying) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // Without an auto-play track, playback starts only when playOnLoad is set, and
                // then with track 0.
                if (!playOnLoad) {
                    return;
                }
                boolean alreadyPlaying = playlist.isSameList(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !alreadyPlaying) {
                    playTrackAt(0);
                }
            }
            playOnLoad = false;
        }
    }

    private SharedPreferences getAppPreferences() {
        // A named preferences file holding the shuffle and repeat modes. The list position uses
        // the activity's own preferences from getPreferences instead.
        return getSharedPreferences("com.elvania.jostenan.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // getSavedRepeatMode returns a mode whenever the preferences exist, since a missing key
        // reads as OFF. The playlist and service fallbacks apply only if no preferences are
        // available.
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getAppPreferences();
        // A stored name that is not a RepeatMode constant makes valueOf throw.
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getAppPreferences();
        return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    private void restoreListPosition() {
        // Scrolls to the row saved by saveListState, or to row 0 when none was saved.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            final int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            // The first fully visible row is saved, or 0 when no row is fully visible. The player
            // state name and current index are stored as well, and commit writes them at once.
            int first = layoutManager.findFirstCompletelyVisibleItemPosition();
            final int listIndex = first != RecyclerView.NO_POSITION? first : 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Sets the list's current index first, so the service receives the list already pointing at
     * the track. Nothing plays unless the adapter has an item at the index and the service is
     * bound.
     */
    private void playTrackAt(int index) {
        final Intent playIntent;
        AudioItem item;

        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        item = adapter != null ? adapter.getItem(index) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.elvania.jostenan.extra.TRACK_INDEX", index);
            startService(playIntent);

            // Forces setTrackTitleText to look the title view up again.
            titleView = null;
            // If the connection was lost, the play intent is also used to bind again. Otherwise
            // the controls are refreshed at once.
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                refreshPlayerControls();
            }
        }
    }

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder is expected to be a ServiceBinder whose service reference yields the
            // AudioService.
            audioService = (AudioService) ((ServiceBinder) iBinder).service.get();
            serviceBound = true;

            refreshPlayerControls();

            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.State.Paused) {
                startBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service already holds a non-empty copy of this list, the service's object
                // is adopted, so both sides share one playlist. Otherwise the service is given
                // this list.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Adopt the service's playlist when it is the same one
                    if (playlist.isSameList(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);

                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }
                // A pending AutoPlayTrack wins over playOnLoad. Either is used once and then
                // cleared.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    playOnLoad = false;
                }
                else if (playOnLoad) {
                    playTrackAt(0);
                    playOnLoad = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the bound flag is cleared here.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Once the cache service is known, its current file is set and a new CacheSyncTask
            // checks every track's cached state.
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).service.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.setCurrentFile("Audio591666_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio591666.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            cacheBinding = null;
        }
    };

    /**
     * Toggling the time text's visibility makes it blink while paused. stopBlink leaves it
     * visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private void startBlink() {
        // Starts the blink timer, which repeatedly runs the runnable that flips the time text's
        // visibility.
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void stopBlink() {
        // Stops only when the time view is known, and leaves the text visible.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks the seek bar up on each call, and does nothing when the layout has none. Without a
     * service playing this list, every control is reset to the idle look, with no_track as the
     * title.
     */
    private void refreshPlayerControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if (audioService == null || !isPlayingThisPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitleText(getString(R.string.no_track));
            stopBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
        else {
            seekBar.setEnabled(true);
            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());

                // The title is taken from the service only when none is shown yet or the shown one
                // is no_track, so a streamed title set by a broadcast is not overwritten.
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitleText(audioService.getNowPlayingText());
                }
                int milliseconds = audioService.getCurrentPosition();
                String format;
                // -1 from the service means no known position or duration, shown as 0:00.
                if (milliseconds != -1) {
                    seekBar.setProgress(milliseconds);
                    format = TimeFormatter.format(milliseconds);
                } else {
                    seekBar.setProgress(0);
                    format = "0:00";
                }
                setCurrentTimeText(format);

                milliseconds = audioService.getDuration();
                if (milliseconds != -1) {
                    format = TimeFormatter.format(milliseconds);
                } else {
                    format = "0:00";
                }
                setTotalTimeText(format);

                if (audioService.isPlaying()) {
                    // Starts the one-second ticker in progressRunnable, which keeps reposting
                    // itself while the service plays.
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags seek, and only while the service plays this list. Updates
                    // made by the code itself pass fromUser false and are ignored. Dragging to
                    // 90000 seeks to 90000 ms.
                    if (fromUser && audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only while this list is playing. Otherwise play shows, so exactly
        // one of the two is visible.
        boolean pause = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(pause ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(pause ? View.VISIBLE : View.GONE);
        }
    }

    private void setTrackTitleText(String title) {
        // The text is stored even when no title view exists, so later checks and the saved bundle
        // still see it.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        // Shuffling reorders the local list and redraws the rows. Switching to SEQUENTIAL only
        // changes the mode and keeps the current order.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
                // The rows show the new order.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        Playlist serviceList = audioService != null? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            // Shuffle the service's playlist unless it has the same contents as the one just shuffled
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !serviceList.isSameOrder(playlist) : true)) {
                serviceList.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Persisted under PLAYLIST_MODE, the key getSavedShuffleMode reads.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        // Applied to the service, the local list, the indicator and the REPEAT_MODE preference, so
        // all four agree.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void savePlaylist() {
        // The SAVE intent names only the file. The playlist itself is handed over through
        // setCurrentPlaylist just before.
        Intent intent = new Intent("com.elvania.jostenan.Audio591666.PlaylistManager.action.SAVE", null, this, Audio591666_PlaylistManager.class);
        intent.putExtra("com.elvania.jostenan.PlaylistManager.extra.FILENAME", "Audio591666_playlist.json");
        Audio591666_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void applyThemeColors(int themeCandidate) {
        // With -1, the primary color comes from the toolbar theme. If the theme attribute is
        // missing, the previous primary color stays.
        if (themeCandidate == -1) {
            // Resolve the color from the toolbar theme
            int resId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                themeCandidate = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, resId));
                primaryColor = themeCandidate;
            }
        } else{
            primaryColor = themeCandidate;
        }

        // The secondary color defaults to the primary one and is derived from the toolbar theme
        // when it is present.
        secondaryColor = primaryColor;
        int resId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, resId), primaryColor);
        }

        // The transport buttons, the title and both time labels get the primary color, while the
        // shuffle and repeat indicators get the secondary one.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    private void startRefreshSpinner() {
        // Sets the flag first. If the menu item exists, the spinner shows at once and the flag is
        // cleared. Otherwise the flag waits for onCreateOptionsMenu.
        refreshSpinning = true;
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(new ProgressBar(this));
            refreshSpinning = false;
        }
    }

    private void stopRefreshSpinner() {
        // Also clears a deferred request, so the spinner does not appear when the menu is created
        // later.
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        refreshSpinning = false;
    }

    private int lastRotation = -1;
    /**
     * -1 means no request is pending. ensureStoragePermission and promptWriteSettings set these,
     * and every result, refusal or cancel path resets them.
     */
    private int pendingPermissionCode = -1;
    private int pendingPermissionTrack = -1;

    /**
     * Updates the position once and reposts itself every 1000 ms while the service plays. It stops
     * when playback stops or the seek bar is dropped in onStop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int milliseconds = audioService.getCurrentPosition();
                    if (milliseconds != -1) {
                        seekBar.setProgress(milliseconds);
                        setCurrentTimeText(TimeFormatter.format(milliseconds));
                    } else {
                        seekBar.setProgress(milliseconds);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };
}
