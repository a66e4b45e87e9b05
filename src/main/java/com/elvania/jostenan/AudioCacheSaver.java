package com.elvania.jostenan;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under a cache file name (extra FILENAME) to
 * that file of the app's files folder, then broadcasts
 * com.elvania.jostenan.AudioCacheSaver.broadcast.SAVED, CANCELLED (the service was stopped first)
 * or ERROR, with FILENAME. It is started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Set by onDestroy on the main thread and read on the worker thread, hence volatile.
     */
    private volatile boolean stopped;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The notification shown while a cache file is written. */
    static Notification buildNotification(Context context) {
        return new NotificationCompat.Builder(context.getApplicationContext(), "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This is called on the main thread for every start, before the intent waits in the queue,
        // since a service started in the foreground must call it promptly. The same id updates one
        // notification.
        startForeground(R.id.audio_download_notification, buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.elvania.jostenan.extra.FILENAME");
        String action;
        try {
            // The map of a file still being loaded is the one that its load registers.
            AudioCacheLoader.awaitLoad(filename);
            AudioCacheMap map = AudioCacheService.getMap(filename);
            // With no map registered, the file is left untouched.
            if (map == null) {
                action = "com.elvania.jostenan.AudioCacheSaver.broadcast.ERROR";
            } else if (stopped) {
                action = "com.elvania.jostenan.AudioCacheSaver.broadcast.CANCELLED";
            } else {
                map.writeTo(getFileStreamPath(filename));
                action = "com.elvania.jostenan.AudioCacheSaver.broadcast.SAVED";
            }
        } catch (IOException | InterruptedException | RuntimeException ex) {
            action = "com.elvania.jostenan.AudioCacheSaver.broadcast.ERROR";
        }
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.elvania.jostenan.extra.FILENAME", filename);
        android.support.v4.content.LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    @Override
    public void onDestroy() {
        stopped = true;
        // true removes the notification as well.
        stopForeground(true);
        super.onDestroy();
    }
}
