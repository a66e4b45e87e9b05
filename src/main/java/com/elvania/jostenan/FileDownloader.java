package com.elvania.jostenan;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads files over HTTP for AudioCacheService, one after another, into a temporary file that
 * is renamed to the target path once complete. Each step is broadcast locally:
 * com.elvania.jostenan.FileDownloader.broadcast.DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED and
 * ERROR, each with the FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME of the request.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.elvania.jostenan.FileDownloader.action.CANCEL";

    /**
     * The time of each cancel request by url. A download asked for up to that time is cancelled;
     * the request is forgotten once the worker reaches it, as every earlier download is done then.
     */
    private final Map<String, Long> cancels = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /** Takes a cancel request at once, so the download it names stops between two chunks. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String from = intent.getStringExtra("com.elvania.jostenan.extra.FROM_URI");
            if (from != null) {
                // Uses the sender's time or, when it gives none, the time the cancel arrived. It
                // is written back into the intent, so the later removal matches exactly this
                // entry.
                long time = intent.getLongExtra("com.elvania.jostenan.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.elvania.jostenan.extra.TIMESTAMP", time);
                // A newer cancel of the same url replaces the older one. Every download of that
                // url asked for up to this time counts as cancelled.
                cancels.put(from, time);
            }
        }
        // The cancel intent still goes to the worker queue, so its entry is removed only after
        // every earlier download has been handled.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String from = intent.getStringExtra("com.elvania.jostenan.extra.FROM_URI");
        if (ACTION_CANCEL.equals(intent.getAction())) {
            if (from != null) {
                // Removes the entry only while it still holds this request's time, so a later
                // cancel of the same url stays in force.
                cancels.remove(from, intent.getLongExtra("com.elvania.jostenan.extra.TIMESTAMP", 0L));
            }
            return;
        }
        String to = intent.getStringExtra("com.elvania.jostenan.extra.TO_PATH");
        if (from == null || from.length() == 0 || to == null || to.length() == 0) {
            broadcast("com.elvania.jostenan.FileDownloader.broadcast.ERROR", intent, null);
            return;
        }
        // A request without a timestamp counts as 0, so any cancel of its url cancels it.
        long timestamp = intent.getLongExtra("com.elvania.jostenan.extra.TIMESTAMP", 0L);
        if (isCancelled(from, timestamp)) {
            broadcast("com.elvania.jostenan.FileDownloader.broadcast.CANCELLED", intent, null);
            return;
        }
        File target = new File(to);
        // Without OVERWRITE, an existing target counts as downloaded and no request is made.
        if (!intent.getBooleanExtra("com.elvania.jostenan.extra.OVERWRITE", false) && target.exists()) {
            broadcast("com.elvania.jostenan.FileDownloader.broadcast.DOWNLOADED", intent, null);
            return;
        }
        broadcast("com.elvania.jostenan.FileDownloader.broadcast.DOWNLOADING", intent, null);

        // The bytes go to a ".part" file beside the target, so the target path never holds a
        // partial download.
        File part = new File(to + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(from).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = intent.getStringExtra("com.elvania.jostenan.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any status outside 2xx goes to the catch below, which broadcasts ERROR without a
            // message.
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code);
            }
            String type = connection.getContentType();
            // Only the media type is compared, lower-cased: "Audio/MPEG; charset=x" becomes
            // "audio/mpeg". A missing Content-Type becomes "".
            type = type != null ? type.split(";")[0].trim().toLowerCase(Locale.ROOT) : "";
            ArrayList<String> refused = intent.getStringArrayListExtra("com.elvania.jostenan.extra.UNACCEPTABLE_MIME_TYPES");
            // A refused type ends with an ERROR that carries a message; nothing has been written
            // yet, and finally still disconnects.
            if (refused != null && refused.contains(type)) {
                broadcast("com.elvania.jostenan.FileDownloader.broadcast.ERROR", intent,
                        "The server sent " + type + ", not audio: " + from);
                return;
            }

            // An unknown length (-1) becomes 0 and is sent as TOTAL_BYTES 0.
            long total = Math.max(connection.getContentLengthLong(), 0L);
            // a progress report for each percent, or for each 256 KB when the size is unknown
            long step = total > 0 ? Math.max(total / 100, 16384L) : 262144L;
            // done counts the bytes written; reported holds that count as of the last PROGRESS
            // broadcast.
            long done = 0;
            long reported = 0;
            boolean cancelled = false;
            // mkdirs' result is not checked: if the folder can't be made, opening the part file
            // fails and the download ends with ERROR.
            File directory = target.getParentFile();
            if (directory != null) {
                directory.mkdirs();
            }
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[16384];
                int count;
                // The cancel check comes before each read, so a cancel stops the download within
                // one 16 KB chunk, or after a stalled read of up to the 30 s read timeout.
                while (!(cancelled = isCancelled(from, timestamp)) && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    done += count;
                    if (done - reported >= step) {
                        reported = done;
                        broadcastProgress(intent, done, total);
                    }
                }
            }
            // A cancelled download leaves no part file and does not touch the target.
            if (cancelled) {
                part.delete();
                broadcast("com.elvania.jostenan.FileDownloader.broadcast.CANCELLED", intent, null);
                return;
            }
            // Makes the last PROGRESS carry the final byte count unless the last step already sent
            // it. An empty body sends no PROGRESS at all.
            if (reported != done) {
                broadcastProgress(intent, done, total);
            }
            // The download appears at the target only through this rename; a failed rename goes to
            // the catch like any other error.
            if (!part.renameTo(target)) {
                throw new IOException("Unable to rename " + part);
            }
            broadcast("com.elvania.jostenan.FileDownloader.broadcast.DOWNLOADED", intent, null);
        } catch (IOException | RuntimeException ex) {
            part.delete();
            broadcast("com.elvania.jostenan.FileDownloader.broadcast.ERROR", intent, null);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private boolean isCancelled(String from, long timestamp) {
        Long cancelTime = cancels.get(from);
        // A download is cancelled when it was asked for no later than the cancel. One asked for
        // after the cancel runs.
        return cancelTime != null && timestamp <= cancelTime;
    }

    private void broadcastProgress(Intent request, long done, long total) {
        Intent intent = report("com.elvania.jostenan.FileDownloader.broadcast.PROGRESS", request);
        intent.putExtra("com.elvania.jostenan.extra.PROGRESS_BYTES", done);
        intent.putExtra("com.elvania.jostenan.extra.TOTAL_BYTES", total);
        send(intent);
    }

    /**
     * @param action the broadcast: DOWNLOADING, DOWNLOADED, CANCELLED or ERROR
     * @param errorMessage the text of an error to show, or null
     */
    private void broadcast(String action, Intent request, String errorMessage) {
        Intent intent = report(action, request);
        // Only DOWNLOADED passes on the request's autoplay flag and autoplay intent.
        if ("com.elvania.jostenan.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
            intent.putExtra("com.elvania.jostenan.extra.AUTOPLAY",
                    request.getBooleanExtra("com.elvania.jostenan.extra.AUTOPLAY", false));
            Parcelable autoplayIntent = request.getParcelableExtra("com.elvania.jostenan.extra.AUTOPLAY_INTENT");
            if (autoplayIntent != null) {
                intent.putExtra("com.elvania.jostenan.extra.AUTOPLAY_INTENT", autoplayIntent);
            }
        }
        if (errorMessage != null) {
            intent.putExtra("com.elvania.jostenan.extra.ERROR_MESSAGE", errorMessage);
        }
        send(intent);
    }

    private Intent report(String action, Intent request) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elvania.jostenan.extra.FROM_URI",
                request.getStringExtra("com.elvania.jostenan.extra.FROM_URI"));
        intent.putExtra("com.elvania.jostenan.extra.TO_PATH",
                request.getStringExtra("com.elvania.jostenan.extra.TO_PATH"));
        intent.putExtra("com.elvania.jostenan.extra.AUDIO_CACHE_FILENAME",
                request.getStringExtra("com.elvania.jostenan.extra.AUDIO_CACHE_FILENAME"));
        return intent;
    }

    private void send(Intent intent) {
        // A local broadcast reaches only receivers in this app's process.
        android.support.v4.content.LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
