package com.elvania.jostenan;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags (title, album, artist, year) of a remote track file from its url. A track whose
 * tags can't be read is reported with empty tags, so the dialog shows the item's own title and
 * description.
 */
class UrlInfoTask extends TrackInfoTask<String, String[]> {
    private final TrackInfoTask.Listener listener;

    UrlInfoTask(TrackInfoTask.Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(String... urls) {
        // Only the first url is read. No url, or an empty one, gives null tags without touching
        // the retriever.
        String url = urls.length > 0 ? urls[0] : null;
        if (url == null || url.length() == 0) {
            return null;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The overload with a header map takes a network url. The map is empty, so no extra
            // headers are sent.
            retriever.setDataSource(url, new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // A url the retriever can't open or read gives null, the same as no url.
            release(retriever);
            return null;
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        report(listener, tags);
    }
}
