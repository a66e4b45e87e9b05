package com.elvania.jostenan;

/**
 * The states a playlist manager reports while it loads, expands and saves a playlist.
 */
public enum PlaylistStatus {
    /**
     * Declaration order fixes each constant's ordinal, so reordering changes ordinal comparisons.
     */
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
