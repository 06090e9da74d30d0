package com.quavebex.lintangeati;

/**
 * A cache of downloaded tracks, keyed by their URL.
 */
interface AudioCache {
    interface Listener {
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
