package com.alvinor.wassouf.aghanisouriamp3;

/**
 * Told when the status of a cache entry changes.
 */
public interface StatusListener {
    /**
     * Called with the entry's key and the status it now has.
     */
    void onStatusChanged(String key, CacheItem.CacheStatus status);
}
