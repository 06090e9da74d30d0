/*
 * Keeps an in-memory audio download cache for one named cache file and drives separate services
 * that download files and that load, save and update cache files, all through local broadcasts.
 * Callers bind through onBind or send intents to onStartCommand to download or delete items.
 * download marks an item QUEUED, starts FileDownloader and raises a foreground notification. Four
 * inner receivers turn those services' result broadcasts into status changes on the active map and
 * re-broadcast them under AudioCache actions. pendingDownloads and activeCount track downloads in
 * flight, loadingFile and savingFile stop a load or save being started twice, and lastChangeTime
 * against lastSaveTime decides whether a save is due.
 */
package com.quavebex.lintangeati;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCache {
    /**
     * Name of the cache file the active map belongs to; empty until selectCache sets it.
     * FileDownloaderReceiver compares each download's AUDIO_CACHE_FILENAME extra against it to
     * decide whether the result is for this map.
     */
    String currentFile = "";

    LocalBroadcastManager broadcastManager;

    /**
     * Cache file a loader was last started for, or empty. load refuses a second loader for the
     * same name until a CANCELLED, FILE_NOT_FOUND or ERROR broadcast, or a matching LOADED for
     * currentFile, resets it.
     */
    private String loadingFile;
    /**
     * Cache file a saver was last started for, or empty. startSaver skips a file equal to this,
     * and each saver result with a matching FILENAME resets it to empty.
     */
    private String savingFile;
    /**
     * Cache file to load once a save ends: the saver receiver loads it if non-empty, and load and
     * the loader receiver clear it when they reach that file.
     */
    private String pendingFile = "";
    /**
     * Both times are wall-clock milliseconds and both start at 0, so a new service reports no
     * change until the first status change or load.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private int activeCount;
    /**
     * Given to each AudioCacheMap this service builds or adopts. A successful delete becomes a
     * DELETED broadcast; a failed one becomes an ERROR broadcast whose message names the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String key, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Field initializers run top to bottom, so deleteListener is already set when this map is
     * built; statusListener is declared further down and is attached in onCreate instead.
     */
    AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
    /**
     * Keys with a download in flight. Created lazily and reset to null each time it empties, so
     * null and empty both mean nothing is pending.
     */
    private Set<String> pendingDownloads;
    /**
     * When non-null, statusListener forwards each status change to it after the broadcast is sent.
     */
    private AudioCache.Listener listener;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Attached to the active map. Each status change first moves lastChangeTime forward, which is
     * what makes isChanged true and lets saveIfChanged start a save, then broadcasts STATUS_CHANGE
     * carrying the enum name and the item key.
     */
    private AudioCache.Listener statusListener = new AudioCache.Listener() {
        @Override
        public final void onStatusChanged(String file, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.quavebex.lintangeati.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.quavebex.lintangeati.extra.STATUS", status.name());
            intent.putExtra("com.quavebex.lintangeati.extra.FILE", file);
            broadcastManager.sendBroadcast(intent);
            if (listener != null) {
                listener.onStatusChanged(file, status);
            }
        }
    };
    /**
     * Static, so shared by every instance; created on the first registerCache. ConcurrentHashMap
     * rejects null keys and values, which registerCache avoids by checking the name and by
     * removing instead of putting a null map.
     */
    private static Map<String, AudioCacheMap> caches;

    public AudioCacheService() {
        super();
    }

    /**
     * Capacity argument that every AudioCacheMap created in this class is built with.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    private void startForegroundNotification(Notification notification) {
        // Each download that is really started raises this count. The DOWNLOADED, CANCELLED and
        // ERROR handlers lower it. When it falls to zero, the cache is saved and the foreground
        // notification is dropped.
        activeCount++;
        // The same notification id is used for every download, so each call replaces the one
        // foreground notification, and PROGRESS updates posted under that id change it in place.
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * A null or empty file name is ignored. A non-null map is stored under the name, replacing any
     * earlier one; a null map removes the entry, so registerCache("a", null) makes getCache("a")
     * return null.
     */
    public static void registerCache(String file, AudioCacheMap cache) {
        if (file != null && file.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (caches != null) {
                if (cache != null) {
                    caches.put(file, cache);
                } else {
                    caches.remove(file);
                }
            }
        }
    }

    /**
     * Reads the flag markNotFound stores in the private "AudioCacheService" preferences under
     * "notfound_" plus the file name; false when never marked. file must be non-null, and an empty
     * name returns false without reading preferences.
     */
    static boolean isNotFound(Context context, String file) {
        boolean ret = false;
        if (file.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                ret = prefs.getBoolean("notfound_" + file, false);
            }
        }
        return ret;
    }

    /**
     * Ignored for an empty name, a null map, or a file already being saved. The map is registered
     * under the name first, so getCache(file) returns it while the save runs;
     * startForegroundService is needed because the saver is started as a foreground service.
     */
    private void startSaver(String file , AudioCacheMap cache) {
        if (file != null && file.length() > 0 && cache != null && !file.equals(savingFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(file, cache);
            intent.putExtra("com.quavebex.lintangeati.extra.FILENAME", file);
            savingFile = file;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Returns null for a null or empty name, before any registration, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getCache(String file) {
        AudioCacheMap cache;
        if (file != null && file.length() > 0 && caches != null) {
            cache = caches.get(file);
        } else {
            cache = null;
        }
        return cache;
    }

    /**
     * Null or empty names are skipped. apply writes the flag to disk asynchronously, but later
     * reads through isNotFound see it at once.
     */
    private static void markNotFound(Context context, String file) {
        if (file != null && file.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + file, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Saves the active map under currentFile only when a change is newer than the last save;
     * startSaver itself ignores an empty currentFile.
     */
    private void saveIfChanged() {
        if (isChanged()) {
            startSaver(currentFile, cache);
        }
    }

    /**
     * Sent instead of starting a download when the key is already cached and its file still
     * exists.
     */
    private void broadcastAlreadyInCache(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.quavebex.lintangeati.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.quavebex.lintangeati.extra.FROM_URI", key);
        intent.putExtra("com.quavebex.lintangeati.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Example: lastChangeTime 5000 and lastSaveTime 4000 gives true; a SAVED result then sets
     * lastSaveTime to 6000 and this stays false until the next status change.
     */
    private boolean isChanged() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and reused; later calls change only content text and progress. Channel id
     * "audio_cache" matches the channel created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            Context context = getApplicationContext();
            notificationBuilder = new NotificationCompat.Builder(context, "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * The set is created on first use; adding a key already present keeps a single entry, so
     * isPending is a plain membership test.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Saves the active map under the given name, which need not be currentFile.
     */
    final void save(String file) {
        startSaver(file, cache);
    }

    /**
     * This and the other forwarding setters do nothing once onDestroy has set cache to null.
     */
    public final void setProgress(String key, int progress) {
        if (cache != null) {
            cache.setProgress(key, progress);
        }
    }

    public final void setProgressStatus(String key, int progress, CacheItem.Status status) {
        if (cache != null) {
            cache.setProgressStatus(key, progress, status);
        }
    }

    public final void setStatus(String key, CacheItem.Status status) {
        if (cache != null) {
            cache.setStatus(key, status);
        }
    }

    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.quavebex.lintangeati.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.quavebex.lintangeati.extra.FROM_URI", key);
        intent.putExtra("com.quavebex.lintangeati.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * With no map registered for file, a new empty map gets this service's listener, is registered
     * and starts loading from file; the previous map is dropped without merging. Otherwise the
     * registered map takes over this service's listeners and, when migrate is set and it differs
     * from the active map, receives the active map's entries through mergeFrom. Either way file
     * becomes currentFile.
     */
    final void selectCache(String file, boolean migrate) {
        AudioCacheMap newCache = getCache(file);
        if (newCache == null) {
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            cache.statusListener = statusListener;
            registerCache(file, cache);
            load(file);
        } else {
            newCache.deleteListener = deleteListener;
            newCache.statusListener = statusListener;
            if (migrate && cache != null && newCache != cache) {
                newCache.mergeFrom(cache);
            }
            cache = newCache;
        }
        currentFile = file;
    }

    /**
     * Returns true when the key is already pending, already cached with its file on disk, or a
     * download was started; false when there is no map, the key is null or empty, or Connectivity
     * reports no connection.
     */
    public final boolean download(final String key, boolean overwrite, boolean autoplay, PendingIntent intent) {
        if (isPending(key)) {
            return true;
        }

        if (cache != null && key != null && key.length() > 0) {
            // A cached entry whose file has gone from disk falls through and is downloaded again.
            if (!overwrite && cache.isCached(key)) {
                String path = cache.getPath(key);
                File file = new File(path);
                if (file.exists()) {
                    cache.setStatus(key, CacheItem.Status.READY);
                    broadcastAlreadyInCache(key, path);
                    return true;
                }
            }

            // Offline, nothing is changed and the method returns false.
            if (Connectivity.isConnected()) {
                cache.setStatus(key, CacheItem.Status.QUEUED);

                // Creates the cache directory so the downloader can write to it; an existing
                // directory is fine and the result is not checked.
                new File(cache.getDirectory()).mkdirs();
                // The path is created and stored in the map before the downloader starts, so
                // TO_PATH below matches what the map records.
                String path = cache.createPath(key);
                cache.setPath(key, path);

                Intent serviceIntent = new Intent(this, FileDownloader.class);
                String acceptHeader = "audio/*";
                serviceIntent.putExtra("com.quavebex.lintangeati.extra.FROM_URI", key);
                serviceIntent.putExtra("com.quavebex.lintangeati.extra.TO_PATH", cache.getPath(key));
                serviceIntent.putExtra("com.quavebex.lintangeati.extra.ACCEPT_HEADER", acceptHeader);
                serviceIntent.putExtra("com.quavebex.lintangeati.extra.AUTOPLAY", autoplay);
                // Tags the download with the cache file active now; when the result arrives the
                // receiver compares it with currentFile, which may have changed meanwhile.
                serviceIntent.putExtra("com.quavebex.lintangeati.extra.AUDIO_CACHE_FILENAME", currentFile);
                serviceIntent.putExtra("com.quavebex.lintangeati.extra.TIMESTAMP", System.currentTimeMillis());

                if (intent != null) {
                    serviceIntent.putExtra("com.quavebex.lintangeati.extra.AUTOPLAY_INTENT", intent);
                }
                // The overwrite argument only decides whether the cached-file check above is
                // skipped; the downloader is always told false.
                serviceIntent.putExtra("com.quavebex.lintangeati.extra.OVERWRITE", false);
                ArrayList<String> array = new ArrayList<String>();
                // Passed to the downloader as the list of MIME types it must not accept.
                array.add("text/html");
                serviceIntent.putStringArrayListExtra("com.quavebex.lintangeati.extra.UNACCEPTABLE_MIME_TYPES", array);
                // Shown with empty text at first; PROGRESS broadcasts fill in the file name and
                // the progress bar.
                Notification notification = getNotificationBuilder().setContentText("").build();
                // activeCount is raised before the downloader starts, and the key joins
                // pendingDownloads after, so each successful start is matched by one decrement in
                // a DOWNLOADED, CANCELLED or ERROR handler.
                startForegroundNotification(notification);
                startService(serviceIntent);
                addPendingDownload(key);
                return true;
            }
        }
        return false;
    }

    /**
     * Empty string when there is no active map.
     */
    public final String getCacheDirectory() {
        if (cache != null) {
            return cache.getDirectory();
        }
        return "";
    }

    /**
     * Ignored for a null or empty name or a name already loading. Results come back to
     * AudioCacheLoaderReceiver; pendingFile is cleared when it names this file since its load has
     * now started.
     */
    final void load(String file) {
        if (file != null && file.length() > 0 && !file.equals(loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.quavebex.lintangeati.extra.FILENAME", file);
            loadingFile = file;
            startService(intent);
            if (file.equals(pendingFile)) {
                pendingFile = "";
            }
        }
    }

    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.quavebex.lintangeati.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.quavebex.lintangeati.extra.FROM_URI", key);
        intent.putExtra("com.quavebex.lintangeati.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    public final void setFlag(String key, boolean flag) {
        if (cache != null) {
            cache.setFlag(key, flag);
        }
    }

    /**
     * ERROR broadcast with an empty FILE extra and no message, used when no message is available.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.quavebex.lintangeati.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.quavebex.lintangeati.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * FILE carries the item key here, the same way the downloader ERROR handler fills it.
     */
    final void broadcastErrorMessage(String key, String message) {
        Intent intent = new Intent();
        intent.setAction("com.quavebex.lintangeati.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.quavebex.lintangeati.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.quavebex.lintangeati.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Null-safe: false for a null key or when no download is pending.
     */
    final boolean isPending(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * Starts a download without overwrite, autoplay or PendingIntent, with the same return rules
     * as download.
     */
    public final boolean downloadItem(String key) {
        return download(key, false, false, null);
    }

    /**
     * Needs a map, a non-empty key, a connection and a cached entry, else returns false. It
     * returns true even when the stored path is empty and nothing is done. An existing file is
     * deleted by DeleteFileTask and the map is reset in its callback; a file already gone resets
     * the map at once without a DELETED broadcast.
     */
    public final boolean deleteItem(final String key) {
        if (cache != null && key != null && key.length() > 0 && Connectivity.isConnected()
                && cache.isCached(key)) {
            final String path = cache.getPath(key);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    new DeleteFileTask(new DeleteFileTask.Callback() {
                        @Override
                        public final void onResult(boolean deleted) {
                            if (deleted) {
                                cache.setFlag(key, false);
                                cache.setStatus(key, CacheItem.Status.READY);
                                broadcastDeleted(key, path);
                            } else {
                                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                } else {
                    cache.setFlag(key, false);
                    cache.setStatus(key, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * CacheItem.empty() stands in when there is no active map.
     */
    public final CacheItem getItem(String key) {
        if (cache != null) {
            return cache.getItem(key);
        }
        return CacheItem.empty();
    }

    public final boolean isLoaded(String key) {
        if (cache != null) {
            return cache.isLoaded(key);
        }
        return false;
    }

    public final boolean isCached(String key) {
        if (cache != null) {
            return cache.isCached(key);
        }
        return false;
    }

    public final String getPath(String key) {
        if (cache != null) {
            return cache.getPath(key);
        }
        return "";
    }

    public final String getFile(String key) {
        if (cache != null) {
            return cache.getFile(key);
        }
        return "";
    }

    /**
     * Sent for a loaded file both after a normal load and after a merged one.
     */
    final void broadcastLoaded(String file) {
        Intent intent = new Intent();
        intent.setAction("com.quavebex.lintangeati.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.quavebex.lintangeati.extra.FILENAME", file);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for cancelled saves and cancelled loads alike; FILENAME tells them apart only by name.
     */
    final void broadcastCancelled(String file) {
        Intent intent = new Intent();
        intent.setAction("com.quavebex.lintangeati.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.quavebex.lintangeati.extra.FILENAME", file);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new LocalBinder built around this service instance.
        return new LocalBinder<>(this);
    }

    /**
     * broadcastManager must be set first because every receiver below is registered with it, and
     * the static Connectivity.context and AudioCacheMap.directory must be set before any download
     * builds a path. The directory is an "audio" folder inside the app's external files directory.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        Connectivity.context = getApplicationContext();
        AudioCacheMap.directory = new File(getExternalFilesDir(null), "audio").getPath();

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist from Android 8.0 (API 26) on; this one is low importance,
        // hidden on the lock screen, without badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A null map or the shared EMPTY map is replaced with a fresh one so later calls always
        // have a map of their own.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        }
        // statusListener cannot be set in the field initializer because it is declared after
        // cache.
        cache.statusListener = statusListener;

        // Each receiver is registered at most once; the actions in each filter are the ones its
        // onReceive checks.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.quavebex.lintangeati.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.quavebex.lintangeati.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.quavebex.lintangeati.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.quavebex.lintangeati.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.quavebex.lintangeati.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.quavebex.lintangeati.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.quavebex.lintangeati.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.quavebex.lintangeati.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Cleared so a save recorded before this receiver existed cannot block startSaver.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.quavebex.lintangeati.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.quavebex.lintangeati.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.quavebex.lintangeati.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.quavebex.lintangeati.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Cleared for the same reason, so load is not blocked by an earlier name.
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.quavebex.lintangeati.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.quavebex.lintangeati.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.quavebex.lintangeati.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Receivers are unregistered first so no more results arrive, then any unsaved change is saved
     * while cache is still set. Listeners are detached because the map may stay in the static
     * caches table after this service is gone; setting cache to null turns the forwarding methods
     * into no-ops.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches by action and expects a non-null intent and action. START and SET_ITEM only cause
     * the service to be started. START_NOT_STICKY means the system does not recreate the service
     * after killing it unless new intents are pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.quavebex.lintangeati.AudioCache.action.START")) {
        } else if (action.equals("com.quavebex.lintangeati.AudioCache.action.SAVE_CACHE")) {
            String file = intent.getStringExtra("com.quavebex.lintangeati.extra.FILENAME");
            // A missing or empty FILENAME falls back to currentFile; if both are empty, startSaver
            // ignores the request.
            if ((file == null || file.length() == 0) && currentFile != null && currentFile.length() > 0) {
                file = currentFile;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.quavebex.lintangeati.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save is skipped when nothing changed since the last
            // SAVED result; without it the save always starts.
            if (!onlyIfChanged || isChanged()) {
                save(file);
            }
        } else if (action.equals("com.quavebex.lintangeati.AudioCache.action.LOAD_CACHE")) {
            String file = intent.getStringExtra("com.quavebex.lintangeati.extra.FILENAME");
            // Same fallback as SAVE_CACHE; load ignores an empty name.
            if ((file == null || file.length() == 0) && currentFile != null && currentFile.length() > 0) {
                file = currentFile;
            }
            load(file);
        } else if (action.equals("com.quavebex.lintangeati.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.quavebex.lintangeati.AudioCache.action.DOWNLOAD")) {
            // Reads the same extras download puts on the downloader intent.
            String key = intent.getStringExtra("com.quavebex.lintangeati.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.quavebex.lintangeati.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.quavebex.lintangeati.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.quavebex.lintangeati.extra.AUTOPLAY_INTENT");
            download(key, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.quavebex.lintangeati.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.quavebex.lintangeati.extra.FROM_URI");
            deleteItem(key);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * Returning true makes Android call onRebind for later binds instead of onBind.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Handles the five FileDownloader actions. The download's cache file is read once, and each
     * branch acts on the active map only when that file is currentFile or the key is already
     * loaded in the active map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        FileDownloaderReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String file = intent.getStringExtra("com.quavebex.lintangeati.extra.AUDIO_CACHE_FILENAME");
            // Downloads started for another cache file are handed to the updater instead
            boolean isCurrentFile = file != null && file.equals(currentFile);

            if ("com.quavebex.lintangeati.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.quavebex.lintangeati.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    // A key from another cache file still counts here if it is already loaded in
                    // the active map.
                    if (isCurrentFile || cache.isLoaded(key)) {
                        String path = intent.getStringExtra("com.quavebex.lintangeati.extra.TO_PATH");
                        cache.setStatus(key, CacheItem.Status.DOWNLOADING);
                        // The key is also added to pendingDownloads here; activeCount is only
                        // raised by download, and each decrement below is clamped at zero.
                        addPendingDownload(key);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.quavebex.lintangeati.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.quavebex.lintangeati.extra.FROM_URI", key);
                        downloadingIntent.putExtra("com.quavebex.lintangeati.extra.TO_PATH", path);
                        broadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }

            if ("com.quavebex.lintangeati.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.quavebex.lintangeati.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrentFile || cache.isLoaded(key)) {
                        String path = intent.getStringExtra("com.quavebex.lintangeati.extra.TO_PATH");
                        // setFlag(key, true) here is the value deleteItem later turns back to
                        // false.
                        cache.setFlag(key, true);
                        cache.setStatus(key, CacheItem.Status.DOWNLOADED);

                        // Sends the PendingIntent that was handed to download; a PendingIntent
                        // that has been cancelled is ignored.
                        boolean autoplay = intent.getBooleanExtra("com.quavebex.lintangeati.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.quavebex.lintangeati.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {}
                            }
                        }

                        // Computed before the key is removed, since isPending would be false
                        // afterwards.
                        boolean pending = isCurrentFile || isPending(key);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        if (pending) {
                            activeCount--;
                            // When the last tracked download ends, the map is saved if changed and
                            // the foreground notification is removed.
                            if (activeCount <= 0) {
                                activeCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // A download tagged with another cache file is handed to AudioCacheUpdater as
                    // SET_DOWNLOADED, even when the branch above also ran because the key was
                    // loaded here. Its results return through AudioCacheUpdaterReceiver.
                    if (!isCurrentFile) {
                        String path = intent.getStringExtra("com.quavebex.lintangeati.extra.TO_PATH");
                        if (file != null && !file.isEmpty() && key != null && !key.isEmpty() &&
                                path != null && !path.isEmpty()) {
                            Intent downloadIntent = new Intent("com.quavebex.lintangeati.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);

                            if (intent != null) {
                                // Copying the downloader's extras carries AUTOPLAY and
                                // AUTOPLAY_INTENT along with the rest; the three extras after it
                                // overwrite any same-named ones.
                                downloadIntent.putExtras(intent.getExtras());
                            }

                            downloadIntent.putExtra("com.quavebex.lintangeati.extra.AUDIO_CACHE_FILENAME", file);
                            downloadIntent.putExtra("com.quavebex.lintangeati.extra.KEY", key);
                            downloadIntent.putExtra("com.quavebex.lintangeati.extra.PATH", path);

                            ContextCompat.startForegroundService(AudioCacheService.this, downloadIntent);
                        }
                    }
                }
            }

            if ("com.quavebex.lintangeati.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String key = intent.getStringExtra("com.quavebex.lintangeati.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrentFile || cache.isLoaded(key)) {
                        // Byte counts go to setProgress, which takes ints; for example 5000000 of
                        // 10000000 shows a half-full bar.
                        long progress = intent.getLongExtra("com.quavebex.lintangeati.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.quavebex.lintangeati.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.quavebex.lintangeati.extra.TO_PATH");
                        String text = "";
                        if (path != null) {
                            // Show only the file name part of the path
                            text = path;
                            // Example: "/music/a/song.mp3" becomes "song.mp3"; with no slash a
                            // backslash is tried, and with neither the whole path is shown.
                            int index = path.lastIndexOf('/');
                            if (index < 0) {
                                index = path.lastIndexOf('\\');
                            }
                            if (index >= 0) {
                                text = path.substring(index + 1);
                            }
                        }
                        Notification notification = getNotificationBuilder().setContentText(text)
                                .setProgress((int) total, (int) progress, false).build();
                        // Uses the foreground notification's id, so it updates that notification
                        // in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            // Marks the item CANCELLED; the pending set and activeCount are only touched when the
            // download is tracked.
            if ("com.quavebex.lintangeati.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.quavebex.lintangeati.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrentFile || cache.isLoaded(key)) {
                        cache.setStatus(key, CacheItem.Status.CANCELLED);
                        if (isCurrentFile || isPending(key)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeCount--;
                            if (activeCount <= 0) {
                                activeCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            if ("com.quavebex.lintangeati.FileDownloader.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.quavebex.lintangeati.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrentFile || cache.isLoaded(key)) {
                        cache.setStatus(key, CacheItem.Status.ERROR);
                        // A non-empty message is forwarded with the item key; otherwise the
                        // generic ERROR is sent.
                        String message = intent.getStringExtra("com.quavebex.lintangeati.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.quavebex.lintangeati.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.quavebex.lintangeati.extra.ERROR_MESSAGE", message);
                            errorIntent.putExtra("com.quavebex.lintangeati.extra.FILE", key);
                            broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                        if (isCurrentFile || isPending(key)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeCount--;
                            if (activeCount <= 0) {
                                activeCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Reacts only to results for savingFile, so results for other names are ignored. Each outcome
     * resets savingFile so a later startSaver for the same name can run, then loads pendingFile if
     * one is waiting.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        AudioCacheSaverReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.quavebex.lintangeati.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String file = intent.getStringExtra("com.quavebex.lintangeati.extra.FILENAME");
                if (file != null && file.equals(savingFile)) {
                    // Only a successful save moves lastSaveTime, so after CANCELLED or ERROR
                    // isChanged stays true and a later saveIfChanged tries again.
                    lastSaveTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.quavebex.lintangeati.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.quavebex.lintangeati.extra.FILENAME", file);
                    broadcastManager.sendBroadcast(savedIntent);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        // load also clears pendingFile when the names match; clearing it here
                        // covers a name equal to loadingFile, which load skips.
                        load(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.quavebex.lintangeati.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.quavebex.lintangeati.extra.FILENAME");
                if (file != null && file.equals(savingFile)) {
                    broadcastCancelled(file);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        load(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.quavebex.lintangeati.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.quavebex.lintangeati.extra.FILENAME");
                if (file != null && file.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        load(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results. Only LOADED touches the active map, and with MERGE_AND_DELETE set,
     * FILE_NOT_FOUND only records the flag and ERROR is dropped.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        AudioCacheLoaderReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // With MERGE_AND_DELETE, a file other than currentFile whose map is registered becomes
            // the active map after receiving the previous map's entries, and is registered under
            // currentFile; its file is then deleted, marked not found and unregistered. Without
            // it, only currentFile is taken up, through selectCache.
            if ("com.quavebex.lintangeati.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String file = intent.getStringExtra("com.quavebex.lintangeati.extra.FILENAME");
                if (file != null && file.length() > 0) {
                    File partFile = null;
                    boolean mergeAndDelete = intent.getBooleanExtra(
                            "com.quavebex.lintangeati.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // Merge the loaded cache into the current one; its file is deleted below
                        if (file != null && file.length() > 0) {
                            if (!file.equals(currentFile)) {
                                AudioCacheMap cache = getCache(file);
                                if (cache != null) {
                                    // getFileStreamPath resolves the name inside the app's private
                                    // files directory; setting partFile is what triggers the
                                    // clean-up below.
                                    partFile = getFileStreamPath(file);
                                    if (cache != null) {
                                        cache.deleteListener = deleteListener;
                                        cache.statusListener = statusListener;
                                        if (cache != AudioCacheService.this.cache &&
                                                AudioCacheService.this.cache != null) {
                                            cache.mergeFrom(AudioCacheService.this.cache);
                                        }
                                        AudioCacheService.this.cache = cache;
                                        registerCache(currentFile, AudioCacheService.this.cache);
                                    }
                                }
                            }
                        }
                    } else {
                        if (file.equals(currentFile)) {
                            // The registered map becomes active and receives the previous map's
                            // entries, since migrate is true.
                            selectCache(file, true);
                            if (file.equals(pendingFile)) {
                                pendingFile = "";
                            }
                            // Moving lastChangeTime forward makes the adopted map count as
                            // changed, so the next saveIfChanged writes it.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(file);
                            // loadingFile is only reset here for LOADED; a LOADED for any other
                            // name leaves it set.
                            loadingFile = "";
                        }
                    }

                    if (partFile != null) {
                        final String absolutePath = partFile.getAbsolutePath();
                        if (partFile.exists()) {
                            // Deletes asynchronously and ignores the result; the map has already
                            // taken over the entries.
                            new DeleteFileTask(new DeleteFileTask.Callback() {
                                @Override
                                public final void onResult(boolean deleted) {
                                }
                            }).execute(absolutePath);
                        }

                        // After this isNotFound(file) returns true and getCache(file) returns
                        // null.
                        markNotFound(AudioCacheService.this, file);
                        registerCache(file, null);

                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(file);
                    }
                }
            } else if ("com.quavebex.lintangeati.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.quavebex.lintangeati.extra.FILENAME");
                // Only the load this service started is reported; results for other names are
                // ignored.
                if (file != null && file.equals(loadingFile)) {
                    broadcastCancelled(file);
                    loadingFile = "";
                }
            } else if ("com.quavebex.lintangeati.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String file = intent.getStringExtra("com.quavebex.lintangeati.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.quavebex.lintangeati.extra.MERGE_AND_DELETE", false);
                // For a merge, a missing file is only recorded through markNotFound, with no
                // broadcast and loadingFile left as it is.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, file);
                } else {
                    if (file != null && file.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            } else if ("com.quavebex.lintangeati.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.quavebex.lintangeati.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.quavebex.lintangeati.extra.MERGE_AND_DELETE", false);
                // Errors during a merge are dropped; otherwise an error for the loading file ends
                // the load.
                if (!mergeAndDelete) {
                    if (file != null && file.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads handed off by the DOWNLOADED branch. Keys
     * still pending release their share of activeCount, and the last one saves and leaves the
     * foreground.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        AudioCacheUpdaterReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.quavebex.lintangeati.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.quavebex.lintangeati.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.quavebex.lintangeati.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.quavebex.lintangeati.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.quavebex.lintangeati.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // DOWNLOADED is broadcast either way; only keys still pending remove
                    // themselves and lower activeCount.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(key, path);
                        activeCount--;
                        if (activeCount <= 0) {
                            activeCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.quavebex.lintangeati.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.quavebex.lintangeati.extra.KEY");
                if (key != null && key.length() > 0) {
                    // Cancellation only cleans up tracking for a pending key; no broadcast is
                    // sent.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeCount--;
                        if (activeCount <= 0) {
                            activeCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.quavebex.lintangeati.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.quavebex.lintangeati.extra.KEY");
                if (key != null && key.length() > 0) {
                    // An updater error is handled like a cancellation: tracking is cleaned up for
                    // a pending key and nothing is broadcast.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeCount--;
                        if (activeCount <= 0) {
                            activeCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
