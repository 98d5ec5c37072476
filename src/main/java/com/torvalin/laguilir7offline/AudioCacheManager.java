package com.torvalin.laguilir7offline;

/**
 * Implemented by the service that owns the download cache.
 */
public interface AudioCacheManager {
    interface StatusListener {
        /**
         * Called after each status is set, outside the map's lock.
         */
        void onStatusChanged(String fromUri, CacheItem.Status status);
    }
}
