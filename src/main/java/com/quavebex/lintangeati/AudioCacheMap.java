package com.quavebex.lintangeati;

/**
 * The cache entries of one cache file, by key.
 */
public class AudioCacheMap {
    interface DeleteListener {
        void onDeleted(String key, String path, boolean ok);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    AudioCache.Listener statusListener;
    DeleteListener deleteListener;

    AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    void setStatus(String key, CacheItem.Status status) { throw new UnsupportedOperationException("issue 5: download cache"); }
    void setFlag(String key, boolean cached) { throw new UnsupportedOperationException("issue 5: download cache"); }
    void setProgress(String key, int progress) { throw new UnsupportedOperationException("issue 5: download cache"); }
    void setProgressStatus(String key, int progress, CacheItem.Status status) { throw new UnsupportedOperationException("issue 5: download cache"); }
    CacheItem.Status getStatus(String key) { throw new UnsupportedOperationException("issue 5: download cache"); }
    CacheItem getItem(String key) { throw new UnsupportedOperationException("issue 5: download cache"); }
    boolean isLoaded(String key) { throw new UnsupportedOperationException("issue 5: download cache"); }
    boolean isCached(String key) { throw new UnsupportedOperationException("issue 5: download cache"); }
    String getPath(String key) { throw new UnsupportedOperationException("issue 5: download cache"); }
    void setPath(String key, String path) { throw new UnsupportedOperationException("issue 5: download cache"); }
    String getFile(String key) { throw new UnsupportedOperationException("issue 5: download cache"); }
    String createPath(String key) { throw new UnsupportedOperationException("issue 5: download cache"); }
    String getDirectory() { throw new UnsupportedOperationException("issue 5: download cache"); }
    void mergeFrom(AudioCacheMap other) { throw new UnsupportedOperationException("issue 5: download cache"); }
}
