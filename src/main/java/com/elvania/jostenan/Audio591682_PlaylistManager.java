/*
 * Loads a playlist file, expands the loaded playlist with string-array resources and saves it,
 * reporting each outcome through local broadcasts. Work intents are queued and handled one at a
 * time on the worker thread by onHandleIntent. Cancel intents are caught in onStartCommand on the
 * main thread, so they reach a running job by setting a flag and marking the current file or
 * expander cancelled. The last loaded or expanded playlist lives in a static field that other
 * components read and set. Each setStatus call writes the status to private shared preferences,
 * where readStatus and the isXxx helpers read it back. Expand and save work on that static
 * playlist, so a load or setLoadedPlaylist must come first.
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

/**
 * An {@link IntentService} subclass for managing tasks for a {@link Playlist}, such as loading or
 * saving it.
 */
public class Audio591682_PlaylistManager extends IntentService {
    /**
     * Written on the worker thread and read or changed by onStartCommand and onDestroy on the main
     * thread, hence volatile; holds the file of the current read or write so a cancel can mark it.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    /**
     * In-memory copy of the last status set; it goes into ERROR and NOT_LOADED broadcasts, and
     * onDestroy checks it so that a save is not interrupted.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Expander of the current expand job, kept so a cancel or onDestroy can stop it.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set by a cancel intent and never cleared in this class, so it holds for the rest of this
     * service instance's life.
     */
    private volatile boolean cancelled;
    /**
     * Static, so the playlist outlives each service instance and is shared with any caller of
     * getLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;
    private LocalBroadcastManager broadcastManager;
    private static final String EXTRA_FILENAME = "com.elvania.jostenan.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.elvania.jostenan.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.elvania.jostenan.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.elvania.jostenan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.elvania.jostenan.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.elvania.jostenan.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Maximum allowed file age in milliseconds; onHandleIntent uses one day when the extra is
     * absent, and a value of 0 or less turns the check off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.elvania.jostenan.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.elvania.jostenan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.elvania.jostenan.PlaylistManager.extra.STATUS";

    /**
     * Every action and broadcast name below starts with the string getActionPrefix returns.
     */
    private static final String ACTION_LOAD = "com.elvania.jostenan.Audio591682.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.elvania.jostenan.Audio591682.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.elvania.jostenan.Audio591682.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.elvania.jostenan.Audio591682.PlaylistManager.action.CANCEL";
    /**
     * Broadcast actions sent only through the local broadcast manager, so they stay inside this
     * app's process.
     */
    private static final String ACTION_PLAYLIST_SAVED = "com.elvania.jostenan.Audio591682.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_LOADED = "com.elvania.jostenan.Audio591682.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.elvania.jostenan.Audio591682.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.elvania.jostenan.Audio591682.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_ERROR = "com.elvania.jostenan.Audio591682.PlaylistManager.broadcast.ERROR";

    /**
     * Preference key under which the status enum's name is stored.
     */
    private static final String KEY_PLAYLIST_MGR_STATUS = "STATUS";
    private static final String SHARED_PREFS_FILENAME = "com.elvania.jostenan.Audio591682.PlaylistManager";

    public Audio591682_PlaylistManager() {
        super(Audio591682_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this manager; the service lifecycle runs onCreate before any
        // intent reaches onHandleIntent, so it is set by then.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Creates an intent to load the playlist.
     *
     * @param context the application context
     * @param playlistFileRelativePath the playlist file name
     */
    static Intent createLoadIntent(Context context, String playlistFileRelativePath) {
        // Explicit intent aimed at this service class, carrying the LOAD action.
        Intent intent = new Intent(Audio591682_PlaylistManager.ACTION_LOAD, null, context,
                Audio591682_PlaylistManager.class);
        intent.putExtra(Audio591682_PlaylistManager.EXTRA_FILENAME, playlistFileRelativePath);
        // loadPlaylist checks age only when maxAge > 0, so 0 accepts a file of any age; without
        // this extra the one-day default would apply.
        intent.putExtra(Audio591682_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L); // no age check
        return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (Audio591682_PlaylistManager.ACTION_LOAD.equals(action)) {
                // Set first, so isLoadingOrExpanding returns true while the file is being read.
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(Audio591682_PlaylistManager.EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(Audio591682_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = this.loadPlaylist(filename, maxAge); // loads the playlist from the file

                    // Cancellation wins over the result: even when a playlist was read, a cancel
                    // flag, a cancelled file or a cancelled expander sends an ERROR broadcast with
                    // CANCELLED_LOADING.
                    if (this.cancelled || (this.playlistFile != null && this.playlistFile.isCancelled())
                            || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(Audio591682_PlaylistManager.ACTION_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static field is set before the broadcast is sent, so receivers
                            // calling getLoadedPlaylist get this playlist.
                            loadedPlaylist = playlist;
                            broadcastIntent.putExtra(Audio591682_PlaylistManager.EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(Audio591682_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                            this.broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else { // error loading
                        // No playlist and no cancel: status already holds the reason loadPlaylist
                        // set, for example STALE, NOT_FOUND or ERROR_LOADING, and receivers read
                        // it from EXTRA_STATUS.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(Audio591682_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(Audio591682_PlaylistManager.EXTRA_STATUS, this.status.name());
                        broadcastIntent.putExtra(Audio591682_PlaylistManager.EXTRA_FILENAME, filename);
                        this.broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else { // error loading
                    // A missing or empty filename is reported as ERROR_LOADING without touching
                    // any file.
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }
            } else if (Audio591682_PlaylistManager.ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the static playlist, so it fails with ERROR_EXPANDING unless
                // a load or setLoadedPlaylist came first.
                final Playlist playlist = getLoadedPlaylist();
                if (playlist != null) {
                    final String id = playlist.id;
                    // Resource ids fall back to 0 when the extra is absent.
                    final int filesResId = intent.getIntExtra(Audio591682_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(Audio591682_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(Audio591682_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(Audio591682_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(Audio591682_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist newPlaylist = null;
                    // A cancel that arrived before this point stops the job before any resources
                    // are read.
                    if (cancelled) { // cancelled before we got to work
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            // Stored in the field before expand runs so onStartCommand or
                            // onDestroy can cancel it midway.
                            this.playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.cacheDir);
                            if (this.playlistExpander != null) {
                                final String[] allFiles = resources.getStringArray(filesResId);
                                final String[] allTitles = resources.getStringArray(titlesResId);
                                final String[] allDescriptions = resources.getStringArray(descriptionsResId);
                                final String[] allTrackTypes = resources.getStringArray(trackTypesResId);

                                // The loaded playlist's metadata, saved titles and URLs are handed
                                // to the expander before expand is called.
                                this.playlistExpander.podcastMetadata = playlist.podcastMetadata;
                                this.playlistExpander.regularMetadata = playlist.regularMetadata;
                                this.playlistExpander.savedTitles = playlist.trackTitles;
                                this.playlistExpander.savedUrls = playlist.urls;

                                // The four arrays are passed in the order files, titles,
                                // descriptions, track types; build turns the expander's result
                                // into the new playlist.
                                newPlaylist = this.playlistExpander.expand(allFiles, allTitles, allDescriptions, allTrackTypes).build();
                            }
                        }
                    }

                    // Cancellation is checked before the result, so a cancelled expansion reports
                    // CANCELLED_EXPANDING even if build returned a playlist.
                    if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, id);
                    } else if (newPlaylist != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before the broadcast goes out and before the static
                        // field is replaced.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        if (newPlaylist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(Audio591682_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = newPlaylist;
                            broadcastIntent.putExtra(Audio591682_PlaylistManager.EXTRA_PLAYLIST_ID, newPlaylist.id);
                            this.broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The save runs after the EXPANDED broadcast, so status then moves on to
                        // SAVING and to SAVED or ERROR_SAVING, with its own broadcast.
                        if (saveAfterExpanding) {
                            this.savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, id);
                    }
                } else { // error
                    // No playlist was loaded, so neither filename nor id can be reported.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            } else if (Audio591682_PlaylistManager.ACTION_SAVE.equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                // Saves whatever the static field holds; if it is empty, savePlaylist reports
                // ERROR_SAVING.
                this.savePlaylist(getLoadedPlaylist(), intent.getStringExtra(Audio591682_PlaylistManager.EXTRA_FILENAME));
            } else if (Audio591682_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Reads the playlist from a local file.
     * @param playlistFileRelativePath the playlist file name
     * @return a new playlist object or null if error conditions.
     */
    private Playlist loadPlaylist(final String playlistFileRelativePath, final long maxAge) {
        Playlist playlist = null;
        // Stored in the field before reading so that a cancel arriving during read can mark it
        // CANCELLED.
        this.playlistFile = new Playlist.PlaylistFile();

        if (this.playlistFile != null) {
            try {
                // The time is taken before the read, so the time spent reading does not add to the
                // measured age.
                final long now = System.currentTimeMillis();
                this.playlistFile.read(this, playlistFileRelativePath);

                if (!this.playlistFile.isCancelled() && !this.playlistFile.isFailed()) {
                    final long age = now - this.playlistFile.timestamp;
                    // Example: with maxAge 86,400,000 (one day) and a timestamp 90,000,000 ms
                    // before now, age exceeds maxAge and the result is STALE with a null playlist;
                    // a timestamp in the future gives a negative age and is stale as well.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) { // skip if too old
                        this.setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = this.playlistFile.createPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the new playlist before onHandleIntent stores it
                        // in the static field.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (this.playlistFile.isFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (final FileNotFoundException e) { // file not found
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Shared start of every action and broadcast name, so receivers can match them by prefix.
     */
    public static String getActionPrefix() {
        return "com.elvania.jostenan.Audio591682.PlaylistManager.";
    }

    /**
     * Reads the status last written by any instance, or UNKNOWN when none has been stored; the
     * stored string comes from putStatus, which writes enum names that valueOf maps back.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sp = contextWrapper.getSharedPreferences(Audio591682_PlaylistManager.SHARED_PREFS_FILENAME, Context.MODE_PRIVATE);
        if (sp != null && sp.contains(Audio591682_PlaylistManager.KEY_PLAYLIST_MGR_STATUS)) {
            status = PlaylistStatus.valueOf(sp.getString(Audio591682_PlaylistManager.KEY_PLAYLIST_MGR_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches a job that
     * onHandleIntent is running right now.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (Audio591682_PlaylistManager.ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.playlistFile != null) {
                    // Marking the file CANCELLED lets loadPlaylist and onHandleIntent see it
                    // through isCancelled.
                    this.playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
                }
                if (this.playlistExpander != null) {
                    this.playlistExpander.cancel();
                }
                // stopSelf ends the service; onDestroy then cancels any expander that is still
                // running or pending.
                this.stopSelf();
            }
        }
        // The superclass still queues the intent, cancel included, and onHandleIntent ignores a
        // cancel.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A read or write still in progress is cancelled unless the status is SAVING, so a save in
        // progress is left to finish.
        if (this.status != PlaylistStatus.SAVING
                && this.playlistFile != null && (this.playlistFile.isReading() || this.playlistFile.isWriting())) {
            this.playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
        }

        if (this.playlistExpander != null && (this.playlistExpander.isRunning() || this.playlistExpander.isPending())) {
            this.playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Returns the currently loaded playlist.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * These helpers read the stored status rather than a field, so they work without a running
     * service instance.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return Audio591682_PlaylistManager.readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = Audio591682_PlaylistManager.readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = Audio591682_PlaylistManager.readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Lets other components supply the playlist that expand and save work on.
     */
    static void setLoadedPlaylist(final Playlist loadedPlaylist) {
        Audio591682_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    /**
     * Writes the given playlist to the named file and sends SAVED on success, or ERROR with
     * ERROR_SAVING when the input is missing or the write throws.
     */
    private void savePlaylist(final Playlist playlist, final String playlistFilename) {
        if (playlist == null || playlistFilename == null || "".equals(playlistFilename)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(playlistFilename, null);
        } else {
            this.setStatus(PlaylistStatus.SAVING);
            // Replaces the field, so a later cancel or onDestroy acts on this writer, not on an
            // earlier reader.
            this.playlistFile = new Playlist.PlaylistFile(playlist);

            if (this.playlistFile == null) {
                return;
            }

            try {
                this.playlistFile.write(this, playlistFilename);
                // SAVED is set only after write returns without throwing.
                this.setStatus(PlaylistStatus.SAVED);
                this.broadcastSaved(playlistFilename);
            } catch (final IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_SAVING);
                this.broadcastError(playlistFilename, null);
            }
        }
    }

    /**
     * Keeps the in-memory status and the stored one in step; broadcasts read the field and the
     * static helpers read the preference.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        this.putStatus(Audio591682_PlaylistManager.KEY_PLAYLIST_MGR_STATUS, status);
    }

    private void broadcastSaved(final String playlistFilename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Audio591682_PlaylistManager.ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Audio591682_PlaylistManager.EXTRA_FILENAME, playlistFilename);
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void putStatus(String key, PlaylistStatus status) {
        final SharedPreferences sp = this.getSharedPreferences(Audio591682_PlaylistManager.SHARED_PREFS_FILENAME, Context.MODE_PRIVATE);

        if (sp != null) {
            final SharedPreferences.Editor ed = sp.edit();
            if (ed != null) {
                ed.putString(key, status.name());
                // commit writes synchronously, so the new status is stored before setStatus
                // returns and the job goes on.
                ed.commit();
            }
        }
    }

    /**
     * The status always goes into the broadcast; filename and playlist id are added only when
     * given, so receivers must allow for either being absent.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Audio591682_PlaylistManager.ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }
}
