package com.alvinor.wassouf.aghanisouriamp3;

/**
 * One entry of an AudioCacheMap: whether the download is kept, its file name in the map's
 * directory, its status and its progress.
 */
public class CacheItem {
    public boolean cached;
    public String filename;
    public CacheStatus status = CacheStatus.NONE;
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * The download and playback states of a cache entry.
     */
    public enum CacheStatus {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }
}
