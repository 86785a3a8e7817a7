/*
 * Mutable record for one cached audio entry, whose public fields callers read and set directly. A
 * new entry starts with state NONE, no file name, not downloaded, and zero progress and position.
 */
package com.NorriRix.healty.chudev;

/**
 * One entry of an AudioCacheMap: the name of the cached file inside the cache directory, whether
 * it is completely downloaded, its state, the download progress and the saved playback position.
 */
public class CacheItem {
    public boolean downloaded;
    public String fileName;
    public CacheState state = CacheState.NONE;
    public int progress;
    public int savedPosition;

    /**
     * A fresh entry that is not in any map.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }
}
