/*
 * Sets a track as a system sound from a worker thread, using the offline cache when the cache
 * service is reachable. onCreate binds the cache service, and the main-thread callback fills
 * cacheService and releases cacheConnected, which the worker reads later in getCachedFile. For
 * each intent, onHandleIntent calls setSound. setSound picks the folder and MediaStore flag for
 * the sound type, checks the track, names the file and calls copy. It then registers the file and
 * makes it the default, and checks that the setting took. Any failure ends as the ERROR broadcast
 * instead of an exception.
 */
package com.elvania.jostenan;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Makes a track the phone's ringtone, notification sound or alarm sound, one intent at a time on a
 * worker thread: the track (an asset of the playlist's folder, the offline cache's copy of a remote
 * file, or the remote file) is copied to the shared folder of that kind of sound, added to the
 * MediaStore as such and made the default. The outcome is broadcast locally as RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    static final String EXTRA_AUDIO_ITEM = "com.elvania.jostenan.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "com.elvania.jostenan.SetRingtoneService.AUDIO_FOLDER";
    /** A RingtoneManager type: TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. */
    static final String EXTRA_RINGTONE_TYPE = "com.elvania.jostenan.SetRingtoneService.RINGTONE_TYPE";
    /**
     * Carries the sound type back in EXTRA_RINGTONE_TYPE, so a listener can tell which sound was
     * set.
     */
    static final String ACTION_RINGTONE_SET = "com.elvania.jostenan.SetRingtoneService.RINGTONE_SET";
    /**
     * Sent with no extras, whatever the cause.
     */
    static final String ACTION_ERROR = "com.elvania.jostenan.SetRingtoneService.ERROR";

    /**
     * Used for both the connect and the read timeout of a download.
     */
    private static final int TIMEOUT_MS = 15000;

    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Counted down once, by the first connection, so any later wait returns at once.
     */
    private final CountDownLatch cacheConnected = new CountDownLatch(1);

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Only the binder of the app's cache service hands the service over.
            if (binder instanceof ServiceBinder) {
                // The weak reference may already be empty, leaving cacheService null; the track is
                // then downloaded.
                cacheService = (AudioCacheService) ((ServiceBinder<?>) binder).service.get();
            }
            // Released even for a foreign binder, so the worker does not wait out its full two
            // seconds.
            cacheConnected.countDown();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The latch stays open, so later lookups find no cache and fall back to the network.
            cacheService = null;
        }
    };

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // False when the bind fails; getCachedFile then skips the cache entirely.
        cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        // Unbinding a connection that was never bound throws, hence the guard.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is dropped without any broadcast.
        if (intent == null) {
            return;
        }
        // A missing type means the ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            setSound(intent.getParcelableExtra(EXTRA_AUDIO_ITEM),
                    intent.getStringExtra(EXTRA_AUDIO_FOLDER), type);
            result = new Intent(ACTION_RINGTONE_SET);
            result.putExtra(EXTRA_RINGTONE_TYPE, type);
        } catch (IOException | RuntimeException e) {
            result = new Intent(ACTION_ERROR);
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Copies the track to shared storage, adds it to the MediaStore and makes it the default sound.
     */
    private void setSound(AudioItem item, String folder, int type) throws IOException {
        String directory;
        String column;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                column = MediaStore.Audio.AudioColumns.IS_RINGTONE;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                column = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                column = MediaStore.Audio.AudioColumns.IS_ALARM;
                break;
            default:
                throw new IllegalArgumentException("Unknown sound type " + type);
        }
        // The type is checked before the track, so a bad type is the failure reported when both
        // are wrong.
        if (item == null || item.uri.length() == 0) {
            throw new IllegalArgumentException("No track to set");
        }
        if (item.source.isLiveStream()) {
            throw new IllegalArgumentException("A live stream can't be set as a sound: " + item.title);
        }
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Unable to create " + dir);
        }
        // For a uri ending "/tone.ogg?v=2", the name is "tone.ogg" after the query is cut, and the
        // extension is ".ogg"; a name like ".ogg" gets no extension, since the dot must come after
        // index 0.
        String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
        int query = name.indexOf('?');
        name = query >= 0 ? name.substring(0, query) : name;
        String extension = name.lastIndexOf('.') > 0 ? name.substring(name.lastIndexOf('.')) : "";
        String title = item.title.length() > 0 ? item.title : name;
        // Characters that paths forbid become underscores: the title "A/B: Mix" plus ".mp3" gives
        // "A_B_ Mix.mp3". The same title overwrites the earlier copy.
        File file = new File(dir, title.replaceAll("[\\\\/:*?\"<>|]", "_").trim() + extension);
        copy(item, folder, file);

        String path = file.getAbsolutePath();
        // Guessed from the extension alone; no extension yields null, and audio/mpeg is used.
        String mimeType = URLConnection.guessContentTypeFromName(file.getName());
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        values.put(column, true);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        // Picks the internal or external audio table from the file's path.
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        // A copy set before is replaced, not listed twice.
        getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        Uri uri = getContentResolver().insert(contentUri, values);
        if (uri == null) {
            // Without a MediaStore row, the plain file uri is set instead.
            uri = Uri.fromFile(file);
        }

        RuntimeException failure = null;
        try {
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (RuntimeException e) {
            // The setting may be written before the system fails to cache the sound.
            failure = e;
        }
        // Reading the setting back decides success, so a thrown failure after a successful write
        // still counts as set.
        if (!uri.equals(RingtoneManager.getActualDefaultRingtoneUri(this, type))) {
            throw new IOException(failure != null
                    ? String.valueOf(failure.getMessage())
                    : "The system did not take the sound " + uri);
        }
    }

    /** @return the offline cache's complete copy of a remote file, or null */
    private File getCachedFile(AudioItem item) throws IOException {
        // Tracks the cache can't hold, or a failed bind, go straight to the network.
        if (!item.isCacheable() || !cacheBound) {
            return null;
        }
        try {
            // The cache connects on the main thread, after onCreate.
            cacheConnected.await(2, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new IOException("Interrupted", e);
        }
        AudioCacheService cache = cacheService;
        // The cache's path counts only if a regular file is there.
        File cached = cache != null && cache.hasFile(item.uri) ? new File(cache.getFilePath(item.uri)) : null;
        return cached != null && cached.isFile() ? cached : null;
    }

    /**
     * Copies the asset (under the playlist folder), the cached copy or the remote file of the track
     * into file.
     */
    private void copy(AudioItem item, String folder, File file) throws IOException {
        HttpURLConnection connection = null;
        InputStream in;
        File cached;
        // Sources are tried in order: asset, then cached copy, then network.
        if (item.isAsset()) {
            in = getAssets().open(folder != null && folder.length() > 0
                    ? folder + "/" + item.uri
                    : item.uri);
        } else if ((cached = getCachedFile(item)) != null) {
            in = new FileInputStream(cached);
        } else {
            // A url whose connection is not HTTP fails this cast; the RuntimeException reaches
            // onHandleIntent as ERROR.
            connection = (HttpURLConnection) new URL(item.uri).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                // Disconnected here because the finally below is not yet in effect.
                connection.disconnect();
                throw new IOException("HTTP " + code + " for " + item.uri);
            }
            in = connection.getInputStream();
        }
        try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } catch (IOException e) {
            // A partial copy is removed so no truncated sound stays in the shared folder.
            file.delete();
            throw e;
        } finally {
            if (connection != null) {
                // Runs after both streams are closed by the try-with-resources.
                connection.disconnect();
            }
        }
    }
}
