package com.elvania.jostenan;

/**
 * The calls that change the state of a track in the offline cache. Keys are track urls.
 */
public interface AudioCacheApi {
    void setStatus(String key, CacheItem.CacheStatus status);

    /** Marks the track's file as complete on disk or not. */
    void setComplete(String key, boolean complete);

    /** Sets the track's progress: the download progress or the saved playback position. */
    void setProgress(String key, int progress);

    /**
     * Changes the progress and the status in one call instead of two separate updates.
     */
    void setProgressStatus(String key, int progress, CacheItem.CacheStatus status);
}
