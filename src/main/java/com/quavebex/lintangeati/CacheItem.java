package com.quavebex.lintangeati;

/**
 * The cache's entry for one track: whether its file is downloaded, where, and its status.
 */
public class CacheItem {
    enum Status {NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED}

    boolean cached;
    String filePath;
    Status status = Status.NONE;

    static CacheItem empty() {
        return new CacheItem();
    }
}
