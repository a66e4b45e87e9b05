package com.elvania.jostenan;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Base of the tasks that look up a track's information in the background for the info dialog.
 * The screens keep the running task so they can cancel it when the progress dialog is cancelled.
 *
 * @param <P> what the task is executed with (an asset's descriptor or a url)
 * @param <R> what the lookup yields
 */
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
    /** Told the tags of a track file, on the main thread; a tag that is missing is "". */
    interface Listener {
        void onTrackInfo(String title, String album, String artist, String year);
    }

    /**
     * Reads the tags of the retriever's data source and releases the retriever.
     *
     * @return title, album, artist and year, each "" when missing
     */
    static String[] readTags(MediaMetadataRetriever retriever) {
        // extractMetadata returns null for a tag the file lacks.
        String[] tags = {
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)};
        for (int i = 0; i < tags.length; i++) {
            if (tags[i] == null) {
                tags[i] = "";
            }
        }
        // The retriever is released here, so callers must not use it after readTags.
        release(retriever);
        return tags;
    }

    /** Releases the retriever, ignoring a failure to do so. */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception e) {
            // Nothing more can be freed.
        }
    }

    /** Hands the tags to the listener; no tags (the lookup failed) are reported as "". */
    static void report(Listener listener, String[] tags) {
        // With no listener the result is dropped without error.
        if (listener == null) {
            return;
        }
        if (tags == null) {
            // Four empty tags keep the call below the same as for a track with no tags.
            tags = new String[]{"", "", "", ""};
        }
        // The index order matches readTags: title, album, artist, then year.
        listener.onTrackInfo(tags[0], tags[1], tags[2], tags[3]);
    }
}
