package com.elvania.jostenan;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags (title, album, artist, year) of an asset track bundled with the app. The task is
 * executed with the asset's descriptor and closes it when done. A track whose tags can't be read is
 * reported with empty tags, so the dialog shows the item's own title and description.
 */
class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, String[]> {
    private final TrackInfoTask.Listener listener;

    AssetInfoTask(TrackInfoTask.Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... fds) {
        // An empty argument list or a null first descriptor gives a null result.
        AssetFileDescriptor fd = fds.length > 0 ? fds[0] : null;
        if (fd == null) {
            return null;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An asset descriptor covers a range of a larger file, so the start offset and length
            // pick out the track.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            release(retriever);
            return null;
        } finally {
            // The descriptor is closed on success and on failure alike.
            try {
                fd.close();
            } catch (Exception e) {
                // The descriptor is gone either way.
            }
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        report(listener, tags);
    }
}
