package com.elvania.jostenan;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * Reads a cache file of the app's files folder (extra FILENAME) and registers its map under that
 * name with AudioCacheService, then broadcasts
 * com.elvania.jostenan.AudioCacheLoader.broadcast.LOADED, FILE_NOT_FOUND, CANCELLED (the service
 * was stopped during the load) or ERROR, with FILENAME and MERGE_AND_DELETE as requested.
 */
public class AudioCacheLoader extends IntentService {
    private volatile boolean stopped;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.elvania.jostenan.extra.FILENAME");
        String action;
        try {
            File file = getFileStreamPath(filename);
            if (!file.exists()) {
                action = "com.elvania.jostenan.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
            } else {
                AudioCacheMap map = AudioCacheMap.readFrom(file);
                if (stopped) {
                    action = "com.elvania.jostenan.AudioCacheLoader.broadcast.CANCELLED";
                } else {
                    AudioCacheService.registerMap(filename, map);
                    action = "com.elvania.jostenan.AudioCacheLoader.broadcast.LOADED";
                }
            }
        } catch (IOException | RuntimeException ex) {
            action = "com.elvania.jostenan.AudioCacheLoader.broadcast.ERROR";
        }
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.elvania.jostenan.extra.FILENAME", filename);
        reply.putExtra("com.elvania.jostenan.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.elvania.jostenan.extra.MERGE_AND_DELETE", false));
        android.support.v4.content.LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }
}
