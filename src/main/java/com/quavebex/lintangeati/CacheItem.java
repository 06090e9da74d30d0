package com.quavebex.lintangeati;

/**
 * The cache's entry for one track: whether its file is downloaded, where, and its status.
 */
public class CacheItem {
    enum Status {NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED}

    boolean cached;
    /** The file's name in the cache directory; AudioCacheMap.getPath gives its full path. */
    String filePath;
    Status status = Status.NONE;
    /** The stored playback position, which rewind resets to 0. */
    int progress;

    static CacheItem empty() {
        return new CacheItem();
    }
}
