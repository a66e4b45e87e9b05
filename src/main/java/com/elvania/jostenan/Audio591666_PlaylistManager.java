/*
 * Runs playlist load, expand, save and cancel requests for the app, handling the queued intents
 * one at a time on an IntentService worker thread and reporting each outcome through local
 * broadcasts. Each step records a PlaylistStatus both in a field and in private SharedPreferences,
 * so the static isLoading, isBusy and isExpanding helpers can report progress without a service
 * reference. A successful load or expand stores the playlist in the static currentPlaylist, which
 * EXPAND and SAVE then read, so a LOAD or a setCurrentPlaylist call must come first. CANCEL is
 * acted on in onStartCommand, which flags the running PlaylistFile or expander and stops the
 * service; onHandleIntent checks those flags after its long-running work.
 */
package com.elvania.jostenan;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio591666_PlaylistManager extends IntentService {
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile Playlist.PlaylistFile playlistFile;
    /**
     * Set in onCreate and used for every broadcast, so results are delivered only within the app's
     * process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Static so the loaded or expanded playlist outlives each service instance, since an
     * IntentService stops once its queue is empty.
     */
    private static Playlist currentPlaylist;

    public Audio591666_PlaylistManager() {
        super("Audio591666_PlaylistManager");
    }

    /**
     * Reads the status last persisted by setStatus, so callers can query it without a service
     * instance; it is UNKNOWN when nothing was stored.
     */
    static PlaylistStatus getSavedStatus(ContextWrapper context) {
        PlaylistStatus retval = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.elvania.jostenan.Audio591666.PlaylistManager", MODE_PRIVATE);
        if ((prefs != null) && prefs.contains("STATUS")) {
            String statusString = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            retval = PlaylistStatus.valueOf(statusString);
        }
        return retval;
    }
    
    public static String getActionPrefix() {
        return "com.elvania.jostenan.Audio591666.PlaylistManager.";
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * The PlaylistFile is kept in a field so onDestroy can see it. The result is SAVED plus a
     * saved broadcast, or ERROR_SAVING plus an error broadcast when the playlist is null, the
     * filename is null or empty, or the write throws IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                sendSavedBroadcast(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(filename, null);

    }
    
    /**
     * Updates the field and its persisted copy together; sendErrorBroadcast reads the field, so
     * each error path calls this first.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus("STATUS", newStatus);

    }

    private void sendSavedBroadcast(String filename) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elvania.jostenan.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so a getSavedStatus call made right after this sees the new
     * value.
     */
    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences("com.elvania.jostenan.Audio591666.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra tells receivers which failure occurred, for example CANCELLED_LOADING
     * versus ERROR_LOADING.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elvania.jostenan.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.elvania.jostenan.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.elvania.jostenan.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getSavedStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as busy in isBusy, so that status makes both return
     * true.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus savedStatus = getSavedStatus(context);
        return (savedStatus == PlaylistStatus.LOADING) || (savedStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isBusy(ContextWrapper context) {
        PlaylistStatus savedStatus = getSavedStatus(context);
        return (savedStatus == PlaylistStatus.SAVING) || (savedStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age loads;
     * without this extra the handler uses one day.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio591666_PlaylistManager.class);
        intent.putExtra("com.elvania.jostenan.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.elvania.jostenan.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Unless a save is running, a PlaylistFile still reading or writing is marked CANCELLED so
        // the worker's checks see it.
        if ((status != PlaylistStatus.SAVING) && (playlistFile != null) && (playlistFile.isReading() || playlistFile.isWriting())) {
            playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
        }
        if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.elvania.jostenan.PlaylistManager.extra.FILENAME");
                // Without the extra, files older than a day count as stale.
                long maxAge = intent.getLongExtra("com.elvania.jostenan.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAge);
                // Cancellation is checked before the null result, so a cancelled read reports
                // CANCELLED_LOADING instead of PLAYLIST_NOT_LOADED.
                if (cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
                    (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendErrorBroadcast(filename, null);
                    return;
                }
                // A null playlist here means stale, missing or unreadable, and the STATUS extra
                // set by loadPlaylist says which.
                if (playlist == null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.elvania.jostenan.PlaylistManager.extra.STATUS", status.name());
                    broadcastIntent.putExtra("com.elvania.jostenan.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } else {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Storing the playlist here lets a later EXPAND or SAVE work on it.
                        setCurrentPlaylist(playlist);
                        broadcastIntent.putExtra("com.elvania.jostenan.PlaylistManager.extra.FILENAME", filename);
                        broadcastIntent.putExtra("com.elvania.jostenan.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                // EXPAND builds a new playlist from the current one plus four string-array
                // resources whose ids arrive as extras.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                Playlist basePlaylist = getCurrentPlaylist();
                String playlistId = null;
                // Without a current playlist there is nothing to expand, and the outer else
                // reports ERROR_EXPANDING with a null id.
                if (basePlaylist != null) {
                    playlistId = basePlaylist.id;
                    int filenamesId = intent.getIntExtra("com.elvania.jostenan.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesId = intent.getIntExtra("com.elvania.jostenan.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsId = intent.getIntExtra("com.elvania.jostenan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesId = intent.getIntExtra("com.elvania.jostenan.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.elvania.jostenan.PlaylistManager.extra.FILENAME");
                    boolean saveAfterExpanding = false;
                    // Saving requires the SAVE_AFTER_EXPANDING extra and a filename other than the
                    // empty string.
                    if (!"".equals(filename) && intent.getBooleanExtra("com.elvania.jostenan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                        saveAfterExpanding = true;
                    }
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, basePlaylist.id);
                        return;
                    } else {
                        if (basePlaylist != null) {
                            final Resources resources = getResources();
                            if (resources != null) {
                                // Kept in a field so onStartCommand and onDestroy can cancel it
                                // while expand runs.
                                playlistExpander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.cacheDir);
                                if (playlistExpander != null) {
                                    String[] filenames = resources.getStringArray(filenamesId); 
                                    String[] titles = resources.getStringArray(titlesId);
                                    String[] descriptions = resources.getStringArray(descriptionsId);
                                    String[] trackTypes = resources.getStringArray(trackTypesId);
                                    playlistExpander.podcastMetadata = basePlaylist.podcastMetadata;
                                    playlist = playlistExpander.expand(filenames, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // A cancelled expander takes precedence over its result, so
                    // CANCELLED_EXPANDING is reported even if a playlist was built.
                    if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    } else {
                        if (playlist == null) {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            sendErrorBroadcast(null, playlistId);
                        } else {
                            // The expanded playlist replaces the current one, so a later SAVE
                            // writes the expanded version.
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(playlist);
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                setCurrentPlaylist(playlist);
                                broadcastIntent.putExtra("com.elvania.jostenan.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                            // savePlaylist then sets its own SAVED or ERROR_SAVING status and
                            // sends a second broadcast.
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, filename);
                            }
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getCurrentPlaylist();
                String filename = intent.getStringExtra("com.elvania.jostenan.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
                return;
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }
    
    /**
     * IntentService runs queued intents one at a time, so CANCEL is handled here, on arrival, to
     * reach a load or expand already in progress rather than waiting behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
            cancelled = true;
            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns a playlist only for a readable, uncancelled file within maxAgeMillis. Otherwise it
     * returns null with status STALE, NOT_FOUND or ERROR_LOADING, or leaves LOADING when the read
     * was cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        playlistFile = new Playlist.PlaylistFile();
        Playlist playlist = null;
        if (playlistFile != null) {
            try {
                // The time is taken before reading, so the time spent reading does not add to the
                // file's age.
                final long cutoff = System.currentTimeMillis();
                playlistFile.read(this, filename);
                if (!(playlistFile.isCancelled() || playlistFile.isFailed())) {
                    // With the one-day default (86,400,000 ms), a timestamp 30 hours back gives an
                    // age of 108,000,000, which is STALE; a future timestamp gives a negative age,
                    // also STALE.
                    final long ageMillis = cutoff - playlistFile.timestamp;
                    // a non-positive max age disables the staleness check
                    if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistFile.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistFile.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

}
