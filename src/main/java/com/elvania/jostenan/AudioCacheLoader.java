package com.elvania.jostenan;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a cache file of the app's files folder (extra FILENAME) and registers its map under that
 * name with AudioCacheService, then broadcasts
 * com.elvania.jostenan.AudioCacheLoader.broadcast.LOADED, FILE_NOT_FOUND, CANCELLED (the service
 * was stopped during the load) or ERROR, with FILENAME and MERGE_AND_DELETE as requested.
 */
public class AudioCacheLoader extends IntentService {
    /** The files whose load has been asked for and has not ended; a save of one waits for it. */
    private static final List<String> loading = new ArrayList<>();

    /**
     * Set by onDestroy on the main thread and read on the worker thread, hence volatile.
     */
    private volatile boolean stopped;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /** Waits until no load of the file is pending, so that a save never writes a file before it is read. */
    static void awaitLoad(String filename) throws InterruptedException {
        synchronized (loading) {
            while (loading.contains(filename)) {
                // wait() releases the lock. The finally block of onHandleIntent and forgetLoads
                // wake the waiters.
                loading.wait();
            }
        }
    }

    /** A new loader has no load pending: those of an earlier one ended with it. */
    @Override
    public void onCreate() {
        super.onCreate();
        forgetLoads();
    }

    /** Counts the load as pending from its start request on, before any later save's request. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent registers nothing; onHandleIntent ignores it too.
        if (intent != null) {
            synchronized (loading) {
                // This runs on the main thread as the request arrives. A file asked for twice is
                // listed twice, and each ended load removes one copy, so a save waits for both
                // loads.
                loading.add(intent.getStringExtra("com.elvania.jostenan.extra.FILENAME"));
            }
        }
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
            // A name with a path separator makes getFileStreamPath throw IllegalArgumentException,
            // which is reported as ERROR.
            File file = getFileStreamPath(filename);
            if (!file.exists()) {
                action = "com.elvania.jostenan.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
            } else {
                AudioCacheMap map = AudioCacheMap.readFrom(file);
                // A map read after the service was destroyed is not registered.
                if (stopped) {
                    action = "com.elvania.jostenan.AudioCacheLoader.broadcast.CANCELLED";
                } else {
                    AudioCacheService.registerMap(filename, map);
                    action = "com.elvania.jostenan.AudioCacheLoader.broadcast.LOADED";
                }
            }
        } catch (IOException | RuntimeException ex) {
            action = "com.elvania.jostenan.AudioCacheLoader.broadcast.ERROR";
        } finally {
            // The name is removed and the waiters woken on every outcome, so a save never waits
            // forever on a failed load.
            synchronized (loading) {
                loading.remove(filename);
                loading.notifyAll();
            }
        }
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.elvania.jostenan.extra.FILENAME", filename);
        // Echoed back as given, or false when absent.
        reply.putExtra("com.elvania.jostenan.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.elvania.jostenan.extra.MERGE_AND_DELETE", false));
        android.support.v4.content.LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    @Override
    public void onDestroy() {
        // Set before super.onDestroy so that a load in progress sees it.
        stopped = true;
        super.onDestroy();
        forgetLoads();
    }

    /** The loads still queued are dropped with the service that held them. */
    private static void forgetLoads() {
        synchronized (loading) {
            loading.clear();
            loading.notifyAll();
        }
    }
}
