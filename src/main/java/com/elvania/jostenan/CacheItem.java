package com.elvania.jostenan;

/**
 * The state of one track in the offline cache: the name of its file in the cache directory,
 * whether that file is complete, the track's status and a progress value (the download progress or
 * the saved playback position).
 */
public class CacheItem {
    /** What is happening to a cached track. */
    public enum CacheStatus {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * Every track the cache doesn't hold shares this one item, so it must never be changed; copy
     * it with the copy constructor first.
     */
    private static final CacheItem EMPTY = new CacheItem();

    /** True when the file is complete on disk. */
    boolean available;
    /** The file name inside the cache directory, empty when the track has no file. */
    String fileName = "";
    CacheStatus status = CacheStatus.NONE;
    int progress;

    CacheItem() {
    }

    /**
     * A field-by-field copy. The String is shared, which is enough as Strings can't change.
     */
    CacheItem(CacheItem other) {
        available = other.available;
        fileName = other.fileName;
        status = other.status;
        progress = other.progress;
    }

    /** The shared item that stands for a track the cache doesn't hold. */
    static CacheItem empty() {
        return EMPTY;
    }
}
