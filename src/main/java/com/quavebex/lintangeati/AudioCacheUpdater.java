package com.quavebex.lintangeati;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download finished for another cache file (SET_DOWNLOADED) in that file: the entry for
 * KEY gets PATH, is flagged cached and DOWNLOADED, and the file is written again. The map
 * registered for the file is used when there is one; otherwise the file is read, or begun when it
 * does not exist yet. The broadcasts echo the start intent's extras.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Started with startForegroundService, like AudioCacheSaver.
        startForeground(6, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download).build());
        String file = intent.getStringExtra("com.quavebex.lintangeati.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.quavebex.lintangeati.extra.KEY");
        String result = "SAVED";
        try {
            AudioCacheMap cache = AudioCacheService.getCache(file);
            if (cache == null) {
                cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                try {
                    AudioCacheLoader.read(cache, openFileInput(file));
                } catch (FileNotFoundException e) {
                }
            }
            cache.setPath(key, intent.getStringExtra("com.quavebex.lintangeati.extra.PATH"));
            cache.setFlag(key, true);
            cache.setStatus(key, CacheItem.Status.DOWNLOADED);
            AudioCacheSaver.write(cache, openFileOutput(file, MODE_PRIVATE));
        } catch (IOException | IllegalArgumentException e) {
            result = "ERROR";
        }
        Intent done = new Intent("com.quavebex.lintangeati.AudioCacheUpdater.broadcast." + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }
}
