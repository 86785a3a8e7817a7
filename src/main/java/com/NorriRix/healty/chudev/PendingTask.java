/*
 * Declares no methods itself; its nested StatusListener is called with a cache key and the state
 * it moved to.
 */
package com.NorriRix.healty.chudev;

/**
 * Marks a part that holds pending cache work, and carries the listener for cache state changes.
 */
public interface PendingTask {
    interface StatusListener {
        void onStateChanged(String key, CacheItem.CacheState state);
    }
}
