package com.quavebex.lintangeati;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache entries of one cache file, by key.
 */
public class AudioCacheMap {
    interface DeleteListener {
        void onDeleted(String key, String path, boolean ok);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * The folder that downloads go to, set by AudioCacheService in onCreate. Entries keep only the
     * file's name in it.
     */
    static String directory = "";

    AudioCache.Listener statusListener;
    DeleteListener deleteListener;
    /** Kept in order of use, so the least recently used entries are dropped first. */
    final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true);
    private final int capacity;

    AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /**
     * Over capacity the least recently used entries are dropped, and their files are deleted and
     * reported through deleteListener.
     */
    private void put(String key, CacheItem item) {
        items.put(key, item);
        Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
        while (items.size() > capacity && it.hasNext()) {
            Map.Entry<String, CacheItem> eldest = it.next();
            it.remove();
            String name = eldest.getValue().filePath;
            File file = new File(directory, name != null ? name : "");
            if (name != null && name.length() > 0 && file.exists()) {
                boolean ok = file.delete();
                if (deleteListener != null) {
                    deleteListener.onDeleted(eldest.getKey(), file.getPath(), ok);
                }
            }
        }
    }

    /**
     * A key seen for the first time gets an empty entry.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            put(key, item);
        }
        return item;
    }

    synchronized void setStatus(String key, CacheItem.Status status) {
        CacheItem item = obtain(key);
        if (item.status != status) {
            item.status = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    }

    synchronized void setFlag(String key, boolean cached) {
        obtain(key).cached = cached;
    }

    synchronized void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    synchronized void setProgressStatus(String key, int progress, CacheItem.Status status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    synchronized CacheItem.Status getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.status : CacheItem.Status.NONE;
    }

    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    synchronized boolean isLoaded(String key) {
        return items.containsKey(key);
    }

    synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    /**
     * Gives the full path of the key's file. A name that is no key is taken as a file name in the
     * cache directory, so an entry's filePath resolves as well. No file gives "".
     */
    synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        String name = item != null ? item.filePath : key;
        return name != null && name.length() > 0 ? new File(directory, name).getPath() : "";
    }

    synchronized void setPath(String key, String path) {
        obtain(key).filePath = new File(path).getName();
    }

    synchronized String getFile(String key) {
        CacheItem item = items.get(key);
        return item != null && item.filePath != null ? item.filePath : "";
    }

    /**
     * Names the file after the key's last path segment, numbered while that name is taken by a
     * file or another entry.
     */
    synchronized String createPath(String key) {
        String name = key.substring(key.lastIndexOf('/') + 1).replaceAll("[?#].*", "");
        if (name.length() == 0) {
            name = "audio";
        }
        String candidate = name;
        for (int i = 1; new File(directory, candidate).exists() || isUsed(candidate); i++) {
            candidate = i + "_" + name;
        }
        return new File(directory, candidate).getPath();
    }

    private boolean isUsed(String name) {
        for (CacheItem item : items.values()) {
            if (name.equals(item.filePath)) {
                return true;
            }
        }
        return false;
    }

    String getDirectory() {
        return directory;
    }

    /**
     * Takes the other map's entries, except where an entry here has its file and the other's has
     * not.
     */
    void mergeFrom(AudioCacheMap other) {
        ArrayList<Map.Entry<String, CacheItem>> entries;
        synchronized (other) {
            entries = new ArrayList<Map.Entry<String, CacheItem>>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                CacheItem mine = items.get(entry.getKey());
                if (mine == null || !mine.cached || entry.getValue().cached) {
                    put(entry.getKey(), entry.getValue());
                }
            }
        }
    }
}
