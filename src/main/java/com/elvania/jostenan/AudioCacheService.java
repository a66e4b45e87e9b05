package com.elvania.jostenan;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A Service that manages a cache of downloaded audio files. The cache map is loaded from and saved
 * to files through AudioCacheLoader and AudioCacheSaver, files are downloaded through
 * FileDownloader, and caches that are not the current one are updated through AudioCacheUpdater.
 *
 * The service listens for the broadcasts of these services and sends out its own broadcasts when
 * the state of the cache or of a cached file changes.
 */

public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Local broadcasts stay inside this app's process, so every receiver below listens on this
     * manager and not on the system bus.
     */
    android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Counts the download calls that put the service in the foreground. Each call to download()
     * raises it by one, and each finished, cancelled or failed tracked download lowers it. At zero
     * the cache is saved if it changed and the notification is removed.
     */
    private int activeDownloads;
    /**
     * Time of the last status change. Compared with lastSaveTime to decide whether a save is
     * needed.
     */
    private long lastChangeTime;
    /**
     * Time of the last SAVED broadcast accepted from the saver. Stays 0 until the first save, so
     * any status change marks the cache as unsaved.
     */
    private long lastSaveTime;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Empty means no cache file is chosen yet. setCurrentFile then merges the in-memory entries
     * into the chosen file's map instead of saving them.
     */
    private String currentFile = "";  // name of current cache file
    /**
     * Set in onCreate and startSaver, and reset to "" once the saver reports back. Saver
     * broadcasts for any other name are ignored.
     */
    private String savingFile;  // the file being saved
    /**
     * Set in onCreate and startLoader, and reset to "" when the load ends. startLoader will not
     * start a second load of the same name while this holds it.
     */
    private String loadingFile; // the file being loaded
    private String queuedFile = ""; // the file that should be loaded after the current save
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Keys of downloads started or seen by this service. Set to null whenever it becomes empty, so
     * every read checks for null first.
     */
    private Set<String> pendingDownloads;

    /**
     * Called by the cache map when it removes an entry's file. Success is broadcast as DELETED;
     * failure is broadcast as an ERROR that carries a readable message.
     */
    private AudioCacheMap.EntryDeletedListener deletionListener = new AudioCacheMap.EntryDeletedListener() {
        @Override
        public void onEntryDeleted(String key, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Built at field initialisation so the service has a usable map before onCreate runs. onCreate
     * replaces it if it is null or the shared EMPTY map.
     */
    private AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), deletionListener);
    private StatusListener statusListener;

    /**
     * Every map that becomes the current cache is given this listener, so any status change marks
     * the cache as unsaved, is broadcast, and is passed on to an outside listener if one is set.
     */
    private StatusListener statusForwarder = new StatusListener() {
        @Override
        public void setStatus(String key, CacheItem.CacheStatus status) {
            // track when the last change occurred
            lastChangeTime = System.currentTimeMillis();

            // broadcast notice
            broadcastStatusChange(key, status);

            // forward status changes if we're listening for them
            if (statusListener != null) {
                statusListener.setStatus(key, status);
            }
        }
    };

    /**
     * Static registry shared by this service and the loader, saver and updater services. A map is
     * handed to another service by registering it under its file name before that service is
     * started. Created lazily as a ConcurrentHashMap because those services may read it from other
     * threads.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * Registers a map of cached items under a cache file name.
     * @param filename the name of the cache file
     * @param cacheMap the map to register, or null to remove the registered map
     */
    public static void registerMap(String filename, AudioCacheMap cacheMap) {
        if (filename == null || filename.length() == 0) {
            return;
        }
        if (caches == null) {
            caches = new ConcurrentHashMap<>();
        }
        // Always true after the lazy creation above.
        if (caches != null) {
            if (cacheMap != null) {
                caches.put(filename, cacheMap);
            } else {
                caches.remove(filename);
            }
        }
    }

    /**
     * Gets the cache map registered under a cache file name.
     * @param filename the name of the cache file
     * @return the cache map or null if none
     */
    public static AudioCacheMap getMap(String filename) {
        if (filename == null || filename.length() == 0 || caches == null) {
            return null;
        }
        return caches.get(filename);
    }

    /**
     * Returns the default size for the cache maps
     * @return the default size
     */
    static int getDefaultCacheSize() {
        // Used for every new AudioCacheMap this service creates, including the one built when
        // switching to an unregistered file.
        return 1024;
    }

    /**
     * Marks a filename as not found, so it won't keep trying to load it.
     * @param context the context behind the call
     * @param filename the filename to mark as not found
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    // Nothing in this class ever clears this flag. Once set, the name is skipped
                    // by mergeAndDelete for good.
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Determines if a filename is marked as not found
     * @param context the context behind the call
     * @param filename the filename to test
     * @return true if marked not found
     */
    private static boolean isMarkedNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                return prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return false;
    }

    /**
     * Broadcast status changes.
     * @param url the URL of the cache item
     * @param status the status of the cache item
     */
    private void broadcastStatusChange(String url, CacheItem.CacheStatus status) {
        Intent intent = new Intent();
        intent.setAction("com.elvania.jostenan.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elvania.jostenan.extra.STATUS", status.name());
        intent.putExtra("com.elvania.jostenan.extra.FILE", url);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Tracks downloads that are pending.
     * @param key the key of the downloaded file
     */
    private void trackDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Determines if a download is being tracked.
     * @param key the key of the downloaded file
     * @return true if being tracked
     */
    boolean isQueued(String key) {
        return pendingDownloads != null &&
                key != null && pendingDownloads.contains(key);
    }

    /**
     * Broadcasts that a file has been downloaded.
     * @param key the key of the downloaded file
     * @param path the local path where the file was saved or is already located.
     */
    void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.elvania.jostenan.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elvania.jostenan.extra.FROM_URI", key);
        intent.putExtra("com.elvania.jostenan.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts that a file has been loaded.
     * @param filename the filename of the cache file
     */
    void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.elvania.jostenan.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elvania.jostenan.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts that a file has been cancelled
     * @param filename the filename of the cache file
     */

    void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.elvania.jostenan.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elvania.jostenan.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts that a file has been deleted from the file system for the cache
     * @param key the key of the deleted cache item
     * @param oldPath the original path that the cache item was stored at
     */
    void broadcastDeleted(String key, String oldPath) {
        Intent intent = new Intent();
        intent.setAction("com.elvania.jostenan.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elvania.jostenan.extra.FROM_URI", key);
        intent.putExtra("com.elvania.jostenan.extra.TO_PATH", oldPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts a generic error
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.elvania.jostenan.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // A generic error carries an empty FILE extra, so receivers can tell it apart from a
        // per-item error.
        intent.putExtra("com.elvania.jostenan.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts an error message (e.g., that a file could not be deleted)
     * @param key the key of the cache item
     * @param errorMessage the error message
     */
    void broadcastErrorMessage(String key, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.elvania.jostenan.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elvania.jostenan.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.elvania.jostenan.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts that a file is already in the cache
     * @param url the URL of the cache item
     * @param path the local path to the cache item
     */
    private void broadcastAlreadyInCache(String url, String path) {
        Intent intent = new Intent();
        intent.setAction("com.elvania.jostenan.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elvania.jostenan.extra.FROM_URI", url);
        intent.putExtra("com.elvania.jostenan.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns a binder that gives access to this service.
     *
     * @param intent the intent to bind
     * @return the binder
     *
     */

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder wrapping this same instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        AudioCacheMap.setDefaultDirectory(new File(getFilesDir(), "audio_cache").getAbsolutePath());

        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O. Older versions use the builder without
        // a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id "audio_cache" must match the id given to the notification builder, or
            // the download notification is not shown on O and later.
            NotificationChannel chan = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            // Low importance, hidden on the lock screen, with no badge, lights or vibration:
            // progress updates stay silent.
            chan.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            chan.setShowBadge(false);
            chan.enableLights(false);
            chan.enableVibration(false);
            notificationManager.createNotificationChannel(chan);
        }

        // The field initialiser may have left a usable map. It is rebuilt only if it is missing or
        // is the shared empty map.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(getDefaultCacheSize(), deletionListener);
        }

        // The initial map has only the deletion listener, so status changes are wired in here.
        cache.statusListener = statusForwarder;

        // Each receiver is registered only if it is not already present, so repeated onCreate
        // calls do not register twice.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elvania.jostenan.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.elvania.jostenan.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.elvania.jostenan.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.elvania.jostenan.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.elvania.jostenan.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elvania.jostenan.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.elvania.jostenan.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.elvania.jostenan.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Clears any saver name left over, so the first save of any file is not blocked by
                // the duplicate check.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elvania.jostenan.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.elvania.jostenan.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.elvania.jostenan.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.elvania.jostenan.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Clears any loader name left over, so the first load of any file is not blocked
                // by the duplicate check.
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elvania.jostenan.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.elvania.jostenan.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.elvania.jostenan.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered before the final save. Broadcasts from that save are
        // therefore not handled by this instance.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Starts a save of the current file if anything changed since the last save. The cache map
        // stays in the static registry for the saver to read even after this service lets go of
        // it.
        saveIfChanged();

        // The listeners are detached because the map may live on in the registry and be reused by
        // a later instance. That instance attaches its own listeners in switchCache.
        if (cache != null) {
            cache.statusListener = null;
            cache.deletionListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    /**
     * Handles the save, load, download and delete requests sent to the service.
     *
     * @param intent the intent from the service
     * @param flags flags for the command
     * @param startId the id of the start request
     * @return the state value
     */

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or a null action here would throw. Callers must always send an intent with
        // an action.
        String action = intent.getAction();
        // START and SET_ITEM do nothing beyond making sure the service is running.
        if (action.equals("com.elvania.jostenan.AudioCache.action.START")) {

        } else if (action.equals("com.elvania.jostenan.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.elvania.jostenan.extra.FILENAME");
            // A missing or empty file name falls back to the current file. If neither is set,
            // saveFile receives an empty or null name and startSaver ignores it.
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.elvania.jostenan.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED false, the save runs even when nothing changed.
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveFile(filename);
            }

        } else if (action.equals("com.elvania.jostenan.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.elvania.jostenan.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            startLoader(filename);

        } else if (action.equals("com.elvania.jostenan.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.elvania.jostenan.AudioCache.action.DOWNLOAD")) {
            String key = intent.getStringExtra("com.elvania.jostenan.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.elvania.jostenan.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.elvania.jostenan.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.elvania.jostenan.extra.AUTOPLAY_INTENT");
            download(key, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.elvania.jostenan.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.elvania.jostenan.extra.FROM_URI");
            deleteCache(key);
        }
        // Not restarted by the system after being killed. Pending work must be requested again.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public boolean onUnbind (Intent intent) {
        // Returning true asks the system to call onRebind, not onBind, when clients bind again
        // after all have unbound.
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Saves the cache if and only if anything has changed since the last time it was saved.
     */

    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            // Always writes to the current file. If no current file is set, startSaver ignores the
            // request and the changes stay unsaved.
            startSaver(currentFile, cache);
        }
    }

    /**
     * Indicates whether any changes have been made to the cache since the last save to disk.
     *
     * @return true if any cache changes were made, false if not
     *
     */

    private boolean hasUnsavedChanges() {
        // A change and a save in the same millisecond count as saved.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Gets the notification builder used to show the download progress.
     *
     * @return the notification builder for this service
     *
     */

    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once and reused, so progress updates change one notification instead of creating
        // new ones.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Sets the file for the current cache. If a current file is already set, its cache is saved
     * before switching.
     *
     * @param filename the name of the file to use as a cache
     *
     */

    public void setCurrentFile(String filename) {

        // A null name throws here; an empty name is ignored.
        if (filename.length() <= 0) {
            return;
        }

        // if the filename is the same as what is already set, do nothing
        if (cache != null) {
            // Choosing the current file again does nothing, so nothing is saved or reloaded.
            if (filename.equals(currentFile)) {
                return;
            }

            // a current file is set, so save it before switching

            if (currentFile != null && currentFile.length() > 0) {
                // The old cache is registered and saved under its own name before the switch, so
                // its entries are not lost once another map becomes current.
                saveCurrent();
                switchCache(filename, false);
            } else {

                // no current file is set, so merge the current data into the other cache

                switchCache(filename, true);
            }
        } else {
            switchCache(filename, false);
        }
    }


    /**
     * If a map is already registered under the file name, it is reused and given this service's
     * listeners. If merge is set, the present entries are merged into it. Otherwise a new map,
     * holding the present entries if merge is set, is registered and filled by an asynchronous
     * load. currentFile is updated in both cases.
     */
    private void switchCache(String filename, boolean merge) {
        AudioCacheMap other = AudioCacheService.getMap(filename);
        if (other == null) {
            AudioCacheMap previous = cache;
            cache = new AudioCacheMap(getDefaultCacheSize(), deletionListener);
            cache.statusListener = statusForwarder;
            if (merge) {
                cache.mergeFrom(previous);
            }
            registerMap(filename, cache);
            startLoader(filename);
        } else {
            other.deletionListener = deletionListener;
            other.statusListener = statusForwarder;
            // Merging a map into itself is skipped.
            if (merge && cache != null && other != cache) {
                other.mergeFrom(cache);
            }
            cache = other;
        }
        currentFile = filename;
    }

    private void saveCurrent() {
        // Registering first lets the saver find this map by name in the static registry.
        registerMap(currentFile, cache);
        saveFile(currentFile);
    }

    /**
     * Saves the current cache to the given file. This uses an {@link AudioCacheSaver} to save
     * the file.
     *
     * @param filename the filename to save the cache to
     *
     */

    private void saveFile(String filename) {
        startSaver(filename, cache);
    }

    /**
     * The same file is not loaded twice at once. A load that starts for the queued file also
     * clears the queue.
     */
    final void startLoader(String filename) {
        // don't re-launch the load if we're already loading that file
        if (filename == null || filename.length() <= 0 || filename.equals(loadingFile)) {
            return;
        }

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.elvania.jostenan.extra.FILENAME", filename);
        loadingFile = filename;
        startService(intent);
        if (filename.equals(queuedFile)) {
            queuedFile = "";
        }
    }

    /**
     * The map is registered before the saver starts, because the saver looks it up by file name. A
     * second save of a file already being saved is dropped, not queued.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap) {
        // don't re-launch the saver if we're already saving that file
        if (filename == null || filename.length() <= 0 || cacheMap == null || filename.equals(savingFile)) {
            return;
        }

        Intent intent = new Intent(this, AudioCacheSaver.class);
        AudioCacheService.registerMap(filename, cacheMap);
        intent.putExtra("com.elvania.jostenan.extra.FILENAME", filename);
        savingFile = filename;
        // The saver is started as a foreground service so it may run while the app is in the
        // background on Android O and later.
        android.support.v4.content.ContextCompat.startForegroundService(this, intent);
    }

    /**
     * A receiver that listens for FileDownloaders to download files.
     */

    public class FileDownloaderReceiver extends BroadcastReceiver {

        /**
         * When an action is received from {@link FileDownloader},
         * respond to it immediately.
         *
         * @param context the context that called the receiver
         * @param intent the intent that has been broadcast
         *
         */

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFilename = intent.getStringExtra("com.elvania.jostenan.extra.AUDIO_CACHE_FILENAME");
            // A download started before a cache switch names the old file, so it no longer counts
            // as foreground here.
            boolean isForeground = cacheFilename != null && cacheFilename.equals(currentFile);
            if ("com.elvania.jostenan.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.elvania.jostenan.extra.FROM_URI");
                // Broadcasts for unknown keys of other cache files are dropped here, so they do
                // not add entries to the current map.
                if (key == null || key.length() <= 0 || (!isForeground && !cache.hasEntry(key))) {
                    return;
                }
                String path = intent.getStringExtra("com.elvania.jostenan.extra.TO_PATH");

                cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADING);
                // Downloads started elsewhere are counted in activeDownloads and tracked too, so
                // their completion lowers the count they raised.
                if (!isQueued(key)) {
                    activeDownloads++;
                }
                trackDownload(key);
                Intent notifier = new Intent();
                notifier.setAction("com.elvania.jostenan.AudioCache.broadcast.DOWNLOADING");
                notifier.addCategory(Intent.CATEGORY_DEFAULT);
                notifier.putExtra("com.elvania.jostenan.extra.FROM_URI", key);
                notifier.putExtra("com.elvania.jostenan.extra.TO_PATH", path);
                broadcastManager.sendBroadcast(notifier);
            }

            if ("com.elvania.jostenan.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.elvania.jostenan.extra.FROM_URI");
                if (key == null || key.length() <= 0) {
                    return;
                }

                if (isForeground || cache.hasEntry(key)) {
                    String path = intent.getStringExtra("com.elvania.jostenan.extra.TO_PATH");

                    // The file is marked complete before the status changes, so listeners that
                    // react to DOWNLOADED already see a complete entry.
                    cache.setComplete(key, true);
                    cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);

                    // if autoplay is enabled, send its intent
                    boolean autoplay = intent.getBooleanExtra("com.elvania.jostenan.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent pending = intent.getParcelableExtra("com.elvania.jostenan.extra.AUTOPLAY_INTENT");
                        // The autoplay intent travels with the download broadcast. A cancelled
                        // PendingIntent is ignored and the download still counts as finished.
                        if (pending != null) {
                            try {
                                pending.send();
                            } catch (PendingIntent.CanceledException ex) {
                                // failed to send
                            }
                        }
                    }

                    // The key is read from the tracking set before it is removed, so this check
                    // cannot be moved below the removal.
                    boolean wasQueued = isForeground || isQueued(key);
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    broadcastDownloaded(key, path);
                    // Only downloads this service counted are subtracted. The floor at zero keeps
                    // a stray broadcast from making the count negative.
                    if (wasQueued) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            // The notification is removed when the last counted download ends.
                            stopForeground(true);
                        }
                    }
                }

                // the download belongs to another cache file, so have that file updated
                if (!isForeground) {
                    String localPath = intent.getStringExtra("com.elvania.jostenan.extra.TO_PATH");

                    // The updater needs the cache file, the key and the local path. If any is
                    // missing, the hand-off is skipped.
                    if (cacheFilename == null || cacheFilename.isEmpty()) {
                        return;
                    } else if (key == null || key.isEmpty()) {
                        return;
                    } else if (localPath == null || localPath.isEmpty()) {
                        return;
                    }

                    Intent notifier = new Intent("com.elvania.jostenan.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                    if (intent != null) {
                        // Copies the original extras, such as the autoplay flags, so the updater
                        // can send them back in its SAVED broadcast.
                        notifier.putExtras(intent.getExtras());
                    }
                    if (cache.hasEntry(key)) {
                        // The current map holds the key too, so autoplay was sent above.
                        notifier.putExtra("com.elvania.jostenan.extra.AUTOPLAY", false);
                    }
                    notifier.putExtra("com.elvania.jostenan.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                    notifier.putExtra("com.elvania.jostenan.extra.KEY", key);
                    notifier.putExtra("com.elvania.jostenan.extra.PATH", localPath);
                    // The updater is started as a foreground service, like the saver, so it may
                    // run in the background.
                    android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, notifier);
                }
            }

            if ("com.elvania.jostenan.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.elvania.jostenan.extra.FROM_URI");
                if (key == null || key.length() <= 0 || (!isForeground && !cache.hasEntry(key))) {
                    return;
                }

                long progressBytes = intent.getLongExtra("com.elvania.jostenan.extra.PROGRESS_BYTES", 0L);
                long totalBytes = intent.getLongExtra("com.elvania.jostenan.extra.TOTAL_BYTES", 0L);
                String path = intent.getStringExtra("com.elvania.jostenan.extra.TO_PATH");
                // The notification shows only the last path part. For example,
                // "/data/cache/track01.mp3" becomes "track01.mp3". A path with no slash or
                // backslash is shown whole.
                String filename = "";
                if (path != null) {
                    filename = path;
                    int pos = filename.lastIndexOf('/');
                    if (pos < 0) {
                        pos = filename.lastIndexOf('\\');
                    }
                    if (pos >= 0) {
                        filename = filename.substring(pos + 1);
                    }
                }

                Notification note = getNotificationBuilder()
                        .setContentText(filename)
                        .setProgress((int)totalBytes, (int)progressBytes, false)
                        .build();
                // This uses the same id as startForeground, so progress updates replace the
                // foreground notification instead of adding another.
                notificationManager.notify(R.id.audio_download_notification, note);
            }

            if ("com.elvania.jostenan.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.elvania.jostenan.extra.FROM_URI");
                if (key == null || key.length() <= 0 || (!isForeground && !cache.hasEntry(key))) {
                    return;
                }

                cache.setStatus(key, CacheItem.CacheStatus.CANCELLED);
                // Only downloads that are foreground or tracked lower the active count.
                if (isForeground || isQueued(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }

            if ("com.elvania.jostenan.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.elvania.jostenan.extra.FROM_URI");
                if (key == null || key.length() <= 0 || (!isForeground && !cache.hasEntry(key))) {
                    return;
                }

                cache.setStatus(key, CacheItem.CacheStatus.ERROR);

                // if a custom error message was set, broadcast that
                String errorMessage = intent.getStringExtra("com.elvania.jostenan.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    broadcastErrorMessage(key, errorMessage);
                } else {
                    broadcastError();
                }
                if (isForeground || isQueued(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Determines if the key has an entry in the cache.
     *
     * @param key the filename or url to look for
     * @return true if the cache has an entry for the key
     */

    public boolean isInCache(String key) {
        return cache != null && cache.hasEntry(key);
    }

    /**
     * Determines if the key represents a cached file.
     *
     * @param key the filename or url to test
     * @return true if the file is cached, false if not
     */

    public boolean hasFile(String key) {
        return cache != null && cache.isCached(key);
    }

    /**
     * Returns the path of the file for a key in the current cache.
     *
     * @param key the filename or url to look for in the cache
     * @return the full file path
     */

    public String getFilePath(String key) {
        if (cache != null) {
            return cache.getFilePath(key);
        }
        return "";
    }

    /**
     * Maps a key name to a file name in the current cache.
     *
     * @param key a key to map to a filename
     * @return the filename that represents that key
     */

    public String getFileNameFor(String key) {
        if (cache != null) {
            return cache.getFileNameFor(key);
        }
        return "";
    }

    /**
     * Gets the folder where the cache is stored
     *
     * @return the name of the current directory or an empty string if none defined
     */

    public String getCacheDirectory() {
        if (cache != null) {
            return cache.getDirectory();
        }
        return "";
    }

    /**
     * Cancels the download of a cached item.
     *
     * @param key a key representing the cached file (filename or URL)
     *
     */

    public void cancelDownload(String key) {
        if (cache == null || key == null || key.length() <= 0) {
            return;
        }

        // only queued or downloading items can be cancelled
        CacheItem.CacheStatus status = cache.getStatus(key);
        if (status != CacheItem.CacheStatus.QUEUED && status != CacheItem.CacheStatus.DOWNLOADING) {
            return;
        }

        Intent cancelIntent = new Intent("com.elvania.jostenan.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
        cancelIntent.putExtra("com.elvania.jostenan.extra.FROM_URI", key);
        cancelIntent.putExtra("com.elvania.jostenan.extra.TIMESTAMP", System.currentTimeMillis());
        cancelIntent.putExtra("com.elvania.jostenan.extra.AUDIO_CACHE_FILENAME", currentFile);
        startService(cancelIntent);
    }


    /**
     * Launches a cache downloader to download a file and save it to the current cache. If the
     * file already exists in the cache and overwriting is not requested, the downloader will not
     * be launched. Changes to the cache's status for the file will be broadcasted.

     * @param key a key that represents the file to download (filename or URL)
     * @param overwriteFile if the file already exists and this is set, it will download it anyway
     * @param autoplay determines whether to auto-launch the playback when the file is downloaded
     * @param autoplayIntent if passed in as part of autoplay request, the autoplay will use this Intent
     * @return true if the download was launched or the file is already cached or queued, false if not
     *
     */

    public boolean download(String key, boolean overwriteFile, boolean autoplay, PendingIntent autoplayIntent) {
        // A key that is already tracked returns true before the foreground count is raised. A
        // repeated request therefore does not unbalance activeDownloads.
        if (isQueued(key)) {
            return true;
        }

        // The service enters the foreground before any check. A call that then starts no download
        // lowers activeDownloads again through endForeground.
        Notification note = getNotificationBuilder()
                .setContentText("")
                .build();
        showForeground(note);
        if (cache != null && key != null && key.length() > 0) {

            // see if the key is already mapped to a real file and, if not and we can download, then download it
            if (overwriteFile || !cache.isCached(key) || !(new File(cache.getFilePath(key))).exists()) {
                // Without a network, nothing is queued and false is returned.
                if (NetworkStatus.isNetworkAvailable()) {

                    cache.setStatus(key, CacheItem.CacheStatus.QUEUED);

                    File dir = new File(cache.getDirectory());
                    // The cache directory may not exist yet. A failure here shows up later as a
                    // downloader error.
                    dir.mkdirs();
                    // The target path is stored in the entry before the downloader starts, so
                    // TO_PATH is read back from the cache.
                    String path = cache.createFilePath(key);
                    cache.setPath(key, path);

                    Intent downloaderIntent = new Intent(this, FileDownloader.class);
                    downloaderIntent.putExtra("com.elvania.jostenan.extra.FROM_URI", key);
                    downloaderIntent.putExtra("com.elvania.jostenan.extra.TO_PATH", cache.getFilePath(key));
                    downloaderIntent.putExtra("com.elvania.jostenan.extra.ACCEPT_HEADER", "audio/*");

                    downloaderIntent.putExtra("com.elvania.jostenan.extra.AUTOPLAY", autoplay);
                    // The current file name is what the receiver later compares with currentFile
                    // to decide whether the download is still foreground.
                    downloaderIntent.putExtra("com.elvania.jostenan.extra.AUDIO_CACHE_FILENAME", currentFile);
                    downloaderIntent.putExtra("com.elvania.jostenan.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        downloaderIntent.putExtra("com.elvania.jostenan.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    // OVERWRITE is always false toward the downloader, whatever overwriteFile was.
                    downloaderIntent.putExtra("com.elvania.jostenan.extra.OVERWRITE", false);

                    ArrayList<String> unacceptable = new ArrayList<>();
                    // HTML responses are refused, so an error page is not stored as audio.
                    unacceptable.add("text/html");
                    downloaderIntent.putStringArrayListExtra("com.elvania.jostenan.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

                    startService(downloaderIntent);
                    trackDownload(key);
                    return true;
                }
            } else {
                // The file is already on disk, so the entry is marked READY and the caller is told
                // where it is.
                cache.setStatus(key, CacheItem.CacheStatus.READY);
                broadcastAlreadyInCache(key, cache.getFilePath(key));
                // The cached file plays at once when autoplay was asked for.
                if (autoplay && autoplayIntent != null) {
                    try {
                        autoplayIntent.send();
                    } catch (PendingIntent.CanceledException ex) {
                        // failed to send
                    }
                }
                endForeground();
                return true;
            }
        }
        endForeground();
        return false;
    }

    /**
     * Lowers the count that showForeground raised, for a call that started no download.
     */
    private void endForeground() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            stopForeground(true);
        }
    }

    /**
     * Each call raises the count that the receivers lower, so calls must stay paired with tracked
     * downloads.
     */
    private void showForeground(Notification note) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, note);
    }

    /**
     * Downloads a file without overwriting and without autoplay.
     *
     * @param key a key that represents the file to download (filename or URL)
     * @return true if the download was launched or the file is already cached or queued, false if not
     *
     */

    public boolean downloadFile(String key) {
        return download(key, false, false, null);
    }

    /**
     * Deletes the downloaded file for the given key from the current cache. Changes to the
     * cache's status for the file will be broadcasted. If the key is empty or not cached,
     * will not attempt to delete.
     *
     * @param key the key of the file to delete in the cache
     * @return true if the key is cached and the deletion was handled, false if not
     *
     */

    public boolean deleteCache(final String key) {
        // Deleting requires an entry that is cached; otherwise nothing is done and false is
        // returned.
        boolean continueOn = cache != null && key != null && key.length() > 0 &&
                cache.isCached(key);

        if (continueOn) {
            String filePath = cache.getFilePath(key);
            if (filePath != null && filePath.length() > 0) {
                if (new File(filePath).exists()) {
                    FileDeleteTask.DeleteListener deleteListener = new FileDeleteTask.DeleteListener() {
                        @Override
                        public void onDeleteFinished(boolean deleted) {
                            // The entry is reset only after the file is really gone. A failed
                            // delete leaves it complete and reports the path.
                            if (deleted) {
                                cache.setComplete(key, false);
                                cache.setStatus(key, CacheItem.CacheStatus.READY);
                                broadcastDeleted(key, filePath);
                            } else {
                                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filePath));
                            }
                        }
                    };

                    FileDeleteTask task = new FileDeleteTask(deleteListener);
                    task.execute(filePath);
                } else {
                    // The file is already missing, so the entry is reset at once without a task.
                    // True is returned whether or not a file was removed.
                    cache.setComplete(key, false);
                    cache.setStatus(key, CacheItem.CacheStatus.READY);
                }
            }
            return true;
        }
        return false;


    }

    /**
     * Returns the cache item for a particular key.
     *
     * @param key the key of the item to find (filename or URL)
     * @return the cache item
     */

    public CacheItem getCacheItem(String key) {
        if (cache != null) {
            return cache.getItem(key);
        }
        // Without a map this returns an empty item, never null.
        return CacheItem.empty();
    }

    /**
     * Updates the cache's status value for a given key.
     *
     * @param key a filename or URL for the cache
     * @param status the status of the cached file
     *
     */

    @Override
    public void setStatus(String key, CacheItem.CacheStatus status) {
        if (cache != null) {
            cache.setStatus(key, status);
        }
    }

    /**
     * Sets the completeness of the file
     *
     * @param key a filename or URL for the cache
     * @param complete true if the file is complete, false if not
     *
     */

    @Override
    public void setComplete(String key, boolean complete) {
        if (cache != null) {
            cache.setComplete(key, complete);
        }
    }

    /**
     * Sets the progress value for the cache's file
     *
     * @param key a filename or URL for the cache
     * @param progress the download progress
     *
     */

    @Override
    public void setProgress(String key, int progress) {
        if (cache != null) {
            cache.setProgress(key, progress);
        }
    }

    /**
     * Sets the progress and status values for the file
     *
     * @param key a filename or URL for the cache
     * @param progress the download progress
     * @param status the status of the cached file
     *
     */

    @Override
    public void setProgressStatus(String key, int progress, CacheItem.CacheStatus status) {
        if (cache != null) {
            cache.setProgressStatus(key, progress, status);
        }
    }

    /**
     * A receiver that listens for AudioCacheSavers to save a cache.
     */

    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        /**
         * When an action is received from {@link AudioCacheSaver},
         * respond to it immediately.
         *
         * @param context the context that called the receiver
         * @param intent the intent that has been broadcast
         *
         */

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.elvania.jostenan.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.elvania.jostenan.extra.FILENAME");
                // A SAVED broadcast for a file other than the one being saved is ignored, so it
                // does not clear savingFile or move lastSaveTime.
                if (filename == null || !filename.equals(savingFile)) {
                    return;
                }

                // broadcast this to all interested parties
                lastSaveTime = System.currentTimeMillis();
                Intent savedIntent = new Intent();
                savedIntent.setAction("com.elvania.jostenan.AudioCache.broadcast.SAVED");
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra("com.elvania.jostenan.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(savedIntent);
                savingFile = "";

                // now load the next file
                if (queuedFile != null && queuedFile.length() > 0) {
                    startLoader(queuedFile);
                    queuedFile = "";
                }

            }

            if ("com.elvania.jostenan.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.elvania.jostenan.extra.FILENAME");
                if (filename == null || !filename.equals(savingFile)) {
                    return;
                }

                // broadcast this to all interested parties
                broadcastCancelled(filename);
                savingFile = "";

                // now load the next file
                if (queuedFile != null && queuedFile.length() > 0) {
                    startLoader(queuedFile);
                    queuedFile = "";
                }
            }

            if ("com.elvania.jostenan.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.elvania.jostenan.extra.FILENAME");
                if (filename == null || !filename.equals(savingFile)) {
                    return;
                }

                // broadcast this to all interested parties
                broadcastError();
                savingFile = "";

                // now load the next file
                if (queuedFile != null && queuedFile.length() > 0) {
                    startLoader(queuedFile);
                    queuedFile = "";
                }
            }
        }
    }

    /**
     * A receiver that listens for AudioCacheLoaders to load a cache.
     */

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        /**
         * When an action is received from {@link AudioCacheLoader},
         * respond to it immediately.
         *
         * @param context the context that called the receiver
         * @param intent the intent that has been broadcast
         *
         */

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.elvania.jostenan.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.elvania.jostenan.extra.FILENAME");
                if (filename == null || filename.length() <= 0) {
                    return;
                }
                // Merge loads come from mergeAndDelete and are not tracked in loadingFile. Their
                // results are handled apart and never replace currentFile.
                if (intent.getBooleanExtra("com.elvania.jostenan.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.length() > 0 && !filename.equals(currentFile)) {
                        AudioCacheMap other = AudioCacheService.getMap(filename);
                        if (other != null) {
                            other.deletionListener = deletionListener;
                            other.statusListener = statusForwarder;
                            // The current entries go into the loaded map, which then becomes the
                            // current cache and is registered under the current file name. The
                            // merged file's own name is dropped from the registry below.
                            if (other != cache && cache != null) {
                                other.mergeFrom(cache);
                            }
                            cache = other;
                            registerMap(currentFile, cache);
                            // the merged cache file is deleted
                            File file = getFileStreamPath(filename);
                            String fullPath = file.getAbsolutePath();
                            if (file.exists()) {
                                FileDeleteTask.DeleteListener listener = new FileDeleteTask.DeleteListener() {
                                    @Override
                                    public void onDeleteFinished(boolean deleted) {
                                    }
                                };
                                FileDeleteTask task = new FileDeleteTask(listener);
                                task.execute(fullPath);
                            }
                            markNotFound(AudioCacheService.this, filename);
                            if (filename != null && filename.length() > 0) {
                                if (caches != null) {
                                    caches.remove(filename);
                                }
                            }
                            // The merge counts as a change, so the next save writes the merged map
                            // to the current file.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    return;
                }
                // A load for a file that is no longer current arrives after a switch and is
                // ignored.
                if (!filename.equals(currentFile)) {
                    return;
                }

                // The loader registered the loaded map under this name. switchCache with merge
                // folds any entries added during the load into it and makes it current.
                switchCache(filename, true);
                if (filename.equals(queuedFile)) {
                    queuedFile = "";
                }

                lastChangeTime = System.currentTimeMillis();

                // broadcast this to all interested parties
                broadcastLoaded(filename);

                loadingFile = "";
            }

            if ("com.elvania.jostenan.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.elvania.jostenan.extra.FILENAME");
                if (filename == null || !filename.equals(loadingFile)) {
                    return;
                }

                // broadcast this to all interested parties
                broadcastCancelled(filename);
                loadingFile = "";
            }

            if ("com.elvania.jostenan.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.elvania.jostenan.extra.FILENAME");
                // A merge source that does not exist is marked so mergeAndDelete will not try it
                // again. Normal loads are not marked.
                if (intent.getBooleanExtra("com.elvania.jostenan.extra.MERGE_AND_DELETE", false)) {
                    // mark the file as not found
                    markNotFound(AudioCacheService.this, filename);
                    return;
                }

                if (filename == null || !filename.equals(loadingFile)) {
                    return;
                }

                // broadcast this to all interested parties
                broadcastError();
                loadingFile = "";
            }

            if ("com.elvania.jostenan.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.elvania.jostenan.extra.FILENAME");
                // Errors on merge loads are ignored, so a failing file may be tried again later.
                if (intent.getBooleanExtra("com.elvania.jostenan.extra.MERGE_AND_DELETE", false)) {
                    return;
                }

                if (filename == null || !filename.equals(loadingFile)) {
                    return;
                }

                // broadcast this to all interested parties
                broadcastError();
                loadingFile = "";
            }
        }
    }

    /**
     * Merges a file from the given cache file into the currently open cache.
     * @param filename the filename of the file to merge and delete
     */

    public void mergeAndDelete(String filename) {
        // A null name throws. Empty names, names marked not found, and the current file are
        // ignored.
        if (filename.length() <= 0) {
            return;
        }

        if (isMarkedNotFound(this, filename) || filename.equals(currentFile)) {
            return;
        }

        // This load is not recorded in loadingFile, so it can run beside a normal load.
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.elvania.jostenan.extra.FILENAME", filename);
        intent.putExtra("com.elvania.jostenan.extra.MERGE_AND_DELETE", true);
        startService(intent);
    }

    /**
     * A receiver that listens for AudioCacheUpdaters to update the cache
     */

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        /**
         * When an action is received from {@link AudioCacheUpdater},
         * respond to it immediately.
         *
         * @param context the context that called the receiver
         * @param intent the intent that has been broadcast
         *
         */

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.elvania.jostenan.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.elvania.jostenan.extra.KEY");
                if (key == null || key.length() <= 0) {
                    return;
                }

                String path = intent.getStringExtra("com.elvania.jostenan.extra.PATH");

                // if autoplay is enabled, send its intent
                boolean autoplay = intent.getBooleanExtra("com.elvania.jostenan.extra.AUTOPLAY", false);
                if (autoplay) {
                    PendingIntent pending = intent.getParcelableExtra("com.elvania.jostenan.extra.AUTOPLAY_INTENT");
                    if (pending != null) {
                        try {
                            pending.send();
                        } catch (PendingIntent.CanceledException ex) {
                            // failed to send
                        }
                    }
                }

                // Autoplay runs whether or not the key was tracked. Only tracked keys lower the
                // active count.
                boolean wasQueued = isQueued(key);
                if (wasQueued) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    broadcastDownloaded(key, path);
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                } else {
                    broadcastDownloaded(key, path);
                }
            }

            if ("com.elvania.jostenan.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.elvania.jostenan.extra.KEY");
                if (key == null || key.length() <= 0) {
                    return;
                }

                boolean wasQueued = isQueued(key);
                if (wasQueued) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }

            if ("com.elvania.jostenan.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.elvania.jostenan.extra.KEY");
                if (key == null || key.length() <= 0) {
                    return;
                }

                boolean wasQueued = isQueued(key);
                if (wasQueued) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }
}
