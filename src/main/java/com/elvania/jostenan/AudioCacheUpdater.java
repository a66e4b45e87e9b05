package com.elvania.jostenan;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * Marks a download as complete in a cache file that is not the current one. Action
 * com.elvania.jostenan.AudioCacheUpdater.action.SET_DOWNLOADED with extras AUDIO_CACHE_FILENAME,
 * KEY and PATH: the file's map (the registered one, else read from the app's files folder) gets
 * the key's file at PATH, complete and DOWNLOADED, and is written back. Then
 * com.elvania.jostenan.AudioCacheUpdater.broadcast.SAVED, CANCELLED (the service was stopped
 * first) or ERROR is broadcast with all the extras of the request. It is started as a foreground
 * service.
 */
public class AudioCacheUpdater extends IntentService {
    /**
     * Set on the main thread in onDestroy and read by the worker thread in onHandleIntent, so it
     * has to be volatile. Once it is set, any request handled afterwards is answered with
     * CANCELLED and leaves the file untouched.
     */
    private volatile boolean stopped;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs for every start request, before it is queued for the worker, so the
        // notification is up while the request waits.
        startForeground(R.id.audio_download_notification, AudioCacheSaver.buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !"com.elvania.jostenan.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.elvania.jostenan.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.elvania.jostenan.extra.KEY");
        String path = intent.getStringExtra("com.elvania.jostenan.extra.PATH");
        String action;
        // A missing or empty extra is answered with ERROR, and no file is read or written.
        if (filename == null || filename.length() == 0 || key == null || key.length() == 0
                || path == null || path.length() == 0) {
            action = "com.elvania.jostenan.AudioCacheUpdater.broadcast.ERROR";
        } else if (stopped) {
            action = "com.elvania.jostenan.AudioCacheUpdater.broadcast.CANCELLED";
        } else {
            try {
                // Waits until the loader is finished with this file. An interrupt while waiting is
                // answered with ERROR.
                AudioCacheLoader.awaitLoad(filename);
                File file = getFileStreamPath(filename);
                AudioCacheMap map = AudioCacheService.getMap(filename);
                if (map == null) {
                    // When no map is registered and there is no file yet, a new map of the default
                    // size is written. The file then holds only this key.
                    map = file.exists() ? AudioCacheMap.readFrom(file)
                            : new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
                // A registered map is changed in place, so it keeps these three changes even when
                // writeTo fails and ERROR is sent.
                map.setPath(key, path);
                map.setComplete(key, true);
                map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
                map.writeTo(file);
                action = "com.elvania.jostenan.AudioCacheUpdater.broadcast.SAVED";
            } catch (IOException | InterruptedException | RuntimeException ex) {
                action = "com.elvania.jostenan.AudioCacheUpdater.broadcast.ERROR";
            }
        }
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // The reply carries every extra of the request, so receivers can tell which key and path
        // it answers.
        reply.putExtras(intent);
        android.support.v4.content.LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    @Override
    public void onDestroy() {
        stopped = true;
        stopForeground(true);
        super.onDestroy();
    }
}
