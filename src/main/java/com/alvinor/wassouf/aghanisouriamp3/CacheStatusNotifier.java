package com.alvinor.wassouf.aghanisouriamp3;

/**
 * Marks a component that reports the status of cache entries (AudioCacheService broadcasts
 * STATUS_CHANGE).
 */
public interface CacheStatusNotifier {
}
