package com.elvania.jostenan;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status page ("/7.html" on the stream's host and port) of a live stream's server. The
 * page holds one line, "currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,
 * bitrate,songtitle", wrapped in HTML tags; the song title may itself hold commas.
 */
class LiveStreamInfoTask extends TrackInfoTask<String, StreamMetadata> {
    /** The status page can't be had: an IO error or an answer other than 200. */
    static final int ERROR_UNAVAILABLE = -1;
    /** The page is no status page. */
    static final int ERROR_NOT_STATUS_PAGE = -3;

    private static final int TIMEOUT_MS = 10000;
    /** A status page is one short line; reading stops after this many bytes. */
    private static final int MAX_PAGE_BYTES = 65536;

    /** Told the result on the main thread. */
    interface Listener {
        void onStreamMetadata(StreamMetadata metadata);

        /**
         * @param url the stream url whose status page failed
         * @param code ERROR_UNAVAILABLE or ERROR_NOT_STATUS_PAGE
         */
        void onError(String url, int code);
    }

    private final Listener listener;
    private String streamUrl;
    /**
     * Read only when the result is null.
     */
    private int errorCode;

    LiveStreamInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamMetadata doInBackground(String... urls) {
        // Without a url, readStatusPage throws and the result is ERROR_UNAVAILABLE.
        streamUrl = urls.length > 0 ? urls[0] : null;
        String page;
        try {
            page = readStatusPage(streamUrl);
        } catch (IOException | RuntimeException e) {
            errorCode = ERROR_UNAVAILABLE;
            return null;
        }
        // A null page means the server answered with a status other than 200.
        if (page == null) {
            errorCode = ERROR_UNAVAILABLE;
            return null;
        }
        StreamMetadata metadata = parse(page);
        if (metadata == null) {
            errorCode = ERROR_NOT_STATUS_PAGE;
        }
        return metadata;
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        if (listener == null) {
            return;
        }
        if (metadata != null) {
            listener.onStreamMetadata(metadata);
        } else {
            listener.onError(streamUrl, errorCode);
        }
    }

    /** @return the body of the stream server's status page, or null when it answers other than 200 */
    private static String readStatusPage(String streamUrl) throws IOException {
        URL stream = new URL(streamUrl);
        URL status = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
        HttpURLConnection connection = (HttpURLConnection) status.openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int count;
                // The limit is checked before each read, so the body can go past MAX_PAGE_BYTES by
                // up to one buffer (4095 bytes).
                while (out.size() < MAX_PAGE_BYTES && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
                return out.toString("UTF-8");
            }
        } finally {
            connection.disconnect();
        }
    }

    /** @return the metadata of a status page, or null when the page is none */
    static StreamMetadata parse(String page) {
        // Tags are removed first, then the text is split into at most 7 parts, so commas in the
        // song title stay in the last field. "<body>12,1,40,100,30,128,Artist, Song</body>" gives
        // the title "Artist, Song".
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        // A count that isn't a whole number makes the page no status page.
        try {
            StreamMetadata metadata = new StreamMetadata(fields[6].trim());
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.status = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
            return metadata;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
