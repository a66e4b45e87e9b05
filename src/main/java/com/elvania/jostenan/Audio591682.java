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
import android.media.RingtoneManager;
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

public class Audio591682
    extends AndromoActivity
    implements
        View.OnClickListener,
        AudioListAdapter.OnRowSelectedListener,
        AudioListAdapter.OnRowContextMenuListener {
  /** The navigation helper. */
  private static AndromoActivity.NavigationHelper navigationHelper =
      new AndromoActivity.NavigationHelper();
  /** The color to use for controls. */
  private int controlColor = 0xDFFFFFFF;
  /** The color to use for indicators. */
  private int indicatorColor = 0xDFFFFFFF;
  /** The background color of the playback controls. */
  private int toolbarColor;
  /** Accent colour passed for the default "listening to" text. */
  int accentColor = -1;
  /** Whether the service is bound to the activity. */
  private boolean serviceBound = false;
  /** Whether the service is being bound to the activity. */
  private boolean serviceBinding = false;
  /** The audio player service. */
  private AudioService audioService;
  /** The receiver for the audio player service. */
  private AudioServiceReceiver audioServiceReceiver;
  /** Whether the cache service is bound to the activity. */
  private boolean cacheBound;
  /** Whether the cache service is being bound to the activity. */
  private boolean cacheBindRequested = false;
  /** The audio cache service. */
  private AudioCacheService audioCacheService;
  /** The receiver for the ringtone service. */
  private SetRingtoneReceiver setRingtoneReceiver;
  /** The receiver for the playlist manager service. */
  private PlaylistManagerReceiver playlistManagerReceiver;
  /** Broadcast manager for receivers. */
  private LocalBroadcastManager broadcastManager;
  /** Index of track to autoplay (must be greater than or equal to zero). */
  private int autoPlayTrack = -1;
  /** Index of the pending permission code. */
  private int pendingPermissionCode = -1;
  /** Index of the pending track (sets the ringtone). */
  private int pendingPermissionTrack = -1;
  /** Type of player to use for playback. */
  private PlayerType playerType = PlayerType.STREAM;
  /** Single toast instance to be used and reused. */
  private Toast toast = null;
  /** Whether the ringtone feature is enabled. */
  private boolean ringtoneEnabled = true;
  /** Whether the notification feature is enabled. */
  private boolean notificationEnabled = true;
  /** Whether the alarm feature is enabled. */
  private boolean alarmEnabled = true;
  /** Whether the share feature is enabled. */
  private boolean shareEnabled = true;
  /** Whether the tiny share icon in the toolbar is enabled. */
  private boolean shareMenuEnabled = true;
  /** The view that displays the track title. */
  private TextView trackTitleView;
  /** The text of the track title / status text. */
  private String statusText;
  /** Whether the blinking time view is shown on the next blink. */
  private boolean blinkVisible = false;
  /** The seekbar displaying current time / seek position. */
  private SeekBar seekBar;
  /** The view that displays the current time of the song being played. */
  private TextView currentTimeView;
  /** The view that displays the total time of the song being played. */
  private TextView totalTimeView;
  /** Handler for posting work to the UI thread. */
  private final Handler handler = new Handler();
  /** Current display rotation. */
  private int lastRotation = -1;
  /** The playlist shown by this activity. */
  private Playlist playlist;
  /** Our AudioCache interface. */
  private AudioCacheApi cacheHandle;
  /** Task that syncs the cache state of the playlist items. */
  private CacheSyncTask cacheTask;
  /** Content view for info dialog. */
  private View trackInfoView;
  /** Saved scroll position of info content in dialog. */
  int trackInfoScrollY;
  /** Saved track info title. */
  String trackInfoTitle;
  /** Saved track info album. */
  String trackInfoAlbum;
  /** Saved track info artist. */
  String trackInfoArtist;
  /** Saved track info year. */
  String trackInfoYear;
  /** Saved track info shoutcast info. */
  String trackInfoShoutcast;
  /** Saved track info description. */
  String trackInfoDescription;
  /** Saved AudioItem while track info is being retrieved. */
  AudioItem trackInfoItem;
  /** Running track info task, if any. */
  TrackInfoTask trackInfoTask;
  /** Saved as "LastBad7Html"; a live stream URI equal to it is not queried. */
  volatile String lastErrorUrl;
  /** Is the track info dialog showing? */
  boolean showingTrackInfo;
  /** Whether playlist is expandable. */
  private boolean playlistExpandable;
  /** Whether to start playing the first track after completing the playlist. */
  private boolean playFirstPending;
  /** Are we in the process of retaining our current instance? */
  private boolean retainingInstance;
  /** RecyclerView for content. */
  protected RecyclerView recyclerView;
  /** LayoutManager for RecyclerView. */
  protected LinearLayoutManager layoutManager;
  /** Whether progress indicator is running. */
  private boolean progressRunning;
  /** Whether we'll need the refresh option at some point. */
  private boolean needRefreshAction;
  /** Refresh menu item. */
  private MenuItem refreshMenuItem;
  /**
   * Cached play button, found in onCreate or lazily in updatePlayPauseButtons; it and pauseButton
   * are toggled together, so at most one of them is visible while the activity reflects the
   * service state.
   */
  private ImageButton playButton;
  /**
   * Cached pause button, shown in place of playButton only while this activity's playlist is the
   * one the service is playing and playback is active.
   */
  private ImageButton pauseButton;
  /**
   * Create a music player service connection.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {
    // Runs once the bind started in onStart or playTrack completes; it takes the service reference
    // from the binder, reconciles the service's playlist with this activity's list, and then
    // performs any pending autoplay request.
    @Override
    public final void onServiceConnected(
        ComponentName name,
        IBinder service) {
      // The binder wraps the service behind a get() call, so audioService can still be null here;
      // every use below is guarded against that.
      audioService = (AudioService) ((ServiceBinder) service).service.get();
      serviceBound = true;
      // updatePlayerUi runs before the playlist sync below, so if the lists are not yet matched
      // the controls are first drawn in their disabled, no-track state.
      updatePlayerUi();
      if (audioService != null) {
        // A service that is already paused on this playlist restarts the blinking current-time
        // display, the same cue the Paused broadcast gives.
        if (isPlayingThisPlaylist()) {
          if (audioService.getState() == AudioService.State.Paused) {
            startBlink();
          }
        }
      }
      // Three outcomes: a service with no or an empty playlist receives this activity's list; a
      // service holding the same list keeps its copy, which this activity adopts so the current
      // index and state follow the service; any other service playlist is left untouched.
      if (playlist != null && audioService != null) {
        final Playlist servicePlaylist =
            audioService.getPlaylist();
        // Handing over the list also resets the retry counter and disables autoplay, so the
        // service waits for an explicit play request instead of starting by itself.
        if (servicePlaylist == null
            || servicePlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.retryCount = 0;
          audioService.setAutoPlay(false);
        } else if (playlist.isSameList(servicePlaylist)) {
          // Use the service's copy of the same playlist.
          playlist = servicePlaylist;
          audioService.retryCount = 0;
          audioService.setAutoPlay(false);
          // The adapter's setPlaylist is used rather than a plain redraw so the row marked as
          // current matches the service's copy.
          AudioListAdapter adapter =
              (AudioListAdapter) recyclerView.getAdapter();
          if (adapter != null) {
            // Use adapter's updating method to
            // update current position in list.
            adapter.setPlaylist(servicePlaylist);
          }
        }

        // An explicit AutoPlayTrack index from the launching intent wins over playFirstPending;
        // both flags are cleared so reconnecting later does not start playback again.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          playFirstPending = false;
        } else {
          if (playFirstPending) {
            playTrack(0);
            playFirstPending = false;
          }
        }
      }
      // Always set the initial icons.
      updateModeIcons();
    }

    // Only the bound flag is cleared; audioService keeps its last reference until onDestroy sets
    // it to null, and onStart will bind again because serviceBound is false.
    @Override
    public final void onServiceDisconnected(
        ComponentName name) {
      serviceBound = false;
    }
  };
  /**
   * Create a cache service connection.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(
        ComponentName name,
        IBinder service) {
      // The cache service is bound while the activity is started. Its file is switched to the
      // shared cache file, and the per-activity file is merged into it and then deleted.
      audioCacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
      // These file names are passed to the cache service in this order: switch to the shared file
      // first, then merge the per-activity file so its entries land in the shared one.
      cacheBound = true;
      audioCacheService.setCurrentFile("audio_cache.dat");
      audioCacheService.
          mergeAndDelete("Audio591682_cache.dat");
      // A fresh CacheSyncTask is started on every connection; onStop cancels it, and its result
      // decides whether the list rows are redrawn.
      cacheTask = new CacheSyncTask();
      cacheTask.activity = Audio591682.this;
      cacheTask.execute();
    }

    @Override
    public final void onServiceDisconnected(
        ComponentName name) {
      // The cache handle is dropped together with the bound flag; audioCacheService itself is only
      // nulled in onStop.
      cacheBound = false;
      cacheHandle = null;
    }
  };
  /**
   * Timer used to cause the current time to blink.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    // Each timer tick flips the current-time view: if blinkVisible is false the view is hidden and
    // the flag becomes true, so the next tick shows it again, producing an on/off blink while
    // playback is paused.
    @Override
    public final void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility(blinkVisible
            ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });
  /**
   * Runnable to update progress bar and current time text.
   */
  private Runnable progressUpdater = new Runnable() {
    // Redraws the seek bar and current-time text from the service position and reposts itself
    // every 1000 ms for as long as the service reports that it is playing; the chain ends once
    // playback stops or onStop sets seekBar to null.
    @Override
    public final void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int pos = audioService.getCurrentPosition();
          // A position of -1 means the service has no position yet, so the text falls back to 0:00
          // instead of formatting the raw value.
          if (pos != -1) {
            seekBar.setProgress(pos);
            setCurrentTimeText(formatTime(pos));
          } else {
            seekBar.setProgress(pos);
            setCurrentTimeText("0:00");
          }

          // Check again after 1 second
          if (audioService.isPlaying()) {
            seekBar.postDelayed(
                progressUpdater, 1000L);
          }
        }
      }
    }
  };

  /**
   * Whether the up navigation has a parent is decided by the shared static NavigationHelper, keyed
   * with the "material" style string.
   */
  @Override
  protected boolean isParentReachable() {
    return navigationHelper.isParentReachable(
        this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() { return true; }

  /**
   * Overridden with an empty body, so leaving the activity via the home button triggers no extra
   * work here.
   */
  @Override
  protected void onUserLeaveHint() { }

  /**
   * Build track text.
   * @param item AudioItem to use for text.
   * @return text of now playing track
   */
  private String buildNowPlayingText(
      AudioItem item) {
    // Builds a one-line description of an item: the title, then any album, artist and year in
    // parentheses, then the URI for items that have one. For title "Song", album "A", no artist
    // and year "1999", this gives "Song (A, 1999)"; with only an artist "B" it gives "Song (B)".
    String result = "";
    if (item != null) {
      if (item.title != null
          && item.title.length() > 0) {
        // Basic title info exists, so use it.
        String title = item.title;
        String album = item.album;
        String artist = item.artist;
        String year = item.year;
        boolean haveAlbum = album != null &&
            album.length() > 0;
        boolean haveArtist = artist != null &&
            artist.length() > 0;
        boolean haveYear = year != null &&
            year.length() > 0;
        // Album, artist and year are joined with ", " in that fixed order, and the parentheses are
        // added only when at least one of them is non-empty, so a bare title is left as it is.
        if (haveAlbum
            || haveArtist
            || haveYear) {
          // Extra details available, so add them
          // in parentheses.
          title += " (";
          if (haveAlbum) {
            title += album;
            if (haveArtist) {
              title += ", " + artist;
            }
            if (haveYear) {
              title += ", " + year;
            }
          } else if (haveArtist) {
            title += artist;
            if (haveYear) {
              title += ", " + year;
            }
          } else if (haveYear) {
            title += year;
          }
          // Append closing parenthesis.
          title += ")";
        }
        // For items with a URL, the URI follows the title after a single space, so a shared
        // message carries both the name and the link.
        if (item.hasUrl()) {
          // Add the URI.
          if (title.length() > 0) {
            title += " ";
          }
          title += item.uri;
        }
        result = title;
      } else {
        // Use whatever title we have.
        String title = item.uri;
        if (title != null
            && title.length() > 0) {
          result = item.uri;
        }
      }
    }
    // The result is always wrapped in the listening_to format string, even when it is empty, so
    // callers receive the formatted text rather than the raw title.
    return getString(
        R.string.listening_to,
        result);
  }

  @Override
  protected void setContentView() {
    // Supplies the layout that the base class inflates; onCreate relies on it containing the
    // recycler, the music_controls stub and the ad container.
    setContentView(R.layout.audio_main);
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    // The activity title string doubles as the analytics screen title.
    return getString(R.string.Audio591682_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    // A fixed type label reported to analytics for every activity of this kind.
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    // Returns false for the base class's custom window color hook.
    return false;
  }

  /**
   * Set the ringtone, which requires the external storage
   * permission.
   * @param type The ringtone (1), notification (2), or alarm (3) code.
   * @param currentTrack The current track index.
   */
  private void setSoundWithPermission(
      int type,
      int currentTrack) {
    // The type and track are recorded first so that the permission dialog and
    // onRequestPermissionsResult can finish the request later; the direct path below clears them
    // once the sound has been set.
    pendingPermissionCode = type;
    pendingPermissionTrack = currentTrack;
    // WRITE_EXTERNAL_STORAGE is the second permission in the flow; callers have already checked or
    // obtained WRITE_SETTINGS before reaching this method.
    int permission = ContextCompat.checkSelfPermission(
        this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE);
    // Is the permission granted?
    if (permission
        == PackageManager.PERMISSION_GRANTED) {
      // Yes, so use it.
      switch (type) {
        case 1:
          // Ringtone code.
          setRingtoneFromItem(
              currentTrack,
              RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          // Notification code.
          setRingtoneFromItem(
              currentTrack,
              RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          // Alarm code.
          setRingtoneFromItem(
              currentTrack,
              RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }
      pendingPermissionCode = -1;
      pendingPermissionTrack = -1;
    } else {
      // No, so check whether we should show an explanation.
      if (ActivityCompat.shouldShowRequestPermissionRationale(
          this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // Yes, so tell the user why we need access.
        showConfirmDialog(
            getString(
                R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(
                  DialogInterface dialog,
                  int which) {
                // Positive requests the permission using pendingPermissionCode as the request
                // code, so onRequestPermissionsResult can tell ringtone, notification and alarm
                // apart; negative, and any other button, drop the pending request.
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    // User clicked OK, so request the
                    // permission.
                    ActivityCompat.requestPermissions(
                        Audio591682.this,
                        new String[]{
                            Manifest.permission.
                                WRITE_EXTERNAL_STORAGE},
                        pendingPermissionCode);
                    break;
                  case DialogInterface.BUTTON_NEGATIVE:
                    // Fall through to "Cancel" code.
                  default:
                    // Do nothing in the case of "Cancel".
                    pendingPermissionCode = -1;
                    pendingPermissionTrack = -1;
                    break;
                }
              }
            },
            new DialogInterface.
                OnCancelListener() {
              // Dismissing the dialog by back or outside touch clears the pending request just as
              // the Cancel button does.
              @Override
              public void onCancel(
                  DialogInterface dialog) {
                // Do nothing in the case of "Cancel".
                pendingPermissionCode = -1;
                pendingPermissionTrack = -1;
              }
            });
      } else {
        // Request the permission.
        ActivityCompat.requestPermissions(
            this,
            new String[]{
                Manifest.permission.
                    WRITE_EXTERNAL_STORAGE},
            type);
      }
    }
  }

  /**
   * Load the saved playlist.
   * @param maxAgeThreshold Maximum age of the saved file in milliseconds.
   */
  private void loadPlaylist(long maxAgeThreshold) {
    // Asks the playlist manager service to load the saved JSON playlist; the answer arrives later
    // as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver,
    // not as a return value.
    Intent intent = new Intent(
        "com.elvania.jostenan.Audio591682.PlaylistManager.action.LOAD",
        null,
        this,
        Audio591682_PlaylistManager.class);
    intent.putExtra("com.elvania.jostenan.PlaylistManager.extra.FILENAME",
        "Audio591682_playlist.json");
    // The age limit goes to the manager in milliseconds; onCreate and onRestart pass one day, and
    // onCreate passes 0 while track info is being shown or fetched.
    intent.putExtra("com.elvania.jostenan.PlaylistManager.extra.MAX_AGE_MILLISECS",
        maxAgeThreshold);
    startService(intent);
  }

  /**
   * Update the saved track information shown by the info dialog.
   * @param item AudioItem whose details are shown.
   * @param info Stream metadata, if any.
   */
  private void showTrackInfoDialog(
      AudioItem item,
      StreamMetadata info) {
    // Fills the saved trackInfo fields that onPrepareDialog copies into the info dialog; it does
    // not show anything itself. Metadata counts only when it is non-null and is not the
    // StreamMetadata.empty() object.
    if (info != null
        && info != StreamMetadata.empty()) {
      // Stream metadata.
      String newLine =
          System.getProperty("line.separator");
      String title;
      // With item title "Radio X" and metadata title "Song", the dialog title becomes "Radio X", a
      // blank line, then "Song"; an empty metadata title leaves just "Radio X".
      if (info.getTitle().length() > 0) {
        // Metadata title exists, so use it.
        title = item.title
            + newLine + newLine
            + info.getTitle();
      } else {
        // No metadata title, so use stream title.
        title = item.title;
      }
      trackInfoTitle = title;
      String currentStatus = "";
      // Any non-zero status counts as online; the following lines add current and unique
      // listeners, peak, maximum and bitrate, each on its own line using the platform line
      // separator.
      String status = getString(
          info.status != 0
              ? R.string.metadata_status_online
              : R.string.metadata_status_offline);
      currentStatus += status;
      currentStatus += newLine;
      currentStatus += getString(
          R.string.metadata_current_listeners,
          info.currentListeners,
          info.uniqueListeners);
      currentStatus += newLine;
      currentStatus += getString(
          R.string.metadata_peak_listeners,
          info.peakListeners);
      currentStatus += newLine;
      currentStatus += getString(
          R.string.metadata_max_listeners,
          info.maxListeners);
      currentStatus += newLine;
      currentStatus += getString(
          R.string.metadata_bitrate,
          info.bitrate);
      trackInfoShoutcast = currentStatus;
    } else {
      // No stream metadata.
      trackInfoTitle = item.title;
      trackInfoShoutcast = "";
    }
    // Artist, album and year are set to empty strings in both branches, so onPrepareDialog hides
    // those three sections and only title, stream status and description can appear.
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * Show the track information.
   * @param item The item for which track information was retrieved.
   * @param info The retrieved stream metadata.
   */
  void onTrackInfoReady(
      final AudioItem item,
      final StreamMetadata info) {
    // The task and item references are released before the UI work, because the dialog switch
    // below must not see a lookup as still running.
    trackInfoTask = null;
    trackInfoItem = null;
    if (handler != null) {
      // The UI work is posted to the main-thread handler, so this method can be called from a task
      // callback; the progress dialog (3) is removed before the info dialog (2) is filled and
      // shown from the top.
      handler.post(new Runnable() {
        @Override
        public final void run() {
          removeDialog(3);
          // Update saved content.
          showTrackInfoDialog(
              item,
              info);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isNewErrorUrl(item.uri);
        }
      });
    }
  }

  /**
   * Ends a finished lookup: its task and item are let go.
   */
  void endTrackInfoLookup() {
    trackInfoTask = null;
    trackInfoItem = null;
  }

  /**
   * Starts refreshed track info at the top of the dialog.
   */
  void refreshTrackInfo() {
    trackInfoScrollY = 0;
  }

  /**
   * The info dialog shows no album art, so there is nothing to fill in.
   */
  void populateTrackInfoAlbumArt() {
  }

  /**
   * A row tap plays that row's track; negative positions, which a RecyclerView uses for rows
   * without a position, are ignored.
   */
  @Override
  public final void onRowSelected(
      int position) {
    if (position < 0) {
      return;
    }
    playTrack(position);
    getEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Builds the long-press menu for one row. Each group id is an action code that
   * onContextItemSelected switches on, and the item id carries the row position back to it.
   */
  @Override
  public final void onCreateRowContextMenu(
      ContextMenu menu,
      int position) {

    // No playlist or an index outside it means there is no row to act on, so no menu items are
    // added.
    if (playlist == null) {
      return;
    }
    if (!playlist.isValidIndex(position)) {
      // No item at this index.
      return;
    }
    AudioItem item;
    item =
        playlist.getItem(position);

    // The track info entry (group 6) is offered only when an item exists; otherwise the header
    // falls back to a generic title.
    if (item != null) {
      menu.setHeaderTitle(item.title);
      menu.add(
          6,
          position,
          0,
          R.string.audio_context_menu_track_info);
    } else {
      menu.setHeaderTitle(
          R.string.audio_context_menu_title);
    }

    // The ringtone entry needs both the feature flag and a device with telephony, since
    // setRingtoneFromItem refuses ringtones on devices without a phone.
    if (ringtoneEnabled) {
      if (hasPhone()) {
        menu.add(
            1,
            position,
            0,
            R.string.audio_context_menu_ringtone);
      }
    }

    if (notificationEnabled) {
      menu.add(
          2,
          position,
          0,
          R.string.
              audio_context_menu_notification_sound);
    }

    if (alarmEnabled) {
      menu.add(
          3,
          position,
          0,
          R.string.audio_context_menu_alarm_sound);
    }

    if (shareEnabled) {
      menu.add(
          4,
          position,
          0,
          R.string.audio_context_menu_share);
    }
  }

  /**
   * Inflates the options menu, then removes or keeps the share and refresh items according to the
   * feature flags.
   */
  @Override
  public boolean onCreateOptionsMenu(
      Menu menu) {
    final MenuInflater inflater =
        getMenuInflater();
    inflater.inflate(
            R.menu.audio_list_options_menu,
            menu);
    // When the share icon is enabled it is pinned to the toolbar with its own icon; otherwise the
    // share item is removed from the menu.
    if (shareMenuEnabled) {
      final MenuItem shareItem =
          menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    // The refresh item is remembered so showRefreshItem can put a spinner on it; if a refresh was
    // requested before the menu existed, progressRunning makes the spinner appear now.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressRunning) {
        showRefreshItem();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  /**
   * Runs before each display of the menu and ticks the shuffle and repeat radio items from the
   * current preferred modes, so the menu matches changes made with the indicator buttons.
   */
  @Override
  public boolean onPrepareOptionsMenu(
      Menu menu) {
    // Check the appropriate shuffle mode item in the submenu.
    MenuItem shuffleModeItem =
        menu.findItem(R.id.shuffle_mode);
    if (shuffleModeItem != null) {
      SubMenu subMenu =
          shuffleModeItem.getSubMenu();
      if (subMenu != null) {
        int id;
        if (getShuffleMode()
            == Playlist.ShuffleMode.SEQUENTIAL) {
          id = R.id.shuffle_mode_off;
        } else {
          id = R.id.shuffle_mode_on;
        }
        final MenuItem item =
            subMenu.findItem(id);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }

    // Check the appropriate repeat mode item in the submenu.
    MenuItem repeatModeItem =
        menu.findItem(R.id.repeat_mode);
    if (repeatModeItem != null) {
      SubMenu subMenu =
          repeatModeItem.getSubMenu();
      if (subMenu != null) {
        // Repeat off is the starting choice, and ONE_TRACK and ALL_TRACKS replace it; any other
        // mode leaves the off item checked.
        int id = R.id.repeat_mode_off;
        switch (getRepeatMode()) {
          case ONE_TRACK:
            id = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            id = R.id.repeat_mode_all;
            break;
          default:
            break;
        }
        final MenuItem item =
            subMenu.findItem(id);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(
      MenuItem item) {
    boolean result;
    switch (item.getItemId()) {
      // Scrolls to the current track, or shows a toast when there is no playlist or its current
      // index is -1.
      case R.id.goto_current_track:
        if (playlist != null
            && playlist.getCurrentIndex() != -1) {
          layoutManager.scrollToPosition(
              playlist.getCurrentIndex());
        } else {
          Toast.makeText(
              this,
              R.string.no_current_track,
              Toast.LENGTH_LONG).
              show();
        }
        result = true;
        break;

      // The visible position is saved before expanding, so the list can return to the same place
      // once the expanded playlist arrives through refreshList.
      case R.id.refresh: {
        // Handle refresh selection.
        saveListState();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        result = true;
        break;
      }

      // Each repeat choice is applied only when a playlist exists; otherwise result is false and
      // the item falls through to the base class.
      case R.id.repeat_mode_all:
        if (null != playlist) {
          setRepeatMode(
              Playlist.RepeatMode.ALL_TRACKS,
              null);
          result = true;
        } else {
          result = false;
        }
        break;
      case R.id.repeat_mode_off:
        if (null != playlist) {
          setRepeatMode(
              Playlist.RepeatMode.OFF,
              null);
          result = true;
        } else {
          result = false;
        }
        break;
      case R.id.repeat_mode_single:
        if (null != playlist) {
          setRepeatMode(
              Playlist.RepeatMode.ONE_TRACK,
              null);
          result = true;
        } else {
          result = false;
        }
        break;

      // Share text prefers the service's now-playing title, skipping it when it equals the
      // no_track text, and appends the current item's URI after a space for URL items; without a
      // prepared service it uses the playlist's current item; if still empty, it names the app.
      case R.id.share: {
        // Handle share selection.
        String shareText = "";
        if (audioService != null
            && audioService.isPrepared()) {
          // Service has a track, so get current title.
          String title =
              audioService.getNowPlayingText();
          if (title != null
              && title.length() > 0
              && !title.equals(
              getString(R.string.no_track))) {
            // Valid title, so use it.
            shareText =
                getString(R.string.listening_to,
                    title);
          }
          AudioItem streamItem =
              audioService.getCurrentItem();
          if (streamItem != null
              && streamItem.hasUrl()) {
            if (shareText.length() > 0) {
              shareText += " ";
            }
            shareText += streamItem.uri;
          }
        } else if (playlist != null
            && playlist.getCurrentIndex() != -1) {
          // Resort to last known playlist info.
          shareText = buildNowPlayingText(playlist.getCurrentItem());
        }
        // If nothing was playing, provide default message.
        if (shareText.length() == 0) {
          shareText =
              getString(R.string.listening_to,
                  AppInfo.getAppName(
                      this,
                      accentColor));
        }
        Intent myIntent =
            new Intent(Intent.ACTION_SEND);
        myIntent.setType("text/plain");
        myIntent.putExtra(
            Intent.EXTRA_TEXT,
            shareText);
        startActivity(myIntent);
        result = true;
        break;
      }

      // Both shuffle choices apply the mode with no toast and leave result false, so the selection
      // is also passed to the base class.
      case R.id.shuffle_mode_off:
        setShuffleMode(
            Playlist.ShuffleMode.SEQUENTIAL,
            null);
        result = false;
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(
            Playlist.ShuffleMode.SHUFFLE,
            null);
        result = false;
        break;

      // Stop goes to the service as a start command carrying its stop action, so the service
      // handles it the same way as a stop from anywhere else.
      case R.id.stop:
        if (audioService != null) {
          startService(
              new Intent(
                  audioService.getStopAction(),
                  null,
                  this,
                  audioService.getClass()));
        }
        result = true;
        break;

      default:
        result = false;
        break;
    }
    // The base class handles the selection only when no case here has handled it.
    return result || super.onOptionsItemSelected(item);
  }

  /**
   * Handles a long-press menu choice; the item id is the row position set in
   * onCreateRowContextMenu and the group id selects the action.
   */
  @Override
  public boolean onContextItemSelected(
      MenuItem item) {
    int index =
        item.getItemId();
    AudioItem audioItem;
    if (index == -1) {
      return super.onContextItemSelected(
          item);
    }

    switch (item.getGroupId()) {
      // Groups 1 to 3 first need WRITE_SETTINGS: with it, setSoundWithPermission goes on to the
      // storage permission; without it, a dialog leads to the system settings screen and
      // onActivityResult resumes the flow with request code 50.
      case 1: {
        // Set the ringtone.
        if (ringtoneEnabled) {
          if (canWriteSettings()) {
            // We already have permission, so proceed.
            setSoundWithPermission(
                1,
                index);
          } else {
            // Need permission.
            requestWriteSettingsPermission(
                1,
                index);
          }
        }
        break;
      }
      case 2: {
        // Set the notification sound.
        if (notificationEnabled) {
          if (canWriteSettings()) {
            setSoundWithPermission(
                2,
                index);
          } else {
            requestWriteSettingsPermission(
                2,
                index);
          }
        }
        break;
      }
      case 3: {
        // Set the alarm sound.
        if (alarmEnabled) {
          if (canWriteSettings()) {
            setSoundWithPermission(
                3,
                index);
          } else {
            requestWriteSettingsPermission(
                3,
                index);
          }
        }
        break;
      }
      // Shares one row's description text; a missing playlist or item shows a toast and no intent
      // is started.
      case 4: {
        // Share.
        if (shareEnabled) {
          Intent myIntent = null;
          if (playlist != null) {
            audioItem =
                playlist.getItem(index);
            if (audioItem != null) {
              String shareText =
                  buildNowPlayingText(audioItem);
              if (shareText.length() == 0) {
                shareText =
                    getString(R.string.listening_to,
                        AppInfo.getAppName(
                            this,
                            accentColor));
              }
              myIntent =
                  new Intent(Intent.ACTION_SEND);
              myIntent.setType("text/plain");
              myIntent.putExtra(
                  Intent.EXTRA_TEXT,
                  shareText);
            } else {
              Toast.makeText(
                      this,
                      R.string.error_could_not_get_selected_item,
                      Toast.LENGTH_LONG).
                  show();
            }
          } else {
            Toast.makeText(
                    this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).
                show();
          }
          if (myIntent != null) {
            startActivity(myIntent);
          }
        }
        break;
      }
      // Only records the item and shows the progress dialog; onPrepareDialog for dialog 3 starts
      // the matching lookup task.
      case 6: {
        // Show track info dialog.
        if (playlist != null) {
          audioItem = playlist.getItem(index);
          if (audioItem != null) {
            trackInfoItem = audioItem;
            showDialog(3);
          }
        }
        break;
      }
      // Download, then play: only non-live cacheable items qualify. A PLAY intent for this track
      // is wrapped in a PendingIntent and handed to the cache service, which receives it as the
      // autoplay intent for when the download completes.
      case 11: {
        // Download, then play from the cache.
        if (playlist != null) {
          audioItem = playlist.getItem(index);
          if (audioItem != null
              && audioItem.isCacheable()
              && !audioItem.source.isLiveStream()) {
            // Separate RequestCodes.next() values are used for the play and load PendingIntents so
            // the two do not share a request code.
            int requestCode = RequestCodes.next();
            Playlist currentPlaylist = playlist;
            String title = audioItem.title;
            Intent playIntent =
                new Intent(
                    "com.elvania.jostenan.audio.action.PLAY",
                    null,
                    this,
                    AudioService.class);
            playIntent.putExtra(
                "com.elvania.jostenan.extra.TRACK_INDEX",
                index);
            playIntent.putExtra(
                "com.elvania.jostenan.extra.PLAYER_TYPE",
                0);
            if (currentPlaylist != null) {
              playIntent.putExtra(
                  "com.elvania.jostenan.extra.PLAYLIST_ID",
                  currentPlaylist.id);
            }
            playIntent.putExtra(
                "com.elvania.jostenan.extra.PLAYLIST_MANAGER_PREFIX",
                Audio591682_PlaylistManager.getActionPrefix());
            if (title != null && !title.isEmpty()) {
              playIntent.putExtra(
                  "com.elvania.jostenan.extra.TITLE",
                  title);
            }
            // A PendingIntent for loading the saved playlist file travels with the play intent,
            // handing the service a way to ask the manager to reload the playlist.
            Intent loadIntent =
                Audio591682_PlaylistManager.createLoadIntent(
                    this,
                    "Audio591682_playlist.json");
            playIntent.putExtra(
                "com.elvania.jostenan.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(
                    this,
                    RequestCodes.next(),
                    loadIntent,
                    0));
            PendingIntent autoPlayIntent =
                PendingIntent.getService(
                    this,
                    requestCode,
                    playIntent,
                    0);
            if (autoPlayIntent != null) {
              // A bound cache service is called directly; otherwise the same download request is
              // sent as a DOWNLOAD start command with the URI, the autoplay flag and the autoplay
              // intent as extras.
              if (audioCacheService != null) {
                // Service is bound, so download directly.
                audioCacheService.download(
                    audioItem.uri,
                    false,
                    true,
                    autoPlayIntent);
              } else {
                // Cache service isn't bound, so start it.
                Intent intent =
                    new Intent(
                        "com.elvania.jostenan.AudioCache.action.DOWNLOAD",
                        null,
                        getApplicationContext(),
                        AudioCacheService.class);
                intent.putExtra(
                    "com.elvania.jostenan.extra.FROM_URI",
                    audioItem.uri);
                intent.putExtra(
                    "com.elvania.jostenan.extra.AUTOPLAY",
                    true);
                intent.putExtra(
                    "com.elvania.jostenan.extra.AUTOPLAY_INTENT",
                    autoPlayIntent);
                startService(intent);
              }
              getEventName();
              getActivityTitleForAnalytics();
            } else {
              Toast.makeText(
                      this,
                      R.string.error_unable_to_start_audio_service,
                      Toast.LENGTH_LONG).
                  show();
            }
          }
        }
        break;
      }
      // Queues a non-live cacheable item for download without playing it, by direct call when the
      // cache service is bound or by a DOWNLOAD start command with autoplay false.
      case 12: {
        // Enqueue for download / cache.
        if (playlist != null) {
          audioItem = playlist.getItem(index);
          if (audioItem != null) {
            if (audioItem.isCacheable()
                && !audioItem.source.isLiveStream()) {
              if (audioCacheService == null) {
                // Cache service isn't bound, so start it.
                Intent intent =
                    new Intent(
                        "com.elvania.jostenan.AudioCache.action.DOWNLOAD",
                        null,
                        getApplicationContext(),
                        AudioCacheService.class);
                intent.putExtra(
                        "com.elvania.jostenan.extra.FROM_URI",
                        audioItem.uri);
                intent.putExtra(
                        "com.elvania.jostenan.extra.AUTOPLAY",
                        false);
                startService(intent);
              } else {
                // Service is bound, so download directly.
                audioCacheService.downloadFile(audioItem.uri);
              }
            }
          }
        }
        break;
      }
      // Cancelling needs the bound cache service; without it this choice does nothing.
      case 13: {
        // Cancel the download.
        if (playlist != null
            && audioCacheService != null) {
          audioItem = playlist.getItem(index);
          if (audioItem != null) {
            audioCacheService.cancelDownload(audioItem.uri);
          }
        }
        break;
      }
      // Both play groups start the chosen track through playTrack.
      case 14:
      case 15: {
        // Play the track.
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
        break;
      }
      // Pause applies only when this playlist is the one the service holds and the chosen row is
      // its current track; autoplay is turned off first so the service does not resume by itself.
      case 16: {
        // Pause playback.
        if (audioService != null
            && playlist != null) {
          // Check whether this is the playing playlist
          // and the specified track is the current one.
          boolean activePlaylist =
              playlist.isSameList(audioService.getPlaylist())
                  && playlist.isCurrent(index);
          if (activePlaylist) {
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            Intent intent =
                new Intent(
                    audioService.getPauseAction(),
                    null,
                    this,
                    audioService.getClass());
            startService(intent);
          }
        }
        break;
      }
      case 17: {
        // Stop playback.
        if (audioService != null
            && playlist != null) {
          boolean activePlaylist =
              playlist.isSameList(audioService.getPlaylist())
                  && playlist.isCurrent(index);
          if (activePlaylist) {
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            Intent intent =
                new Intent(
                    audioService.getStopAction(),
                    null,
                    this,
                    audioService.getClass());
            startService(intent);
          }
        }
        break;
      }
      // Rewinding the playing row seeks the service to 0 and resets its cached progress; for any
      // other row only the cached progress is reset, which needs the bound cache service. The rows
      // are redrawn when either happened.
      case 18: {
        // Rewind the track.
        if (audioService != null
            && playlist != null) {
          boolean refresh = false;
          if (playlist.isSameList(audioService.getPlaylist())
              && playlist.isCurrent(index)) {
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            audioService.seekTo(0);
            if (audioCacheService != null) {
              audioCacheService.setProgress(
                  playlist.getEntry(index),
                  0);
            }
            refresh = true;
          } else if (audioCacheService != null) {
            audioCacheService.setProgress(
                playlist.getEntry(index),
                0);
            refresh = true;
          }
          if (refresh) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      }
      // Deletes the cached copy of the row's URI, through a DELETE start command when the cache
      // service is not bound.
      case 19: {
        // Delete from cache.
        if (playlist != null) {
          audioItem = playlist.getItem(index);
          if (audioItem != null) {
            if (audioCacheService == null) {
              Intent intent =
                  new Intent(
                      "com.elvania.jostenan.AudioCache.action.DELETE",
                      null,
                      getApplicationContext(),
                      AudioCacheService.class);
              intent.putExtra(
                  "com.elvania.jostenan.extra.FROM_URI",
                  audioItem.uri);
              startService(intent);
            } else {
              audioCacheService.deleteCache(audioItem.uri);
            }
          }
        }
        break;
      }
      // Unknown groups go to the base class; every group handled above reports true even when its
      // guards did nothing.
      default: {
        return super.onContextItemSelected(item);
      }
    }
    return true;
  }

  /**
   * Click handler for the music control buttons; clicks go to the service as intents, or, for
   * previous and next while another playlist plays, only move this list's cursor.
   */
  @Override
  public void onClick(
      View view) {
    if (view != null) {
      int id = view.getId();
      // Play hands this playlist to the service and asks it to start at the playlist's current
      // index, or 0 without a playlist; nothing happens before the service is bound.
      if (id == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.retryCount = 0;
          Intent intent =
              new Intent(
                  audioService.getPlayAction(),
                  null,
                  this,
                  audioService.getClass());
          intent.putExtra(
              "com.elvania.jostenan.extra.TRACK_INDEX",
              playlist != null
                  ? playlist.getCurrentIndex()
                  : 0);
          intent.putExtra(
              "com.elvania.jostenan.extra.PLAYER_TYPE",
              0);
          startService(intent);
          getEventName();
          getActivityTitleForAnalytics();
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          Intent intent =
              new Intent(
                  audioService.getPauseAction(),
                  null,
                  this,
                  audioService.getClass());
          startService(intent);
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          Intent intent =
              new Intent(
                  audioService.getStopAction(),
                  null,
                  this,
                  audioService.getClass());
          startService(intent);
        }
      } else if (id == R.id.prev) {
        if (isPlayingThisPlaylist()) {
          Intent intent =
              new Intent(
                  audioService.getPreviousAction(),
                  null,
                  this,
                  audioService.getClass());
          startService(intent);
        } else {
          if (playlist != null) {
            playlist.previous();
            RecyclerView.Adapter adapter =
                recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(
                    this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).
                show();
          }
        }
      } else if (id == R.id.next) {
        if (isPlayingThisPlaylist()) {
          Intent intent =
              new Intent(
                  audioService.getNextAction(),
                  null,
                  this,
                  audioService.getClass());
          startService(intent);
        } else {
          if (playlist != null) {
            playlist.next(Playlist.AdvanceType.MANUAL);
            RecyclerView.Adapter adapter =
                recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(
                    this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).
                show();
          }
        }
      } else if (id == R.id.indicator_shuffle) {
        // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and confirms the new state
        // with a toast.
        Playlist.ShuffleMode mode =
            getShuffleMode();
        if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(
              Playlist.ShuffleMode.SHUFFLE,
              getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(
              Playlist.ShuffleMode.SEQUENTIAL,
              getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
        // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for
        // each step; an unknown mode returns without changing anything.
        Playlist.RepeatMode mode =
            getRepeatMode();
        String message = null;
        switch (mode) {
          case OFF:
            mode = Playlist.RepeatMode.ONE_TRACK;
            message =
                getString(R.string.repeating_current_song);
            break;
          case ONE_TRACK:
            mode = Playlist.RepeatMode.ALL_TRACKS;
            message =
                getString(R.string.repeating_all_songs);
            break;
          case ALL_TRACKS:
            mode = Playlist.RepeatMode.OFF;
            message =
                getString(R.string.repeat_is_off);
            break;
          default:
            return;
        }
        setRepeatMode(mode, message);
      }
    }
  }

  /**
   * Check whether the device has telephony.
   * @return true if there is no telephony service or the phone type isn't "none".
   */
  private boolean hasPhone() {
    // A device counts as having a phone when no telephony service is returned or its phone type is
    // anything but NONE, so only a reported NONE hides ringtone features.
    TelephonyManager telManager =
        (TelephonyManager)
            getSystemService(Context.TELEPHONY_SERVICE);
    return telManager == null
        || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  public void onActivityResult(
      int requestCode,
      int resultCode,
      Intent data) {
    // Request code 50 is the WRITE_SETTINGS screen opened by requestWriteSettingsPermission; on
    // success the pending ringtone request continues into the storage permission step, otherwise
    // it is dropped.
    if (requestCode == 50) {
      // "Change system settings" result.
      if (canWriteSettings()) {
        // Permission is granted now.
        if (pendingPermissionCode != -1
            && pendingPermissionTrack != -1) {
          setSoundWithPermission(
              pendingPermissionCode,
              pendingPermissionTrack);
        }
      } else {
        // Clear the pending request.
        pendingPermissionCode = -1;
        pendingPermissionTrack = -1;
      }
    }
    // The base class receives every result, including code 50.
    super.onActivityResult(
        requestCode,
        resultCode,
        data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Creates the activity: inflates the controls and wires the buttons, sets up the list, restores
   * saved dialog and status state, reads any autoplay track, then obtains the playlist from
   * resources or the playlist manager.
   */
  @Override
  public void onCreate(
      Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio591682_activity_title);

    // The controls stub has to be inflated before the button lookups below; the NO_ID setting
    // keeps the ids from the inflated layout so findViewById finds play, pause and the rest.
    ViewStub controls = (ViewStub)
        findViewById(R.id.music_controls);
    if (controls != null) {
      controls.setLayoutResource(R.layout.music_controls);
      // With View.NO_ID the inflated controls keep the ids from their own layout.
      controls.setInflatedId(View.NO_ID);
      if (controls.inflate() == null) {
        controls.setVisibility(View.GONE);
      }
    }
    if (playButton == null) {
      playButton = (ImageButton)
          findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)
          findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    ImageButton prevButton = (ImageButton)
        findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }
    ImageButton nextButton = (ImageButton)
        findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }

    ImageButton shuffleButton = (ImageButton)
        findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }
    ImageButton repeatButton = (ImageButton)
        findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }
    // The recycler view is required; it is used without a null check here and in several later
    // methods.
    recyclerView =
        (RecyclerView)
            findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager =
        new LinearLayoutManager(
            this);
    recyclerView.setLayoutManager(
        layoutManager);

    // The accent color is read once, only while still at its -1 default; it is later passed to
    // AppInfo.getAppName for the default share text.
    if (accentColor == -1) {
      accentColor =
          AppInfo.getAccentColor(this);
    }

    boolean gettingTrackInfo;
    // Values saved by onSaveInstanceState come back here under the same keys; a saved
    // trackInfoItem means a lookup was running, so the flag makes the playlist load ignore the
    // file's age.
    if (savedInstanceState != null) {
      gettingTrackInfo =
          savedInstanceState.getBoolean("ShowingTrackInfo");
      this.showingTrackInfo =
          gettingTrackInfo;
      lastErrorUrl =
          savedInstanceState.getString("LastBad7Html");
      trackInfoItem =
          (AudioItem) savedInstanceState.
              getParcelable("GettingTrackInfo");
      if (trackInfoItem != null) {
        // Save flag that we need to request the information.
        gettingTrackInfo = true;
      }
      trackInfoTitle =
          savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum =
          savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist =
          savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear =
          savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast =
          savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription =
          savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY =
          savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      // The saved status text is shown at once so the title area is not blank until the service
      // reconnects and updatePlayerUi runs.
      if (statusText != null) {
        // Display the saved info until the service is running.
        setTrackTitle(statusText);
      }
      progressRunning =
          savedInstanceState.
              getBoolean("StartProgressWhenActionReady");
      needRefreshAction =
          savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable =
          savedInstanceState.getBoolean("PlaylistIsExpandable");
    } else {
      gettingTrackInfo = false;
    }
    // Determine whether we should autoplay a particular track.
    Intent intent = getIntent();
    // A non-negative AutoPlayTrack extra picks a track that onServiceConnected or refreshList will
    // start once both the service and the playlist are available.
    if (intent != null) {
      autoPlayTrack =
          intent.
              getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    playFirstPending = false;
    // When the playlist manager is not busy, the list is loaded from its saved file for expandable
    // track types, or built straight from the resource arrays otherwise; while it is saving or
    // expanding, its current list is shown and its broadcasts deliver the result.
    if (!Audio591682_PlaylistManager.isSavingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(
          this,
          R.array.Audio591682_track_types,
          R.array.Audio591682_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // Load the saved file; ignore its age if track info is involved.
        loadPlaylist(!showingTrackInfo
            && !gettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
      } else {
        // Create the playlist from the resource arrays.
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio591682/playlist_1";
        final Playlist.PlaylistExpander loadedExpander = expander.fromResources(
            this,
            R.array.Audio591682_track_files,
            R.array.Audio591682_track_titles,
            R.array.Audio591682_track_descriptions,
            R.array.Audio591682_track_types);
        loadedExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        loadedExpander.shuffleMode = getShuffleMode();
        loadedExpander.repeatMode = getRepeatMode();
        loadedExpander.ownerClass = getClass().getName();
        playlist = loadedExpander.build();
        // Update the adapter.
        refreshList();
      }
    } else {
      // A fresh start while the manager is busy still works out expandability; after recreation it
      // comes from the saved state instead.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(
            this,
            R.array.Audio591682_track_types,
            R.array.Audio591682_track_files);
        needRefreshAction = playlistExpandable;
      }
      // The list the manager holds is shown until its broadcasts deliver the new one.
      playlist = Audio591682_PlaylistManager.getLoadedPlaylist();
      refreshList();
      // A manager that is still expanding shows the refresh spinner, or defers it until the menu
      // exists.
      if (Audio591682_PlaylistManager.isExpanding(this)) {
        showRefreshItem();
      }
    }
    // Control the volume using the music stream.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // The content ad is loaded into the layout's ad container during creation; onDelayedAdLoad
    // repeats this later.
    LinearLayout adLayout = (LinearLayout)
        findViewById(
            R.id.contentAdLayout);
    AdManager.loadContentAd(
        this, adLayout);

    // The display rotation at creation time is stored in lastRotation.
    Display display =
        ((WindowManager) getSystemService(
            Context.WINDOW_SERVICE)).
            getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }

    // Apply initial theme color.
    applyTheme(-1);
  }

  /**
   * The parent class names come from a string array resource.
   */
  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  /**
   * Creates the managed dialogs once: 2 is the track info dialog and 3 is the indeterminate lookup
   * progress dialog. Their contents are filled in onPrepareDialog, which runs every time they are
   * shown.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog result;
    switch (id) {
      case 2:
        // Track information dialog.
        LayoutInflater li =
            LayoutInflater.from(this);
        trackInfoView =
            li.inflate(R.layout.audio_track_info, null);
        AlertDialog.Builder builder =
            new AlertDialog.Builder(this).
                setCancelable(true);
        result = builder.setView(trackInfoView).
            setPositiveButton(android.R.string.ok, new DialogInterface.
                OnClickListener() {
              // Closing the info dialog by OK or by cancel clears showingTrackInfo, so it is not
              // reopened after recreation.
              @Override
              public void onClick(
                  DialogInterface dialog,
                  int which) {
                showingTrackInfo = false;
              }
            }).setOnCancelListener(new DialogInterface.
                OnCancelListener() {
              @Override
              public void onCancel(
                  DialogInterface dialog) {
                showingTrackInfo = false;
              }
            }).create();
        break;
      case 3:
        ProgressDialog progress =
            new ProgressDialog(this);
        result = progress;
        progress.setMessage(
            getString(R.string.getting_track_info));
        progress.setIndeterminate(true);
        // Cancelling the progress dialog stops a running lookup and removes the dialog, so a late
        // result does not open the info dialog.
        progress.setOnCancelListener(new DialogInterface.
            OnCancelListener() {
          @Override
          public void onCancel(
              DialogInterface dialog) {
            // Cancel any running task.
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              trackInfoItem = null;
              removeDialog(3);
            }
          }
        });
        break;
      default:
        result = super.onCreateDialog(id);
        break;
    }
    return result;
  }

  /**
   * Fills a dialog right before each display: dialog 2 receives the saved track info, and dialog 3
   * starts the lookup for trackInfoItem.
   */
  @Override
  protected void onPrepareDialog(
      int id,
      Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case 2:
        // Track information dialog.
        if (showingTrackInfo
            && trackInfoView != null) {
          // The title is always shown, using the track_has_no_title text when empty; each later
          // section (artist, album, year, stream status, description) shows its heading, divider
          // and text only when its value is non-empty and is hidden otherwise.
          TextView textView =
              (TextView)
                  trackInfoView.findViewById(R.id.title_text);
          if (textView != null) {
            // Always show title.
            textView.setText(
                trackInfoTitle != null
                    && trackInfoTitle.length() > 0
                    ? trackInfoTitle
                    : getString(R.string.track_has_no_title));
          }
          View artistHeading =
              trackInfoView.
                  findViewById(R.id.artist_heading);
          View artistLine =
              trackInfoView.findViewById(R.id.artist_line);
          textView = (TextView)
              trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null
              && trackInfoArtist.length() > 0) {
            // Show heading, line, and value.
            if (artistHeading != null) {
              artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
              artistLine.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoArtist);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            // Hide heading, line, and value.
            if (artistHeading != null) {
              artistHeading.setVisibility(View.GONE);
            }
            if (artistLine != null) {
              artistLine.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }

          View albumHeading =
              trackInfoView.findViewById(R.id.album_heading);
          View albumLine =
              trackInfoView.findViewById(R.id.album_line);
          textView = (TextView)
              trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null
              && trackInfoAlbum.length() > 0) {
            // Show heading, line, and value.
            if (albumHeading != null) {
              albumHeading.setVisibility(View.VISIBLE);
            }
            if (albumLine != null) {
              albumLine.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoAlbum);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            // Hide heading, line, and value.
            if (albumHeading != null) {
              albumHeading.setVisibility(View.GONE);
            }
            if (albumLine != null) {
              albumLine.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }

          View yearHeading =
              trackInfoView.findViewById(R.id.year_heading);
          View yearLine =
              trackInfoView.findViewById(R.id.year_line);
          textView = (TextView)
              trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null
              && trackInfoYear.length() > 0) {
            // Show heading, line, and value.
            if (yearHeading != null) {
              yearHeading.setVisibility(View.VISIBLE);
            }
            if (yearLine != null) {
              yearLine.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoYear);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            // Hide heading, line, and value.
            if (yearHeading != null) {
              yearHeading.setVisibility(View.GONE);
            }
            if (yearLine != null) {
              yearLine.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }

          View shoutcastHeading =
              trackInfoView.findViewById(R.id.shoutcast_heading);
          View shoutcastLine =
              trackInfoView.findViewById(R.id.shoutcast_line);
          textView = (TextView)
              trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null
              && trackInfoShoutcast.length() > 0) {
            // Show heading, line, and value.
            if (shoutcastHeading != null) {
              shoutcastHeading.setVisibility(View.VISIBLE);
            }
            if (shoutcastLine != null) {
              shoutcastLine.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoShoutcast);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            // Hide heading, line, and value.
            if (shoutcastHeading != null) {
              shoutcastHeading.setVisibility(View.GONE);
            }
            if (shoutcastLine != null) {
              shoutcastLine.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }

          View descriptionHeading =
              trackInfoView.findViewById(R.id.description_heading);
          View descriptionLine =
              trackInfoView.findViewById(R.id.description_line);
          textView = (TextView)
              trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null
              && trackInfoDescription.length() > 0) {
            // Show heading, line, and value.
            if (descriptionHeading != null) {
              descriptionHeading.setVisibility(View.VISIBLE);
            }
            if (descriptionLine != null) {
              descriptionLine.setVisibility(View.VISIBLE);
            }
            // The description scroll position is restored in a posted runnable so it runs after
            // the dialog's layout; refreshTrackInfo and onTrackInfoReady set it to 0 for new
            // content.
            if (textView != null) {
              textView.setText(trackInfoDescription);
              textView.setVisibility(View.VISIBLE);
              ScrollView scroll = (ScrollView)
                  trackInfoView.findViewById(R.id.scrollview);
              if (scroll != null) {
                scroll.post(new Runnable() {
                  @Override
                  public void run() {
                    scroll.scrollTo(
                        0,
                        trackInfoScrollY);
                  }
                });
              }
            }
          } else {
            // Hide heading, line, and value.
            if (descriptionHeading != null) {
              descriptionHeading.setVisibility(View.GONE);
            }
            if (descriptionLine != null) {
              descriptionLine.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }
        }
        break;
      // Picks the lookup for the item: live streams query stream metadata, bundled assets read the
      // asset file, and anything else is read from its URL; each task reports back to
      // onTrackInfoReady through a listener.
      case 3: {
        // Track information retrieval.
        final AudioItem item = trackInfoItem;
        if (item != null) {
          // A live stream whose URI equals lastErrorUrl is not queried and is reported at once
          // with empty metadata; for example, with lastErrorUrl equal to the item's URI,
          // isNewErrorUrl returns false and the dialog opens straight away.
          if (item.source.isLiveStream()) {
            // This is a live stream, so retrieve its metadata.
            if (isNewErrorUrl(item.uri)) {
              // Save long-term reference until completion.
              trackInfoItem = item;
              LiveStreamInfoTask liveTask =
                  new LiveStreamInfoTask(new Audio591682_LiveStreamInfoListener(this, item));
              trackInfoTask = liveTask;
              liveTask.execute(new String[]{item.uri});
            } else {
              onTrackInfoReady(
                  item,
                  StreamMetadata.empty());
            }
          } else {
            // Save long-term reference until completion.
            trackInfoItem = item;
            TrackInfoTask.Listener listener =
                new Audio591682_TrackInfoListener(this, item);
            // Asset paths are resolved against the playlist folder: folder "music" and URI "a.mp3"
            // open "music/a.mp3", while a null or empty folder opens "a.mp3" as it is.
            if (item.isAsset()) {
              // Read the metadata of the bundled asset file.
              AssetInfoTask assetTask =
                  new AssetInfoTask(listener);
              trackInfoTask = assetTask;
              try {
                String urlString =
                    item.uri;
                // After a rotation the playlist may not be back yet; the asset then can't be
                // opened and the item's own info is shown.
                String folder =
                    playlist != null ? playlist.folder : null;
                String assetPath = folder != null && !"".equals(folder)
                    ? folder + "/" + urlString
                    : urlString;
                // openFd throws IOException when the asset cannot be opened; the catch clears the
                // lookup state and posts a fallback that shows the item's own information.
                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
              } catch (IOException e) {
                e.printStackTrace();
                trackInfoTask = null;
                trackInfoItem = null;
                if (handler != null) {
                  // Show what the item itself has.
                  handler.post(new Audio591682_ItemInfoFallback(this, item));
                }
              }
            } else {
              UrlInfoTask urlTask = new UrlInfoTask(listener);
              trackInfoTask = urlTask;
              urlTask.execute(new String[]{item.uri});
            }
          }
        } else {
          // With no item to look up, the progress dialog is removed on the next main-loop pass
          // instead of waiting for a task.
          if (handler != null) {
            handler.post(new Runnable() {
              @Override
              public final void run() {
                // Remove the progress dialog.
                removeDialog(3);
              }
            });
          }
        }
        break;
      }
      default:
        break;
    }
  }

  /**
   * Request codes 1 to 3 are the sound types used as request codes by setSoundWithPermission; a
   * grant sets the pending track as that sound. The pending values are cleared afterwards in every
   * case, including codes handed to the base class.
   */
  @Override
  public void onRequestPermissionsResult(
      int requestCode,
      String[] permissions,
      int[] grantResults) {
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneFromItem(
              pendingPermissionTrack,
              RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneFromItem(
              pendingPermissionTrack,
              RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneFromItem(
              pendingPermissionTrack,
              RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(
            requestCode,
            permissions,
            grantResults);
        break;
    }
    pendingPermissionCode = -1;
    pendingPermissionTrack = -1;
  }

  /**
   * An expandable playlist is refreshed on restart according to the manager's status: EXPANDED
   * triggers a new expansion, SAVED reloads the file if it is less than a day old, and any other
   * status leaves the list alone.
   */
  @Override
  protected void onRestart() {
    super.onRestart();

    if (playlistExpandable) {
      AdManager.resume();
      PlaylistStatus status =
          Audio591682_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        // Load the saved playlist.
        loadPlaylist(DateUtils.DAY_IN_MILLIS);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * The scroll position and player state are saved on every pause, and the retaining flag set in
   * onRetainCustomNonConfigurationInstance is cleared again.
   */
  @Override
  public void onPause() {
    super.onPause();
    // Save the current list position.
    saveListState();
    retainingInstance = false;
  }

  /**
   * A running lookup is cancelled and the item and service references are dropped before the base
   * class tears down.
   */
  @Override
  public void onDestroy() {
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    trackInfoItem = null;
    audioService = null;
    super.onDestroy();
  }

  /**
   * Loads the content ad again once the base class reports a delayed ad load.
   */
  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadContentAd(
        this,
        (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  /**
   * Binds both services and registers the three broadcast receivers; the null and flag checks keep
   * a repeated onStart without onStop from doing any of these twice.
   */
  @Override
  public void onStart() {
    super.onStart();
    // The player type preference is read afresh on each start.
    playerType =
        PodcastPreferences.getPlayerType(this);
    // serviceBinding keeps a second bind from starting before onServiceConnected runs. onStop
    // unbinds and clears it, whether or not the service was connected yet.
    if (!serviceBound
        && !serviceBinding) {
      serviceBinding = true;
      // Connect to music player service.
      final Intent playIntent =
          new Intent(
              "com.elvania.jostenan.audio.action.START",
              null,
              this,
              AudioService.class);
      playIntent.putExtra(
          "com.elvania.jostenan.extra.PLAYER_TYPE",
          0);
      bindService(
          playIntent,
          playerConnection,
          Context.BIND_AUTO_CREATE);
    }
    // Receivers are created and registered only when their field is null; onStop unregisters and
    // nulls them, so each start registers a fresh set.
    if (audioServiceReceiver == null) {
      final IntentFilter filter =
          new IntentFilter(
              "com.elvania.jostenan.broadcast.STATE_CHANGED");
      filter.addAction(
          "com.elvania.jostenan.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction(
          "com.elvania.jostenan.broadcast.POSITION_CHANGED");
      filter.addAction(
          "com.elvania.jostenan.broadcast.TRACK_CHANGED");
      filter.addAction(
          "com.elvania.jostenan.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        broadcastManager.registerReceiver(
            audioServiceReceiver,
            filter);
      }
    }
    if (setRingtoneReceiver == null) {
      final IntentFilter filter =
          new IntentFilter(
              "com.elvania.jostenan.SetRingtoneService.RINGTONE_SET");
      filter.addAction(
          "com.elvania.jostenan.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        broadcastManager.registerReceiver(
            setRingtoneReceiver,
            filter);
      }
    }
    if (playlistManagerReceiver == null) {
      final IntentFilter filter =
          new IntentFilter(
              "com.elvania.jostenan.Audio591682.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction(
          "com.elvania.jostenan.Audio591682.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction(
          "com.elvania.jostenan.Audio591682.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction(
          "com.elvania.jostenan.Audio591682.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction(
          "com.elvania.jostenan.Audio591682.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        broadcastManager.registerReceiver(
            playlistManagerReceiver,
            filter);
      }
    }
    // cacheBindRequested plays the same role for the cache service as serviceBinding does for the
    // player, and onStop clears both.
    if (!cacheBound
        && !cacheBindRequested) {
      cacheBindRequested = true;
      bindService(
          new Intent(this, AudioCacheService.class),
          cacheConnection,
          Context.BIND_AUTO_CREATE);
    }
    // The controls are refreshed even before the binds complete; without a service they show the
    // disabled no-track state until onServiceConnected redraws them.
    updatePlayerUi();
  }

  /**
   * Undoes onStart: saves an expandable playlist unless the manager is already saving or
   * expanding, cancels the cache sync task, unbinds both services, unregisters the receivers and
   * drops cached views.
   */
  @Override
  public void onStop() {
    super.onStop();
    if (playlistExpandable
        && !Audio591682_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }
    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }
    if (cacheBound || cacheBindRequested) {
      unbindService(cacheConnection);
      cacheBound = false;
      cacheBindRequested = false;
      audioCacheService = null;
    }
    if (serviceBound || serviceBinding) {
      unbindService(playerConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    if (audioServiceReceiver != null) {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (setRingtoneReceiver != null) {
      broadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if (playlistManagerReceiver != null) {
      broadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    // Dropping seekBar ends the progressUpdater chain, and dropping trackTitleView makes
    // setTrackTitle look the view up again next time.
    trackTitleView = null;
    seekBar = null;
    hideRefreshItem();
  }

  /**
   * Receives the toolbar's palette color: any value other than -1 becomes the controls'
   * background, and the text color is passed to applyTheme, where -1 again means the toolbar
   * theme's color.
   */
  @Override
  protected void onToolbarSwatchReady(
      int swatchColor,
      int textColor) {
    if (swatchColor != -1) {
      toolbarColor = swatchColor;
      LinearLayout controls = (LinearLayout)
          findViewById(R.id.music_controls);
      if (controls != null) {
        controls.setBackgroundColor(toolbarColor);
      }
    }
    applyTheme(textColor);
  }

  /**
   * Save current list state.
   */
  private void saveListState() {
    // Saves the first completely visible row, the playlist's player state name and its current
    // index in this activity's preferences; NO_POSITION, for example while no row is fully
    // visible, is stored as 0.
    if (layoutManager == null) {
      return;
    }
    final int firstVisibleItemPosition =
        layoutManager.findFirstCompletelyVisibleItemPosition();
    final int saveItemPosition;
    // Handle case where index may be unavailable.
    if (firstVisibleItemPosition == RecyclerView.NO_POSITION) {
      saveItemPosition = 0;
    } else {
      saveItemPosition = firstVisibleItemPosition;
    }
    SharedPreferences settings =
        getPreferences(MODE_PRIVATE);
    if (settings != null) {
      final SharedPreferences.
          Editor editor =
          settings.edit();
      if (editor != null) {
        editor.putInt("listIndex", saveItemPosition);
        if (playlist != null) {
          editor.putString(
              "playerState",
              playlist.playerState.name());
          editor.putInt(
              "currentTrack",
              playlist.getCurrentIndex());
        }
        editor.commit();
      }
    }
  }

  /**
   * Compare a live stream URI with the saved value.
   * @param uri The URI to check.
   * @return true if the URI is non-null and differs from the saved value.
   */
  private boolean isNewErrorUrl(
      String uri) {
    // True only for a non-null URI that differs from lastErrorUrl; a null lastErrorUrl makes any
    // non-null URI new.
    return uri != null && !uri.equals(lastErrorUrl);
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  /**
   * Marks that the instance is being retained across a configuration change; onPause clears the
   * flag again.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Set flag so we know the instance is being retained.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Stores the dialog and status state under the keys onCreate reads back; the scroll offset is
   * refreshed from the live view only while the info dialog is showing.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (trackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", trackInfoItem);
    }
    outState.putString(
        "LastBad7Html",
        lastErrorUrl);
    outState.putBoolean(
            "ShowingTrackInfo",
            showingTrackInfo);
    if (showingTrackInfo
        && trackInfoView != null) {
      // Update saved scroll position before the
      // state is saved.
      View scrollView =
          trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt(
            "TrackInfoScrollY",
            trackInfoScrollY);
      }
    }
    outState.putString(
            "TrackInfoTitle",
            trackInfoTitle);
    outState.putString(
            "TrackInfoAlbum",
            trackInfoAlbum);
    outState.putString(
            "TrackInfoArtist",
            trackInfoArtist);
    outState.putString(
            "TrackInfoYear",
            trackInfoYear);
    outState.putString(
        "TrackInfoShoutcast",
        trackInfoShoutcast);
    outState.putString(
            "TrackInfoDescription",
            trackInfoDescription);
    outState.putBoolean(
            "StartProgressWhenActionReady",
            progressRunning);
    outState.putBoolean(
            "NeedRefreshAction",
            needRefreshAction);
    outState.putBoolean(
            "PlaylistIsExpandable",
            playlistExpandable);
    outState.putString(
            "StatusText",
        statusText);
  }

  /**
   * Check whether a cached file exists.
   * @param fileName Cache file name.
   * @return true if the cache service is known and the file exists.
   */
  private boolean cacheFileExists(String fileName) {
    // True only when the cache service is known, the name is non-empty and the file at the
    // service's path for it exists.
    return audioCacheService != null
        && fileName != null
        && fileName.length() > 0
        && new File(audioCacheService.getFilePath(fileName)).exists();
  }

  /**
   * Format a time for display.
   * @param time The time to format.
   * @return The display text.
   */
  private static String formatTime(int time) {
    // Formatting of milliseconds into display text is delegated to TimeFormatter.
    return TimeFormatter.format(time);
  }

  /**
   * Update the UI according to the service's current state.
   */
  private void updatePlayerUi() {
    // Redraws all controls from the service. The seek bar is looked up again on each call; when
    // the service is missing or plays another playlist, the controls are reset to a disabled
    // no-track state and the rows redrawn.
    seekBar =
        (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService == null
          || !isPlayingThisPlaylist()) {
        // Disable seek bar and playback buttons.
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopBlink();
        // Update the adapter, which should
        // refresh the player controls.
        RecyclerView.Adapter adapter =
            recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        // Enable seek bar and playback buttons.
        seekBar.setEnabled(true);
        // For a prepared track, the bar's maximum becomes the duration, so progress and seeks use
        // the same units as getCurrentPosition.
        if (audioService.isPrepared()) {
          seekBar.setMax(
              audioService.getDuration());
          // The title is reloaded from the service only when no title view is cached or the status
          // text is missing or still the no_track text, so a title set by a broadcast is not
          // overwritten.
          if (trackTitleView
              == null
              || statusText
                  == null
              || statusText.
                  equals(getString(R.string.no_track))) {
            // Load the current item's title.
            setTrackTitle(audioService.getNowPlayingText());
          }
          int pos =
              audioService.getCurrentPosition();
          String timeText = "0:00";
          if (pos != -1) {
            seekBar.setProgress(pos);
            timeText = formatTime(pos);
          } else {
            seekBar.setProgress(0);
          }
          setCurrentTimeText(timeText);
          // Display the duration of the song.
          int duration = audioService.getDuration();
          // A duration of -1 shows 0:00 instead of a formatted negative time.
          setTotalTimeText(
              duration != -1
                  ? formatTime(duration)
                  : "0:00");
          // Check again after 1 second
          if (audioService.isPlaying()) {
            // The once-a-second progress updates start only while playing; the Playing broadcast
            // calls this method again.
            seekBar.postDelayed(
                progressUpdater,
                1000L);
          }
        } else {
          seekBar.setProgress(0);
        }
        // The listener is replaced on each call; user drags seek the service only while this
        // playlist is the one playing, but the time text follows the drag in every case.
        seekBar.setOnSeekBarChangeListener(new SeekBar.
            OnSeekBarChangeListener() {
          @Override
          public void onStartTrackingTouch(
              SeekBar bar) {
            // Do nothing.
          }
          @Override
          public void onStopTrackingTouch(
              SeekBar bar) {
            // Do nothing.
          }
          @Override
          public void onProgressChanged(
              SeekBar bar,
              int progress,
              boolean fromUser) {
            // fromUser is true if the seek
            // was triggered by the user.
            if (fromUser) {
              if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                  // Tell the service, but only if it's the
                  // currently playing playlist.
                  audioService.
                      seekTo(progress);
                }
                // Update the current time text.
                setCurrentTimeText(
                    formatTime(progress));
              }
            }
          }
        });
        updatePlayPauseButtons(audioService.isPlaying());
      }
    }
  }

  /**
   * Set the value of the total time.
   * @param time The display text value.
   */
  private void setTotalTimeText(String time) {
    // The total time view is cached on first use; a missing view just skips the update.
    if (totalTimeView == null) {
      totalTimeView =
          (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(time);
    }
  }

  /**
   * Set the value of the current playback time.
   * @param time The display text value.
   */
  private void setCurrentTimeText(String time) {
    // The current time view is cached on first use, and the blink timer and stopBlink also rely on
    // this cached reference.
    if (currentTimeView == null) {
      currentTimeView =
          (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(time);
    }
  }

  /**
   * Set the value of the main content track title.
   * @param title The title of the current track.
   */
  private void setTrackTitle(String title) {
    // statusText is saved even when the view is missing, so onSaveInstanceState and updatePlayerUi
    // can still see the last title.
    statusText = title;
    if (trackTitleView == null) {
      trackTitleView =
          (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  /**
   * Reset the seek bar and the current time text.
   */
  private void resetSeekBar() {
    // Used for the Stopped state; it finds the seek bar itself because onStop may have cleared the
    // cached reference.
    if (seekBar == null) {
      seekBar =
          (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTimeText("0:00");
  }

  /**
   * Start the blink timer.
   */
  private void startBlink() {
    if (blinkTimer != null) {
      blinkTimer.start();
    }
  }

  /**
   * Stop the blink timer.
   */
  private void stopBlink() {
    // The timer is only stopped when the time view is known, and the view is then forced visible
    // so a stop cannot leave it hidden mid-blink.
    if (blinkTimer != null) {
      if (currentTimeView != null) {
        blinkTimer.stop();
        currentTimeView.setVisibility(View.VISIBLE);
      }
    }
  }

  /**
   * Update the shuffle and repeat icons.
   */
  private void updateModeIcons() {
    // Both icons follow the preferred modes, which come from saved preferences first.
    updateShuffleIcon(getShuffleMode());
    updateRepeatIcon(getRepeatMode());
  }

  /**
   * Asks the playlist manager to expand and save the playlist. A skeleton playlist, carrying the
   * current list's titles and URLs, is passed through the manager's static slot, the resource
   * array ids travel as extras, and the result comes back as a PLAYLIST_EXPANDED broadcast.
   */
  private void expandPlaylist() {
    Intent intent = new Intent(
        "com.elvania.jostenan.Audio591682.PlaylistManager.action.EXPAND",
        null,
        getApplicationContext(),
        Audio591682_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.name = "Audio591682/playlist_1";
    expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.ownerClass = getClass().getName();
    if (playlist != null) {
      // The feeds' saved episodes stand in for a feed that can't be read.
      expander.savedTitles = playlist.trackTitles;
      expander.savedUrls = playlist.urls;
    }
    // Pass the new playlist to the playlist manager.
    Audio591682_PlaylistManager.setLoadedPlaylist(expander.build());
    intent.putExtra(
        "com.elvania.jostenan.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio591682_track_files);
    intent.putExtra(
        "com.elvania.jostenan.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio591682_track_titles);
    intent.putExtra(
        "com.elvania.jostenan.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio591682_track_descriptions);
    intent.putExtra(
        "com.elvania.jostenan.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio591682_track_types);
    intent.putExtra(
        "com.elvania.jostenan.PlaylistManager.extra.FILENAME",
        "Audio591682_playlist.json");
    intent.putExtra(
        "com.elvania.jostenan.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
        true);
    startService(intent);
    // The spinner on the refresh item starts now and is hidden again by the EXPANDED broadcast or
    // by an ERROR_EXPANDING status.
    showRefreshItem();
  }

  /**
   * Show whatever's in the playlist.
   */
  private void refreshList() {
    // Shows the current playlist: the first call creates the adapter, later calls swap its list;
    // then it restores the scroll position and runs any pending autoplay.
    if (recyclerView == null) {
      return;
    }

    if (recyclerView.getAdapter() == null) {
      // Set adapter.
      recyclerView.setAdapter(new AudioListAdapter(
          this,
          this,
          this,
          playlist,
          R.layout.audio_list_row_audio591682));
    } else {
      // Update the adapter.
      AudioListAdapter adapter =
          (AudioListAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    restoreListPosition();

    // Autoplay only starts when the service is stopped, or is paused on a different playlist. For
    // example, a service paused on this same playlist keeps its pause, while one paused elsewhere
    // switches to the requested track; the request is cleared either way.
    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean samePlaylist = playlist.isSameList(audioService.getPlaylist());
        if (audioService.isStopped()
            || audioService.isPaused() && !samePlaylist) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else {
        if (!playFirstPending) {
          // We're done.
          return;
        }
        boolean samePlaylist = playlist.isSameList(audioService.getPlaylist());
        if (audioService.isStopped()
            || audioService.isPaused() && !samePlaylist) {
          playTrack(0);
        }
      }
      playFirstPending = false;
    }
  }

  /**
   * Get the analytics event name.
   * @return the event name
   */
  private static String getEventName() {
    // Returns "audio_event", the lowercase type label with an event suffix.
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Get app-specific preferences.
   * @return SharedPreferences for settings.
   */
  private SharedPreferences getSettingsPrefs() {
    // Shuffle and repeat preferences live in one named preferences file, separate from the
    // per-activity file used for the list position.
    return getSharedPreferences("com.elvania.jostenan.AudioActivity", MODE_PRIVATE);
  }

  /**
   * Return this activity's preferred shuffle mode, which is either
   * the saved preference, the mode set in the current playlist, the
   * service's mode, or sequential.
   * @return The preferred shuffle mode for the playlist.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    // The saved preference wins. It defaults to SEQUENTIAL when nothing is stored, so the
    // playlist, service and final fallbacks apply only when no preferences object is returned.
    Playlist.ShuffleMode result =
        getSavedShuffleMode();
    if (result == null) {
      if (playlist != null) {
        result = playlist.shuffleMode;
      } else if (audioService != null) {
        result = audioService.getShuffleMode();
      } else {
        result = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return result;
  }

  /**
   * Return this activity's saved shuffle mode.
   * @return The saved shuffle mode.
   */
  private Playlist.ShuffleMode getSavedShuffleMode() {
    final Playlist.ShuffleMode result;
    SharedPreferences savedState = getSettingsPrefs();
    if (savedState != null) {
      String mode = savedState.getString(
          "PLAYLIST_MODE",
          Playlist.ShuffleMode.SEQUENTIAL.name());
      // valueOf throws IllegalArgumentException if the stored text is not the name of a
      // ShuffleMode constant.
      result = Playlist.ShuffleMode.valueOf(mode);
    } else {
      result = null;
    }
    return result;
  }

  /**
   * Update the shuffle mode icon.
   * @param mode Forced shuffle mode.
   */
  private void updateShuffleIcon(
      Playlist.ShuffleMode mode) {
    // SEQUENTIAL sets the shuffle icon with the dimmer indicator color; SHUFFLE only recolors the
    // current icon with the brighter control color.
    ImageButton shuffleButton = (ImageButton)
        findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      switch (mode) {
        case SEQUENTIAL:
          // Use shuffle icon and inactive color.
          shuffleButton.setImageDrawable(
              getResources().
                  getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleButton.setColorFilter(
              indicatorColor,
              PorterDuff.Mode.SRC_IN);
          break;
        case SHUFFLE:
          // Use active color.
          shuffleButton.setColorFilter(
              controlColor,
              PorterDuff.Mode.SRC_IN);
          break;
        default:
          // Use shuffle icon and inactive color.
          shuffleButton.setImageDrawable(
              getResources().
                  getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleButton.setColorFilter(
              indicatorColor,
              PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Set the current shuffle mode for the playlist.
   * @param mode The mode to set.
   * @param message The message to show in a toast. If the message
   *   is null or zero length, no toast will be shown.
   */
  private void setShuffleMode(
      Playlist.ShuffleMode mode,
      String message) {
    // Sets the mode on this activity's list and on the service's, shuffles where needed, updates
    // the icon, saves the preference and shows the optional toast.
    if (playlist != null) {
      playlist.shuffleMode = mode;
      // Shuffle the items when changing to shuffled mode.
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
        // The rows show the new order.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
    Playlist servicePlaylist;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    } else {
      servicePlaylist = null;
    }
    // The service's list is shuffled only when its order differs from this list's; when both are
    // the same object, which happens after onServiceConnected adopts the service copy, it has
    // already been shuffled once above.
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE
          && (playlist != null
          ? !servicePlaylist.isSameOrder(playlist) : true)) {
        servicePlaylist.shuffle();
      }
    }
    // Update the shuffle icon.
    updateShuffleIcon(mode);
    // Update the saved preference.
    SharedPreferences savedState = getSettingsPrefs();
    // Saving the mode makes it the preferred mode that getShuffleMode returns from now on.
    if (savedState != null) {
      final SharedPreferences.Editor editor =
          savedState.edit();
      if (editor != null) {
        editor.putString(
            "PLAYLIST_MODE",
            mode.name());
        editor.commit();
      }
    }
    // Display the requested message in a toast if provided.
    if (message != null
        && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * Return this activity's preferred repeat mode, which is either
   * the saved preference, the mode set in the current playlist, the
   * service's mode, or off.
   * @return The preferred repeat mode for the playlist.
   */
  private Playlist.RepeatMode getRepeatMode() {
    // Same lookup order as getShuffleMode: the saved preference defaults to OFF, so the fallbacks
    // apply only when no preferences object is returned.
    Playlist.RepeatMode result =
        getSavedRepeatMode();
    if (result == null) {
      if (playlist != null) {
        result = playlist.repeatMode;
      } else if (audioService != null) {
        result = audioService.getRepeatMode();
      } else {
        result = Playlist.RepeatMode.OFF;
      }
    }
    return result;
  }

  /**
   * Return this activity's saved repeat mode.
   * @return The saved repeat mode.
   */
  private Playlist.RepeatMode getSavedRepeatMode() {
    Playlist.RepeatMode result = null;
    SharedPreferences savedState = getSettingsPrefs();
    if (savedState != null) {
      String mode = savedState.getString(
          "REPEAT_MODE",
          Playlist.RepeatMode.OFF.name());
      // valueOf throws IllegalArgumentException if the stored text is not the name of a RepeatMode
      // constant.
      result = Playlist.RepeatMode.valueOf(mode);
    }
    return result;
  }

  /**
   * Update the repeat mode icon.
   * @param mode Forced repeat mode.
   */
  private void updateRepeatIcon(
      Playlist.RepeatMode mode) {
    // OFF and unknown modes show the plain repeat icon in the indicator color; ALL_TRACKS shows
    // the plain icon and ONE_TRACK the single-track icon, both in the control color.
    ImageView repeatButton = (ImageView)
        findViewById(
            R.id.indicator_repeat);
    if (repeatButton != null) {
      switch (mode) {
        case OFF:
          // Use repeat icon and inactive color.
          repeatButton.setImageDrawable(
              getResources().getDrawable(
                  R.drawable.ic_repeat_black_24dp));
          repeatButton.setColorFilter(
              indicatorColor,
              PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          // Use repeat icon and active color.
          repeatButton.setImageDrawable(
              getResources().getDrawable(
                  R.drawable.ic_repeat_black_24dp));
          repeatButton.setColorFilter(
              ThemeUtils.getColor(this, R.attr.colorPrimary));
          repeatButton.setColorFilter(
              controlColor,
              PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          // Use repeat single track icon and active color.
          repeatButton.setImageDrawable(
              getResources().getDrawable(
                  R.drawable.ic_repeat_one_black_24dp));
          repeatButton.setColorFilter(
              controlColor,
              PorterDuff.Mode.SRC_IN);
          break;
        default:
          // Use repeat icon and inactive color.
          repeatButton.setImageDrawable(
              getResources().getDrawable(
                  R.drawable.ic_repeat_black_24dp));
          repeatButton.setColorFilter(
              indicatorColor,
              PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Set current repeat mode for the playlist.
   * @param mode The mode to set.
   * @param message The message to show in a toast. If the message
   *   is null or zero length, no toast will be shown.
   */
  private void setRepeatMode(
      Playlist.RepeatMode mode,
      String message) {
    // The mode goes to the service, this activity's list, the icon and the saved preference, so
    // the menu check marks and the indicator agree after the change.
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    // Update the repeat icon.
    updateRepeatIcon(mode);
    // Update the saved preference.
    SharedPreferences savedState = getSettingsPrefs();
    if (savedState != null) {
      final SharedPreferences.Editor editor =
          savedState.edit();
      if (editor != null) {
        editor.putString(
            "REPEAT_MODE",
            mode.name());
        editor.commit();
      }
    }
    // Display some info in a toast.
    if (message != null
        && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * Restore the list position. Call this after restoring the playlist.
   */
  private void restoreListPosition() {
    // Scrolls to the row saved by saveListState, or the top when nothing was saved; it has to run
    // after the adapter holds the playlist.
    SharedPreferences settings =
        getPreferences(MODE_PRIVATE);
    if (settings != null) {
      final int index =
          settings.getInt(
              "listIndex",
              0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(index);
      }
    }
  }

  /**
   * Does the app have the WRITE_SETTINGS permission on the current
   * platform version? Before API level 23, this always returns true;
   * otherwise, it returns {@link Settings.System#canWrite(Context)}.
   *
   * @return boolean indicating whether the app may write settings.
   */
  private boolean canWriteSettings() {
    return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        ? Settings.System.canWrite(this)
        : true;
  }

  /**
   * Check whether external storage is mounted.
   * @return true if external storage is mounted.
   */
  private static boolean isExternalStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * Show modal dialog that leads to the WRITE_SETTINGS screen.
   * @param type The ringtone, notification, or alarm code.
   * @param currentTrack The current track index.
   */
  private void requestWriteSettingsPermission(
      final int type,
      int currentTrack) {
    // Stores the pending request, then offers to open the system WRITE_SETTINGS screen for this
    // package; its result returns to onActivityResult with code 50.
    pendingPermissionCode = type;
    pendingPermissionTrack = currentTrack;
    showConfirmDialog(
        getString(
            R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(
              DialogInterface dialog,
              int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                // User clicked OK, so open the settings screen.
                Intent intent = new Intent(Settings.
                    ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(
                    Uri.parse(
                        "package:com.elvania.jostenan"));
                startActivityForResult(
                    intent,
                    50);
                break;
              // Cancel, and any button other than OK, drops the pending request, so a later result
              // with code 50 has nothing to continue.
              case DialogInterface.BUTTON_NEGATIVE:
                // Fall through to "Cancel" code.
              default:
                // Do nothing in the case of "Cancel".
                pendingPermissionCode = -1;
                pendingPermissionTrack = -1;
                break;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(
              DialogInterface dialog) {
            // Do nothing in the case of "Cancel".
            pendingPermissionCode = -1;
            pendingPermissionTrack = -1;
          }
        });
  }

  /**
   * Set the ringtone, notification or alarm sound from a track.
   * @param track The track index.
   * @param type The RingtoneManager sound type.
   */
  private void setRingtoneFromItem(int track, int type) {
    // Checks run in order: mounted external storage, a playlist, a valid item, not a live stream,
    // and telephony for ringtones; each failure shows its own toast and returns. Only a passing
    // item is sent to SetRingtoneService with its folder and sound type.
    if (isExternalStorageMounted()) {
      if (playlist != null) {
        AudioItem item;
        if (playlist.isValidIndex(track)) {
          item = playlist.getItem(track);
        } else {
          item = null;
        }
        if (item != null) {
          if (item.source.isLiveStream()) {
            Toast.makeText(
                this,
                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                Toast.LENGTH_LONG).show();
            return;
          }
          if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(
                this,
                R.string.unable_to_set_ringtone_on_wifi,
                Toast.LENGTH_LONG).show();
            return;
          }
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.elvania.jostenan.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.elvania.jostenan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          intent.putExtra("com.elvania.jostenan.SetRingtoneService.RINGTONE_TYPE", type);
          startService(intent);
          return;
        }
        Toast.makeText(
            this,
            R.string.error_could_not_get_selected_item,
            Toast.LENGTH_LONG).show();
        return;
      }
      Toast.makeText(
          this,
          R.string.error_no_playlist,
          Toast.LENGTH_LONG).show();
      return;
    }
    Toast.makeText(
        this,
        getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
        Toast.LENGTH_LONG).show();
  }

  /**
   * Get the display name of a sound type.
   * @param type The RingtoneManager sound type.
   * @return The display name.
   */
  private String getSoundTypeName(int type) {
    // Maps RingtoneManager types to display names; any type other than ringtone, notification or
    // alarm throws IllegalArgumentException.
    int resId;
    if (type != RingtoneManager.TYPE_ALARM) {
      switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
          resId = R.string.ringtone;
          break;
        case RingtoneManager.TYPE_NOTIFICATION:
          resId = R.string.notification_sound;
          break;
        default:
          throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
      }
    } else {
      resId = R.string.alarm_sound;
    }
    return getString(resId);
  }

  /**
   * Play a track of this playlist.
   * @param index The track index.
   */
  private void playTrack(int index) {
    // The current index is set on the playlist even when nothing can play yet. Playback starts
    // only when the adapter has an item at that index and the service is known; an unbound service
    // is bound again with the same intent and the UI redraw is left to onServiceConnected.
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }
    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
    if ((adapter != null ? adapter.getItem(index) : null) != null
        && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.retryCount = 0;
      audioService.setAutoPlay(false);
      Intent intent = new Intent(
          audioService.getPlayAction(),
          null,
          this,
          audioService.getClass());
      intent.putExtra("com.elvania.jostenan.extra.TRACK_INDEX", index);
      startService(intent);
      // The cached title view is dropped so the next setTrackTitle finds the view again.
      trackTitleView = null;
      if (!serviceBound) {
        serviceBinding = true;
        bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      updatePlayerUi();
    }
  }

  /**
   * Show a message in the shared toast.
   * @param message The message.
   */
  private void showToast(String message) {
    // One toast is created and reused, so a quick series of mode changes replaces the text instead
    // of queueing several toasts.
    if (message != null && message.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * Apply the control colors.
   * @param color The control color, or -1 to use the toolbar theme.
   */
  private void applyTheme(int color) {
    // With -1, the control color becomes the primary text color of the toolbar theme when that
    // theme attribute is set; otherwise the previous color is kept. The indicator color starts as
    // the control color and is replaced by the theme's secondary text color when the theme exists.
    if (color == -1) {
      int theme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
      if (theme != 0) {
        color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, theme));
        controlColor = color;
      }
    } else {
      controlColor = color;
    }
    indicatorColor = controlColor;
    int theme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
    if (theme != 0) {
      indicatorColor = ThemeUtils.getSecondaryTextColor(
          ThemeUtils.getThemedContext(this, theme),
          controlColor);
    }
    // Play, pause, previous, next and both time texts use the control color, and the shuffle and
    // repeat indicators use the indicator color.
    ImageView play = (ImageView) findViewById(R.id.play);
    if (play != null) {
      play.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pause = (ImageView) findViewById(R.id.pause);
    if (pause != null) {
      pause.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
    }
    TextView title = (TextView) findViewById(R.id.track_title);
    if (title != null) {
      title.setTextColor(controlColor);
    }
    TextView currentTime = (TextView) findViewById(R.id.time_current);
    if (currentTime != null) {
      currentTime.setTextColor(controlColor);
    }
    ImageView prev = (ImageView) findViewById(R.id.prev);
    if (prev != null) {
      prev.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView next = (ImageView) findViewById(R.id.next);
    if (next != null) {
      next.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffle != null) {
      shuffle.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeat != null) {
      repeat.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
    }
    TextView totalTime = (TextView) findViewById(R.id.time_total);
    if (totalTime != null) {
      totalTime.setTextColor(controlColor);
    }
  }

  /**
   * Give the service the new playlist, keeping the service's current track.
   * @param newPlaylist The new playlist.
   */
  private void syncServicePlaylist(Playlist newPlaylist) {
    // Gives the service the new playlist while keeping its place. When the service holds a
    // different object for the same list, the current index is carried over: kept if the item
    // there matches the service's current item, otherwise found by item and then by URI. A service
    // holding an unrelated list is left unchanged.
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.prepare();
        if (!servicePlaylist.isIdentical(playlist)) {
          if (!servicePlaylist.isSameList(newPlaylist)) {
            return;
          }
          // For example, if the service's index 3 no longer holds its current item and the new
          // list has that item at 5, the new list's current index becomes 5.
          int indexToMatch = servicePlaylist.getCurrentIndex();
          if (indexToMatch == -1
              || !AudioItem.same(
                  servicePlaylist.getItem(indexToMatch),
                  audioService.getCurrentItem())) {
            AudioItem currentStream = audioService.getCurrentItem();
            if (currentStream != null) {
              // Match the current item, then its URI.
              indexToMatch = newPlaylist.indexOf(currentStream);
              if (indexToMatch == -1) {
                indexToMatch = newPlaylist.indexOfUri(currentStream.uri);
              }
            } else {
              indexToMatch = -1;
            }
          }
          if (newPlaylist.isValidIndex(indexToMatch)) {
            newPlaylist.setCurrentIndex(indexToMatch);
          }
        }
        // The player state is copied whenever the service had a playlist, so the rows show the
        // right playing or paused state.
        newPlaylist.playerState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.retryCount = 0;
    }
  }

  /**
   * Show the refresh progress if the menu item exists,
   * otherwise remember to show it later.
   */
  private void showRefreshItem() {
    // Without a menu item yet, the request is remembered in progressRunning; onCreateOptionsMenu
    // calls this again once the item exists, and the spinner then replaces it.
    if (refreshMenuItem != null) {
      refreshMenuItem.setActionView(new ProgressBar(this));
      progressRunning = false;
    } else {
      progressRunning = true;
    }
  }

  /**
   * Hide the refresh progress if the menu item exists.
   */
  private void hideRefreshItem() {
    // Clears the spinner and any deferred request, so a later menu build does not show it.
    if (refreshMenuItem != null) {
      refreshMenuItem.setActionView(null);
    }
    progressRunning = false;
  }

  /**
   * Show confirmation dialog.
   * @param message Message to display.
   * @param okListener Listener to receive events for
   *   positive button and negative buttons.
   * @param cancelListener Listener to receive cancel event.
   */
  private void showConfirmDialog(
      String message,
      DialogInterface.OnClickListener okListener,
      DialogInterface.OnCancelListener cancelListener) {
    // The same listener handles OK and Cancel, telling them apart by the which argument, while the
    // separate cancel listener covers dismissal by back or outside touch.
    new AlertDialog.Builder(this).
        setMessage(message).
        setPositiveButton(android.R.string.ok, okListener).
        setNegativeButton(android.R.string.cancel, okListener).
        setOnCancelListener(cancelListener).
        create().
        show();
  }

  /**
   * Is this activity's playlist the player service's playlist?
   * @return boolean indicating whether this is the player
   * service's current playlist.
   */
  private boolean isPlayingThisPlaylist() {
    // Lists are compared with isSameList, so a separate copy of the same list still counts as this
    // activity's playlist.
    return audioService != null
        && playlist != null
        && playlist.isSameList(audioService.getPlaylist());
  }

  /** Broadcast receiver for the audio player service. */
  public class AudioServiceReceiver
      extends BroadcastReceiver {
    /**
     * Applies player broadcasts to the controls; broadcasts for another playlist are ignored
     * entirely, so this activity never shows that list's state.
     */
    @Override
    public void onReceive(
        final Context context,
        final Intent intent) {
      String action = intent.getAction();
      if (!isPlayingThisPlaylist()) {
        return;
      }
      if ("com.elvania.jostenan.broadcast.STATE_CHANGED".
          equals(action)) {
        String state =
            intent.getStringExtra(
                "com.elvania.jostenan.extra.STATE");
        intent.getIntExtra("com.elvania.jostenan.extra.PLAYER_TYPE", 0);
        AudioService.State newState =
            AudioService.State.valueOf(state);
        // Preparing shows the new title and the pause button with zeroed time; Stopped resets the
        // bar and clears a real title; Playing and Paused redraw from the service, and only Paused
        // starts the blink.
        switch (newState) {
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            stopBlink();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;
          case Stopped:
            resetSeekBar();
            updatePlayPauseButtons(false);
            stopBlink();
            if (statusText
                != null
                && !statusText.
                    equals(getString(R.string.no_track))) {
              // Clear the current track title.
              setTrackTitle("");
            }
            break;
          case Playing:
            updatePlayerUi();
            updatePlayPauseButtons(true);
            stopBlink();
            break;
          case Paused:
            updatePlayerUi();
            updatePlayPauseButtons(false);
            startBlink();
            break;
          default:
            break;
        }
        // After any state change the rows are redrawn, so the row marked as playing follows the
        // service.
        RecyclerView.Adapter adapter =
            recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.elvania.jostenan.broadcast.POSITION_CHANGED".
          equals(action)) {
        // Position broadcasts move the bar and time text directly, with 0 when the extra is
        // missing.
        if (seekBar != null) {
          int pos =
              intent.getIntExtra(
                  "com.elvania.jostenan.extra.SEEK_POSITION",
                  0);
          // Update the progress bar.
          seekBar.setProgress(pos);
          // Update the current time text.
          setCurrentTimeText(formatTime(pos));
        }
      } else if ("com.elvania.jostenan.broadcast.NOW_PLAYING_TEXT_CHANGED".
          equals(action)) {
        String nowPlayingText =
            intent.getStringExtra(
                "com.elvania.jostenan.extra.NOW_PLAYING_TEXT");
        // An empty now-playing text shows the no_track text; a non-empty one is replaced by an
        // empty title while the service is stopped and a real title is showing.
        if (nowPlayingText == null
            || nowPlayingText.length() == 0) {
          nowPlayingText =
              getString(R.string.no_track);
        } else {
          if (audioService != null
              && audioService.getState() == AudioService.State.Stopped
              && statusText
                  != null
              && !statusText.
                  equals(getString(R.string.no_track))) {
            // Clear the current track title.
            nowPlayingText = "";
          }
        }
        setTrackTitle(nowPlayingText);
      } else if ("com.elvania.jostenan.broadcast.TRACK_CHANGED".
          equals(action)) {
        // Nothing to do.
      } else if ("com.elvania.jostenan.broadcast.ERROR".
          equals(action)) {
        // A service error message replaces the track title; a missing message leaves the title
        // unchanged.
        String error =
            intent.getStringExtra(
                "com.elvania.jostenan.extra.ERROR_MESSAGE");
        if (error != null) {
          setTrackTitle(error);
        }
      }
    }
  }

  /**
   * Broadcast receiver for SetRingtoneService.
   */
  public class SetRingtoneReceiver
      extends BroadcastReceiver {
    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions; both are received and leave
     * the UI unchanged.
     */
    @Override
    public void onReceive(
        Context context,
        Intent intent) {
      String action = intent.getAction();
      if ("com.elvania.jostenan.SetRingtoneService.RINGTONE_SET".
          equals(action)) {
        // Nothing to show.
      } else if ("com.elvania.jostenan.SetRingtoneService.ERROR".
          equals(action)) {
        // Nothing to show.
      }
    }
  }

  /**
   * Broadcast receiver for PlaylistManager.
   */
  public class PlaylistManagerReceiver
      extends BroadcastReceiver {
    /**
     * Handles the playlist manager's results. LOADED and EXPANDED replace the playlist with the
     * manager's list, restore the preferred modes, sync the service and redraw; NOT_LOADED falls
     * back to expanding; an ERROR_EXPANDING status stops the spinner.
     */
    @Override
    public void onReceive(
        Context context,
        Intent intent) {
      String action = intent.getAction();
      if ("com.elvania.jostenan.Audio591682.PlaylistManager.broadcast.PLAYLIST_LOADED".
          equals(action)) {
        // The service gets the new playlist if it has none
        // or has the same list.
        boolean updateService = audioService != null
            && (audioService.getPlaylist() == null
                || audioService.getPlaylist().isSameList(playlist));
        // The preferred modes are read before the field changes because getShuffleMode and
        // getRepeatMode can fall back to the playlist's own modes.
        Playlist.RepeatMode savedRepeatMode = getRepeatMode();
        Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
        Playlist loadedPlaylist =
            Audio591682_PlaylistManager.getLoadedPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = savedRepeatMode;
          playlist.shuffleMode = savedShuffleMode;
          syncServicePlaylist(playlist);
          refreshList();
          updateModeIcons();
          // A loaded list is saved back through the manager right away; the expanded list is not
          // saved here because expandPlaylist already asks the manager to save after expanding.
          savePlaylist();
          if (updateService) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
          }
          updatePlayerUi();
          // The blink resumes when the service is paused on the newly loaded list, the same cue
          // onServiceConnected gives.
          if (audioService != null
              && isPlayingThisPlaylist()
              && audioService.getState() == AudioService.State.Paused) {
            startBlink();
          }
        }
      } else if ("com.elvania.jostenan.Audio591682.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".
          equals(action)) {
        // Expand and save the playlist.
        expandPlaylist();
      } else if ("com.elvania.jostenan.Audio591682.PlaylistManager.broadcast.PLAYLIST_EXPANDED".
          equals(action)) {
        boolean updateService = audioService != null
            && (audioService.getPlaylist() == null
                || audioService.getPlaylist().isSameList(playlist));
        Playlist.RepeatMode savedRepeatMode = getRepeatMode();
        Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
        Playlist loadedPlaylist =
            Audio591682_PlaylistManager.getLoadedPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = savedRepeatMode;
          playlist.shuffleMode = savedShuffleMode;
          syncServicePlaylist(playlist);
          refreshList();
          updateModeIcons();
          if (updateService) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
          }
        }
        hideRefreshItem();
      } else if ("com.elvania.jostenan.Audio591682.PlaylistManager.broadcast.PLAYLIST_SAVED".
          equals(action)) {
        // Nothing to do.
      } else if ("com.elvania.jostenan.Audio591682.PlaylistManager.broadcast.ERROR".
          equals(action)) {
        String status =
            intent.getStringExtra(
                "com.elvania.jostenan.PlaylistManager.extra.STATUS");
        if (status != null) {
          // valueOf throws IllegalArgumentException for a status text that is not a PlaylistStatus
          // name; only ERROR_EXPANDING causes a change here.
          PlaylistStatus newStatus =
              PlaylistStatus.valueOf(status);
          switch (newStatus) {
            case ERROR_EXPANDING:
              // Hide progress indicator.
              hideRefreshItem();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver
      extends BroadcastReceiver {
    @Override
    public void onReceive(
        final Context context,
        final Intent intent) {
    }
  }

  /**
   * Hand the playlist to the playlist manager and save it to a file.
   */
  private void savePlaylist() {
    // The playlist reaches the manager through its static setLoadedPlaylist slot, not through the
    // intent; the SAVE intent carries only the file name.
    Intent intent = new Intent(
        "com.elvania.jostenan.Audio591682.PlaylistManager.action.SAVE",
        null,
        this,
        Audio591682_PlaylistManager.class);
    intent.putExtra(
        "com.elvania.jostenan.PlaylistManager.extra.FILENAME",
        "Audio591682_playlist.json");
    Audio591682_PlaylistManager.setLoadedPlaylist(playlist);
    startService(intent);
  }

  /**
   * Show either the play or the pause button.
   * @param playing true to show the pause button while this playlist plays.
   */
  private void updatePlayPauseButtons(
      boolean playing) {
    // The pause button appears only when playback is active and this playlist is the service's;
    // every other case shows the play button.
    final boolean showPauseButton =
        playing && isPlayingThisPlaylist();
    if (playButton == null) {
      // Get the play button.
      playButton = (ImageButton)
          findViewById(R.id.play);
    }
    if (playButton != null) {
      if (showPauseButton) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      // Get the pause button.
      pauseButton = (ImageButton)
          findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (showPauseButton) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /** Cache sync task. */
  final class CacheSyncTask
      extends AsyncTask<Integer, Integer, Boolean> {
    /** Our activity. */
    Audio591682 activity;

    /**
     * Runs on a background thread and reconciles each playlist item's cache record with the files
     * on disk and, when the player service is known, with the playback state. It returns true when
     * any record changed, which makes onPostExecute redraw the rows; cancellation is checked
     * between items.
     */
    @Override
    protected final Boolean doInBackground(
        Integer... params) {
      Playlist currentPlaylist = activity.playlist;
      boolean result = false;
      if (currentPlaylist != null
          && activity.audioCacheService != null) {
        boolean networkAvailable =
            NetworkStatus.isNetworkAvailable();
        boolean enqueueEnabled =
            NetworkStatus.isDownloadAllowed();
        if (activity.audioService != null) {
          boolean activePlaylist =
              activity.playlist.
                  isSameList(activity.
                      audioService.getPlaylist());
          // For another playlist, currentItem is AudioItem.empty(), so isSameTrack matches no row
          // and no row is treated as current.
          AudioItem currentItem = activePlaylist
              ? activity.audioService.getCurrentItem()
              : AudioItem.empty();
          final int playlistSize =
              activity.playlist.size();
          for (int i = 0; i < playlistSize && !isCancelled(); i++) {
            final AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              final String itemTrack = item.uri;
              boolean isCurrent = item.isSameTrack(currentItem);
              if (activity.audioCacheService.isInCache(itemTrack)) {
                CacheItem cacheRecord =
                    activity.audioCacheService.getCacheItem(itemTrack);
                // A record marked available is set incomplete unless the network is available and
                // its file exists; a record merely marked DOWNLOADED is set complete when both
                // hold and reset to NONE otherwise.
                if (cacheRecord.available) {
                  // An available record stays available only when isNetworkAvailable() is true and the
                  // file exists. Otherwise it is marked unavailable.
                  if (!(networkAvailable
                      && activity.cacheFileExists(cacheRecord.fileName))) {
                    activity.audioCacheService.
                        setComplete(itemTrack, false);
                    result = true;
                  }
                } else if (cacheRecord.status
                    == CacheItem.CacheStatus.DOWNLOADED) {
                  // Item was downloaded, but may have been deleted.
                  if (networkAvailable
                      && activity.cacheFileExists(cacheRecord.fileName)) {
                    activity.audioCacheService.
                        setComplete(itemTrack, true);
                  } else {
                    activity.audioCacheService.
                        setStatus(itemTrack, CacheItem.CacheStatus.NONE);
                  }
                  result = true;
                }
                CacheItem.CacheStatus status = cacheRecord.status;
                // With downloads allowed, a record still QUEUED is passed to downloadFile again,
                // for non-live cacheable items only.
                if (enqueueEnabled
                    && status == CacheItem.CacheStatus.QUEUED) {
                  if (item.isCacheable()
                      && !item.source.isLiveStream()) {
                    activity.audioCacheService.
                        downloadFile(item.uri);
                  }
                } else if ((status == CacheItem.CacheStatus.PLAYING
                    || status == CacheItem.CacheStatus.STREAMING)
                    && (!activePlaylist || !isCurrent)) {
                  // Item has been stopped.
                  activity.audioCacheService.setStatus(
                      itemTrack,
                      CacheItem.CacheStatus.STOPPED);
                  result = true;
                }
              }
              // The current row's record follows the service: STREAMING or PLAYING while playing,
              // PAUSED while paused; in any other state the record is left as it is.
              if (activePlaylist && isCurrent) {
                CacheItem.CacheStatus newStatus;
                if (activity.audioService.isPlaying()) {
                  newStatus = activity.audioService.isStreaming()
                      ? CacheItem.CacheStatus.STREAMING
                      : CacheItem.CacheStatus.PLAYING;
                } else {
                  if (!activity.audioService.isPaused()) {
                    continue;
                  }
                  newStatus = CacheItem.CacheStatus.PAUSED;
                }
                activity.audioCacheService.setStatus(itemTrack, newStatus);
                result = true;
              }
            }
          }
        } else {
          // Without the player service only file availability is reconciled: available records
          // keep their state while the network is up and the file exists, and DOWNLOADED records
          // are set complete or reset to NONE; other records are skipped.
          final int playlistSize =
              activity.playlist.size();
          for (int i = 0; i < playlistSize && !isCancelled(); i++) {
            final AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              final String itemTrack = item.uri;
              if (activity.audioCacheService.isInCache(itemTrack)) {
                CacheItem cacheRecord =
                    activity.audioCacheService.getCacheItem(itemTrack);
                if (cacheRecord.available) {
                  if (networkAvailable
                      && activity.cacheFileExists(cacheRecord.fileName)) {
                    continue;
                  }
                  activity.audioCacheService.setComplete(itemTrack, false);
                } else {
                  if (cacheRecord.status != CacheItem.CacheStatus.DOWNLOADED) {
                    continue;
                  }
                  if (networkAvailable
                      && activity.cacheFileExists(cacheRecord.fileName)) {
                    activity.audioCacheService.setComplete(itemTrack, true);
                  } else {
                    activity.audioCacheService.setStatus(
                        itemTrack,
                        CacheItem.CacheStatus.NONE);
                  }
                }
                result = true;
              }
            }
          }
        }
      }
      return result;
    }

    /**
     * The rows are redrawn only when the task was not cancelled, some record changed and the list
     * view still exists.
     */
    @Override
    protected final void onPostExecute(
        Boolean result) {
      if (!isCancelled()
          && result
          && activity.recyclerView != null) {
        RecyclerView.Adapter adapter =
            activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }

    @Override
    protected final void onCancelled() {
    }
  }
}
