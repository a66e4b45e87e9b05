package com.elvania.jostenan;

/**
 * Told when the status of a cached track changes.
 */
public interface StatusListener {
    /**
     * key names the cached track whose status changed; status is its new state.
     */
    void setStatus(String key, CacheItem.CacheStatus status);
}
