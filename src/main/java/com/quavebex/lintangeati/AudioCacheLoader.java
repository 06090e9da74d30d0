package com.quavebex.lintangeati;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache file FILENAME into a new map and registers it under that name, where
 * AudioCacheService takes it up on LOADED. The broadcasts echo the start intent's extras, so
 * MERGE_AND_DELETE comes back with them.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String file = intent.getStringExtra("com.quavebex.lintangeati.extra.FILENAME");
        String result = "LOADED";
        try {
            AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            read(cache, openFileInput(file));
            AudioCacheService.registerCache(file, cache);
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | IllegalArgumentException e) {
            result = "ERROR";
        }
        Intent done = new Intent("com.quavebex.lintangeati.AudioCacheLoader.broadcast." + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }

    /**
     * Reads what AudioCacheSaver.write wrote into cache.
     */
    static void read(AudioCacheMap cache, InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(new BufferedInputStream(in));
        try {
            for (int n = data.readInt(); n > 0; n--) {
                String key = data.readUTF();
                cache.setFlag(key, data.readBoolean());
                cache.setPath(key, data.readUTF());
                cache.setStatus(key, CacheItem.Status.valueOf(data.readUTF()));
                cache.setProgress(key, data.readInt());
            }
        } finally {
            data.close();
        }
    }
}
