package com.elvania.jostenan;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and tells its listener on the main thread whether they are gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    /** Told when the deletion has finished. */
    public interface DeleteListener {
        void onDeleteFinished(boolean deleted);
    }

    private final DeleteListener listener;

    FileDeleteTask(DeleteListener listener) {
        this.listener = listener;
    }

    /**
     * @param paths the full paths of the files to delete
     * @return true when none of the files is left
     */
    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            // Null or empty paths are skipped and don't make the result false.
            if (path == null || path.length() == 0) {
                continue;
            }
            File file = new File(path);
            // A file that is already gone counts as deleted. Only a failed delete of an existing
            // file makes the result false; no paths at all gives true.
            if (file.exists() && !file.delete()) {
                deleted = false;
            }
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        // The listener is optional; without one the files are still deleted.
        if (listener != null) {
            listener.onDeleteFinished(deleted);
        }
    }
}
