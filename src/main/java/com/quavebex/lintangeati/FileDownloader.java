package com.quavebex.lintangeati;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one download at a time. Its broadcasts (DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED, ERROR) echo the start intent's extras, so AudioCacheService gets
 * back the cache file, autoplay request and timestamp it sent.
 */
public class FileDownloader extends IntentService {
    /** Keys of downloads started and not yet finished, and those of them asked to stop. */
    private final Set<String> queued = Collections.synchronizedSet(new HashSet<String>());
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * CANCEL is taken here, at once, because the worker thread may be busy with the very download
     * it stops.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String key = intent.getStringExtra("com.quavebex.lintangeati.extra.FROM_URI");
        if ("com.quavebex.lintangeati.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            if (queued.contains(key)) {
                cancelled.add(key);
            }
        } else {
            queued.add(key);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ("com.quavebex.lintangeati.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        String key = intent.getStringExtra("com.quavebex.lintangeati.extra.FROM_URI");
        File file = new File(intent.getStringExtra("com.quavebex.lintangeati.extra.TO_PATH"));
        String result = "CANCELLED";
        String message = null;
        try {
            if (!cancelled.contains(key)) {
                broadcast(new Intent("com.quavebex.lintangeati.FileDownloader.broadcast.DOWNLOADING"), intent);
                HttpURLConnection connection = (HttpURLConnection) new URL(key).openConnection();
                connection.setRequestProperty("Accept", intent.getStringExtra("com.quavebex.lintangeati.extra.ACCEPT_HEADER"));
                int code = connection.getResponseCode();
                String type = connection.getContentType() != null ? connection.getContentType().split(";")[0].trim() : "";
                ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.quavebex.lintangeati.extra.UNACCEPTABLE_MIME_TYPES");
                if (code / 100 != 2) {
                    result = "ERROR";
                    message = getString(R.string.download_failed, code + " " + connection.getResponseMessage());
                } else if (unacceptable != null && unacceptable.contains(type)) {
                    result = "ERROR";
                    message = getString(R.string.download_unacceptable_type, type);
                } else {
                    copy(connection, file, key, intent);
                    if (!cancelled.contains(key)) {
                        result = "DOWNLOADED";
                    }
                }
                connection.disconnect();
            }
        } catch (IOException e) {
            result = "ERROR";
            message = getString(R.string.download_failed, e.toString());
        }
        // A download that did not finish leaves no part of its file behind.
        if (!"DOWNLOADED".equals(result)) {
            file.delete();
        }
        queued.remove(key);
        cancelled.remove(key);
        Intent done = new Intent("com.quavebex.lintangeati.FileDownloader.broadcast." + result);
        if (message != null) {
            done.putExtra("com.quavebex.lintangeati.extra.ERROR_MESSAGE", message);
        }
        broadcast(done, intent);
    }

    /**
     * Writes the response to file until it ends or the key is cancelled, reporting PROGRESS at
     * most twice a second.
     */
    private void copy(HttpURLConnection connection, File file, String key, Intent intent) throws IOException {
        long total = connection.getContentLength();
        long bytes = 0;
        long reported = 0;
        InputStream in = connection.getInputStream();
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0 && !cancelled.contains(key); ) {
                out.write(buffer, 0, n);
                bytes += n;
                if (System.currentTimeMillis() - reported >= 500) {
                    reported = System.currentTimeMillis();
                    Intent progress = new Intent("com.quavebex.lintangeati.FileDownloader.broadcast.PROGRESS");
                    progress.putExtra("com.quavebex.lintangeati.extra.PROGRESS_BYTES", bytes);
                    progress.putExtra("com.quavebex.lintangeati.extra.TOTAL_BYTES", total);
                    broadcast(progress, intent);
                }
            }
        } finally {
            out.close();
            in.close();
        }
    }

    private void broadcast(Intent broadcast, Intent intent) {
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
