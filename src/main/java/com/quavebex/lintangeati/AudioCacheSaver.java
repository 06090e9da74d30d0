package com.quavebex.lintangeati;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

/**
 * Writes the cache map registered under FILENAME to that file in the app's files folder. With no
 * map registered there is nothing to write, and the save is reported CANCELLED.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // It is started with startForegroundService, so it goes to the foreground at once. The
        // channel is the one AudioCacheService creates.
        startForeground(5, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download).build());
        String file = intent.getStringExtra("com.quavebex.lintangeati.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(file);
        String result = "CANCELLED";
        if (cache != null) {
            try {
                write(cache, openFileOutput(file, MODE_PRIVATE));
                result = "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent done = new Intent("com.quavebex.lintangeati.AudioCacheSaver.broadcast." + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra("com.quavebex.lintangeati.extra.FILENAME", file);
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }

    /**
     * The file holds the number of entries, then for each its key, cached flag, file name, status
     * and playback position. AudioCacheLoader.read reads it back.
     */
    static void write(AudioCacheMap cache, OutputStream out) throws IOException {
        DataOutputStream data = new DataOutputStream(new BufferedOutputStream(out));
        try {
            synchronized (cache) {
                data.writeInt(cache.items.size());
                for (Map.Entry<String, CacheItem> entry : cache.items.entrySet()) {
                    CacheItem item = entry.getValue();
                    data.writeUTF(entry.getKey());
                    data.writeBoolean(item.cached);
                    data.writeUTF(item.filePath != null ? item.filePath : "");
                    data.writeUTF(item.status.name());
                    data.writeInt(item.progress);
                }
            }
        } finally {
            data.close();
        }
    }
}
