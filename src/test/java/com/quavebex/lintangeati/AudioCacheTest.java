/*
 * Robolectric tests for the audio cache: the service's map of entries, its download and load/save
 * workers, and the screen's context menu that drives them. A local HTTP server answers every path
 * with the same 20000-byte body, with a 404 status under /missing and a text/html type for .html
 * paths. Tests start services through a ServiceHost, then deliver() runs every started intent,
 * round after round, until none is left, setting aside intents for the player and the playlist
 * manager in others. A local broadcast receiver keeps each cache broadcast in events, and
 * actions() turns them into short names so a test can compare whole sequences.
 */
package com.quavebex.lintangeati;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefix shared by every action and extra name the tests send or read.
     */
    static final String P = "com.quavebex.lintangeati.";
    /**
     * Only its length matters: tests compare downloaded file sizes and the notification's progress
     * maximum against 20000.
     */
    static final byte[] BODY = new byte[20000];
    HttpServer server;
    ServiceHost host;
    /**
     * The service instance ServiceHost made for AudioCacheService; saveAndLoadGiveBackTheSameMap
     * replaces it with a fresh one.
     */
    AudioCacheService cache;
    Audio612314 activity;
    /**
     * Cache broadcasts in arrival order; tests clear it before a step so that actions() shows only
     * that step.
     */
    final List<Intent> events = new ArrayList<>();
    /** Intents for services outside this job (the player, the playlist manager), kept off the queue. */
    final List<Intent> others = new ArrayList<>();
    /**
     * The download notification as it stood at the latest PROGRESS broadcast; null until a
     * download reports progress.
     */
    Notification progress;
    /**
     * Grows by one for each start in deliver(), so every onStartCommand call gets a distinct id.
     */
    int startId;

    @Before
    public void setUp() throws IOException {
        // AsyncTasks then run on the calling thread, so their results are in place before the test
        // goes on.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The support library keeps one LocalBroadcastManager for the process: each test gets its own.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Port 0 lets the system pick a free port; url() reads it back from the server's address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The .html type is what the failing-download test expects to be refused as an
            // unacceptable type.
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
            // A 404 still sends the body, so the refusal must come from the status, not from a
            // missing body.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, BODY.length);
            exchange.getResponseBody().write(BODY);
            exchange.close();
        });
        server.start();
        // Done before the host makes the service, for every cache file name the tests select or
        // look up with getCache.
        for (String file : new String[] {"audio_cache.dat", "Audio612314_cache.dat", "other.dat"}) {
            AudioCacheService.registerCache(file, null);
        }
        host = new ServiceHost();
        cache = host.service(AudioCacheService.class);
        // The filter takes the downloader's PROGRESS and the eight cache broadcasts named below.
        IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
        // An intent matches a filter only if every one of its categories is in the filter, so this
        // lets broadcasts that carry the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : "STATUS_CHANGE DOWNLOADING DOWNLOADED ALREADY_IN_CACHE DELETED ERROR LOADED SAVED".split(" ")) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // PROGRESS broadcasts never reach events, so actions() sequences leave them out.
                if (intent.getAction().endsWith("PROGRESS")) {
                    // Taken as the cache service's own PROGRESS handler has just posted it.
                    progress = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                            .getNotification(R.id.audio_download_notification);
                } else {
                    events.add(intent);
                }
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop(0);
        // The playlist set through this class-level setter in launchWithRemoteTracks is cleared so
        // the next test starts without it.
        Audio612314_PlaylistManager.setCurrentPlaylist(null);
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Like ServiceHost.deliver, with every started intent taken before the workers run. */
    void deliver() throws Exception {
        // Services started while workers run are only seen by the next drain, so the loop goes on
        // until a drain comes back empty.
        for (List<Intent> started = drain(); !started.isEmpty(); started = drain()) {
            List<Service> workers = new ArrayList<>();
            for (Intent intent : started) {
                Class<?> type = Class.forName(intent.getComponent().getClassName());
                // Not run here: tests inspect these intents, for example the PLAY intent sent
                // after a download-and-play.
                if (type == AudioService.class || type == Audio612314_PlaylistManager.class) {
                    others.add(intent);
                    continue;
                }
                Service service = host.service(type.asSubclass(Service.class));
                service.onStartCommand(intent, 0, ++startId);
                workers.add(service);
            }
            // All intents of a round are started before any worker runs, so in
            // cancelStopsQueuedDownload the cancel reaches the service while the download is still
            // queued.
            for (Service worker : workers) {
                if (worker instanceof IntentService) {
                    // An IntentService does its work on its own looper, read here by reflection
                    // from the mServiceLooper field and run to idle.
                    shadowOf((Looper) ReflectionHelpers.getField(worker, "mServiceLooper")).idle();
                }
            }
        }
    }

    List<Intent> drain() {
        // The main looper is idled first so receivers and posted work get to start their services
        // before the queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> started = new ArrayList<>();
        for (Intent i; (i = shadowOf(host.app).getNextStartedService()) != null; ) {
            started.add(i);
        }
        return started;
    }

    ActivityController<Audio612314> launch() {
        // The screen's services are bound before the activity is built, so it finds them as it
        // starts.
        host.bindScreenServices();
        ActivityController<Audio612314> controller = Robolectric.buildActivity(Audio612314.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        activity = controller.get();
        return controller;
    }

    /** The screen with a remote track and a remote live stream, handed over as a loaded playlist. */
    void launchWithRemoteTracks() throws Exception {
        // The playlist holds a track and a live stream, both on the local server, under the key
        // "remote".
        launch();
        Playlist.Builder builder = new Playlist.Builder(activity);
        builder.key = "remote";
        builder.setTracks(new String[] {url("/song.mp3"), url("/live")}, new String[] {"Song", "Live"},
                new String[] {"", ""}, new String[] {"track", "live_stream"});
        Audio612314_PlaylistManager.setCurrentPlaylist(builder.build());
        // Sent only after the current playlist is set, so whatever reacts to PLAYLIST_LOADED reads
        // this playlist.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(P + "Audio612314.PlaylistManager.broadcast.PLAYLIST_LOADED"));
        deliver();
        // Broadcasts from loading the playlist are dropped, so each test's events start empty.
        events.clear();
    }

    /** The entry of the given group in row position's context menu, or null. */
    MenuItem entry(int position, int group) {
        // A fresh menu on each call, so its entries show the row's state at that moment.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        activity.onItemContextMenu(menu, position);
        // Group ids name the entries: 11 download and play, 12 download, 13 cancel, 14 play, 18
        // rewind, 19 delete.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    void pick(int position, int group) throws Exception {
        // The selection must be handled before its intents run.
        assertTrue(activity.onContextItemSelected(entry(position, group)));
        deliver();
    }

    List<String> actions() {
        List<String> list = new ArrayList<>();
        for (Intent intent : events) {
            // The part after the last dot: "...AudioCache.broadcast.DELETED" gives "DELETED",
            // while a STATUS_CHANGE carrying status QUEUED gives "QUEUED".
            String action = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
            list.add("STATUS_CHANGE".equals(action) ? intent.getStringExtra(P + "extra.STATUS") : action);
        }
        return list;
    }

    @Test
    public void menuOffersCacheEntriesWhereTheirHandlersAct() throws Exception {
        // Row 0 is the remote track and row 1 the live stream, which offers no download entry.
        launchWithRemoteTracks();
        assertEquals(activity.getString(R.string.audio_context_menu_download_and_play), entry(0, 11).getTitle());
        assertEquals(activity.getString(R.string.audio_context_menu_download), entry(0, 12).getTitle());
        assertEquals(activity.getString(R.string.audio_context_menu_play), entry(0, 14).getTitle());
        assertEquals(activity.getString(R.string.audio_context_menu_rewind), entry(0, 18).getTitle());
        assertNull(entry(0, 13));
        assertNull(entry(0, 19));
        assertNull(entry(1, 12));
        // Picked without deliver(), so the download is still queued when the menu is built again
        // and a cancel entry shows.
        activity.onContextItemSelected(entry(0, 12));
        assertEquals(activity.getString(R.string.audio_context_menu_cancel_download), entry(0, 13).getTitle());
        // Once the download has run, cancel gives way to delete.
        deliver();
        assertNull(entry(0, 13));
        assertEquals(activity.getString(R.string.audio_context_menu_delete_download), entry(0, 19).getTitle());
        // A downloaded track offers no download entries.
        assertNull(entry(0, 11));
        assertNull(entry(0, 12));
    }

    @Test
    public void downloadFetchesTrackIntoCacheThenAnswersAlreadyInCache() throws Exception {
        launchWithRemoteTracks();
        String key = url("/song.mp3");
        // Expected sequence: QUEUED status, then DOWNLOADING and DOWNLOADED each twice, then
        // SAVED; index 4 is the DOWNLOADED entry that carries the file's path in TO_PATH.
        pick(0, 12);
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADING", "DOWNLOADED", "DOWNLOADED", "SAVED"), actions());
        File file = new File(cache.getPath(key));
        // The file is named after the last segment of the URL path.
        assertEquals(new File(cache.getCacheDirectory(), "song.mp3"), file);
        assertEquals(file.getPath(), events.get(4).getStringExtra(P + "extra.TO_PATH"));
        assertEquals(BODY.length, file.length());
        assertTrue(cache.isCached(key));
        // The notification's progress maximum is the content length, 20000.
        assertEquals(BODY.length, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        events.clear();
        // Asking again for a cached key gives a READY status and ALREADY_IN_CACHE, with the same
        // path as before.
        cache.downloadItem(key);
        deliver();
        assertEquals(Arrays.asList("READY", "ALREADY_IN_CACHE"), actions());
        assertEquals(file, new File(cache.getPath(key)));
    }

    @Test
    public void downloadAndPlayPlaysTheTrackOnceDownloaded() throws Exception {
        launchWithRemoteTracks();
        // Cleared so that the first intent recorded by this pick is the PLAY the cache sends after
        // downloading.
        others.clear();
        pick(0, 11);
        assertTrue(cache.isCached(url("/song.mp3")));
        Intent play = others.get(0);
        assertEquals(P + "audio.action.PLAY", play.getAction());
        assertEquals(0, play.getIntExtra(P + "extra.TRACK_INDEX", -1));
        assertEquals("remote", play.getStringExtra(P + "extra.PLAYLIST_ID"));
    }

    @Test
    public void downloadWithoutConnectionLeavesNoNotificationAndNextDownloadIsSaved() throws Exception {
        launchWithRemoteTracks();
        ConnectivityManager manager = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the connection can be restored for the second pick.
        NetworkInfo network = manager.getActiveNetworkInfo();
        // With no active network the first download is expected to leave no foreground
        // notification.
        shadowOf(manager).setActiveNetworkInfo(null);
        pick(0, 12);
        assertNull(shadowOf(cache).getLastForegroundNotification());
        shadowOf(manager).setActiveNetworkInfo(network);
        pick(0, 12);
        assertTrue(shadowOf(cache).isForegroundStopped());
        // A separate map read from audio_cache.dat checks what was written to the file, not what
        // is held in memory.
        AudioCacheMap saved = new AudioCacheMap(10, null);
        AudioCacheLoader.read(saved, host.app.openFileInput("audio_cache.dat"));
        assertTrue(saved.isCached(url("/song.mp3")));
    }

    @Test
    public void cacheSyncRunsOnceTheCacheFileHasLoaded() throws Exception {
        // Index 1 of the track array is written as cached at deleted.mp3, a file that does not
        // exist.
        String track = host.app.getResources().getStringArray(R.array.Audio612314_track_files)[1];
        AudioCacheMap saved = new AudioCacheMap(10, null);
        saved.setFlag(track, true);
        saved.setPath(track, "deleted.mp3");
        AudioCacheSaver.write(saved, host.app.openFileOutput("audio_cache.dat", 0));
        launch();
        deliver();
        // After the sync the entry is still known but no longer counted as cached.
        assertTrue(cache.isLoaded(track));
        assertFalse(cache.isCached(track));
    }

    @Test
    public void cancelStopsQueuedDownload() throws Exception {
        launchWithRemoteTracks();
        // The download is only queued; pick() then starts the cancel, and both reach the service
        // in one deliver round.
        activity.onContextItemSelected(entry(0, 12));
        pick(0, 13);
        assertEquals(CacheItem.Status.CANCELLED, cache.getItem(url("/song.mp3")).status);
        assertFalse(cache.isCached(url("/song.mp3")));
        // No partial file is left in the cache directory.
        assertEquals(0, new File(cache.getCacheDirectory()).list().length);
    }

    @Test
    public void deleteRemovesTheFileOrReportsWhyNot() throws Exception {
        launchWithRemoteTracks();
        String key = url("/song.mp3");
        pick(0, 12);
        File file = new File(cache.getPath(key));
        events.clear();
        // A plain file deletes cleanly: READY, then DELETED.
        pick(0, 19);
        assertFalse(file.exists());
        assertFalse(cache.isCached(key));
        assertEquals(Arrays.asList("READY", "DELETED"), actions());
        // A folder that is not empty cannot be deleted.
        File stuck = new File(cache.getCacheDirectory(), "stuck");
        assertTrue(new File(stuck, "inside").mkdirs());
        // The path is set on the service's map itself (cache.cache), while the flag goes through
        // the service.
        cache.cache.setPath(key, stuck.getPath());
        cache.setFlag(key, true);
        events.clear();
        pick(0, 19);
        // The first broadcast carries the unable_to_delete_file message built with that folder's
        // path, and the entry stays cached.
        assertEquals(activity.getString(R.string.unable_to_delete_file, stuck.getPath()), events.get(0).getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertTrue(cache.isCached(key));
    }

    @Test
    public void rewindResetsStoredPosition() throws Exception {
        launchWithRemoteTracks();
        // Row 1 offers rewind too; picking it brings the stored 5000 back to 0.
        cache.setProgress(url("/live"), 5000);
        pick(1, 18);
        assertEquals(0, cache.getItem(url("/live")).progress);
    }

    @Test
    public void saveAndLoadGiveBackTheSameMap() throws Exception {
        // k1 is cached with a created path, progress 1234 and status DOWNLOADED, while k2 only has
        // a QUEUED status.
        cache.selectCache("other.dat", false);
        cache.setFlag("k1", true);
        cache.cache.setPath("k1", cache.cache.createPath("k1"));
        cache.setProgressStatus("k1", 1234, CacheItem.Status.DOWNLOADED);
        cache.setStatus("k2", CacheItem.Status.QUEUED);
        host.app.startService(new Intent(P + "AudioCache.action.SAVE_CACHE", null, host.app, AudioCacheService.class));
        deliver();
        // SAVED must come last, after the status changes the setters above broadcast.
        assertEquals("SAVED", actions().get(actions().size() - 1));
        // The service is destroyed and made again, as the system would, before the load.
        AudioCacheService saved = cache;
        saved.onDestroy();
        AudioCacheService.registerCache("other.dat", null);
        host = new ServiceHost();
        cache = host.service(AudioCacheService.class);
        // Set straight on the field so LOAD_CACHE reads other.dat into the new service.
        cache.currentFile = "other.dat";
        host.app.startService(new Intent(P + "AudioCache.action.LOAD_CACHE", null, host.app, AudioCacheService.class));
        deliver();
        assertEquals("LOADED", actions().get(actions().size() - 1));
        AudioCacheMap loaded = AudioCacheService.getCache("other.dat");
        // Compared by identity: the loaded map is the very one the service now holds.
        assertTrue(loaded == cache.cache);
        assertTrue(loaded.isCached("k1"));
        // For a key without slashes, createPath uses the key itself as the file name in the cache
        // directory.
        assertEquals(cache.getCacheDirectory() + "/k1", loaded.getPath("k1"));
        assertEquals(1234, loaded.getItem("k1").progress);
        assertEquals(CacheItem.Status.DOWNLOADED, loaded.getStatus("k1"));
        assertEquals(CacheItem.Status.QUEUED, loaded.getStatus("k2"));
        assertFalse(loaded.isCached("k2"));
    }

    @Test
    public void bindingSelectsSharedCacheAndMergesScreenFileOnce() throws Exception {
        // A screen cache file with a cached "old" entry exists before launch.
        AudioCacheMap part = new AudioCacheMap(10, null);
        part.setFlag("old", true);
        part.setPath("old", "old.mp3");
        AudioCacheSaver.write(part, host.app.openFileOutput("Audio612314_cache.dat", 0));
        ActivityController<Audio612314> controller = launch();
        deliver();
        assertEquals("audio_cache.dat", cache.currentFile);
        assertTrue(AudioCacheService.getCache("audio_cache.dat") == cache.cache);
        assertTrue(cache.isCached("old"));
        // After the merge the screen file is gone and marked as not found.
        assertFalse(host.app.getFileStreamPath("Audio612314_cache.dat").exists());
        assertTrue(AudioCacheService.isNotFound(host.app, "Audio612314_cache.dat"));
        // A stop/start cycle runs onStart again; drain() only collects the intents it sends,
        // without running them.
        controller.stop();
        controller.start();
        for (Intent intent : drain()) {
            assertFalse(intent.hasExtra(P + "extra.MERGE_AND_DELETE"));
        }
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedInThatFile() throws Exception {
        String key = url("/song.mp3");
        cache.selectCache("other.dat", false);
        // other.dat is selected and loaded before the download is asked for.
        deliver();
        cache.downloadItem(key);
        // Switched back before deliver(), so the download runs while audio_cache.dat is current,
        // yet its result is expected in other.dat.
        cache.selectCache("audio_cache.dat", false);
        deliver();
        AudioCacheMap recorded = new AudioCacheMap(10, null);
        AudioCacheLoader.read(recorded, host.app.openFileInput("other.dat"));
        assertTrue(recorded.isCached(key));
        assertEquals(CacheItem.Status.DOWNLOADED, recorded.getStatus(key));
        assertEquals(BODY.length, new File(recorded.getPath(key)).length());
        // The current map never learns of the key.
        assertFalse(cache.isLoaded(key));
        assertTrue(actions().contains("DOWNLOADED"));
    }

    @Test
    public void cacheSyncReconcilesWithStorageAndPlayerAndRedraws() throws Exception {
        // Storage is reported as mounted for the sync below.
        ShadowEnvironment.setExternalStorageState("mounted");
        ActivityController<Audio612314> controller = launch();
        deliver();
        // Stopped so that the changes below are in place when start runs the sync.
        controller.stop();
        String[] files = activity.getResources().getStringArray(R.array.Audio612314_track_files);
        // files[1] claims a file that does not exist while marked PLAYING; files[2] points to
        // kept.mp3, which is created below.
        cache.setFlag(files[1], true);
        cache.cache.setPath(files[1], "gone.mp3");
        cache.setStatus(files[1], CacheItem.Status.PLAYING);
        // mkdirs must create the directory, so it cannot exist yet at this point.
        assertTrue(new File(cache.getCacheDirectory()).mkdirs());
        new FileOutputStream(cache.getCacheDirectory() + "/kept.mp3").close();
        cache.cache.setPath(files[2], "kept.mp3");
        cache.setStatus(files[2], CacheItem.Status.DOWNLOADED);
        final int[] redraws = {0};
        ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                redraws[0]++;
            }
        });
        controller.start();
        // Only the main looper runs here, with no deliver(), so the sync is expected to finish
        // from main-thread work alone.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(cache.isCached(files[1]));
        // The missing file drops the entry from the cache and its PLAYING status becomes STOPPED.
        assertEquals(CacheItem.Status.STOPPED, cache.getItem(files[1]).status);
        assertTrue(cache.isCached(files[2]));
        // One redraw comes from the player taking the playlist again, one from the sync.
        assertEquals(2, redraws[0]);
    }

    @Test
    public void mapDropsLeastRecentlyUsedEntryAndItsFileOverCapacity() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Capacity 2; the listener records each deletion as "key ok".
        AudioCacheMap map = new AudioCacheMap(2, (key, path, ok) -> deleted.add(key + " " + ok));
        // The directory is made so the files below can be written.
        new File(map.getDirectory()).mkdirs();
        for (String key : new String[] {"a", "b"}) {
            map.setPath(key, map.createPath("http://h/" + key));
            new FileOutputStream(map.getPath(key)).close();
            map.setFlag(key, true);
        }
        // The result is ignored: the lookup makes a the most recently used, leaving b the eldest.
        map.isCached("a");
        // A third entry goes over capacity 2, so b is dropped, its file deleted and the listener
        // told "b true".
        map.setStatus("c", CacheItem.Status.QUEUED);
        assertEquals(Arrays.asList("b true"), deleted);
        assertFalse(map.isLoaded("b"));
        assertFalse(new File(map.getDirectory(), "b").exists());
        assertTrue(map.isLoaded("a"));
    }

    @Test
    public void mergeKeepsDownloadsAndPathsResolveInCacheDirectory() {
        AudioCacheMap map = new AudioCacheMap(10, null);
        AudioCacheMap other = new AudioCacheMap(10, null);
        // kept is in both maps with different paths, taken is cached only in other and in ERROR
        // here, and new exists only in other.
        map.setFlag("kept", true);
        map.setPath("kept", "/x/mine.mp3");
        other.setPath("kept", "/x/theirs.mp3");
        other.setFlag("taken", true);
        map.setStatus("taken", CacheItem.Status.ERROR);
        other.setStatus("new", CacheItem.Status.QUEUED);
        map.mergeFrom(other);
        String mine = new File(map.getDirectory(), "mine.mp3").getPath();
        // The map keeps its own path for kept, resolved into its directory: "/x/mine.mp3" becomes
        // mine.mp3 there.
        assertEquals(mine, map.getPath("kept"));
        // The other map's cached flag wins over this map's ERROR status.
        assertTrue(map.isCached("taken"));
        assertEquals(CacheItem.Status.QUEUED, map.getStatus("new"));
        // An entry's file name resolves like its key; an entry without a file has no path.
        assertEquals(mine, map.getPath("mine.mp3"));
        assertEquals("", map.getPath("new"));
        // A URL with a query gets its value as prefix ("?x=1" gives 1_mine.mp3), and one with an
        // empty path gets the name audio.
        assertEquals(new File(map.getDirectory(), "1_mine.mp3").getPath(), map.createPath("http://h/a/mine.mp3?x=1"));
        assertEquals(new File(map.getDirectory(), "audio").getPath(), map.createPath("http://h/"));
    }

    @Test
    public void downloadsThatFailOrAreStoppedLeaveNoFile() throws Exception {
        server.createContext("/slow", exchange -> {
            // The cancel comes while the download runs.
            host.service(FileDownloader.class).onStartCommand(new Intent(P + "FileDownloader.action.CANCEL", null, host.app, FileDownloader.class)
                    .putExtra(P + "extra.FROM_URI", url("/slow")), 0, 0);
            exchange.sendResponseHeaders(200, BODY.length);
            exchange.getResponseBody().write(BODY);
            exchange.close();
        });
        // Selected and loaded first so the initial load's broadcasts can be cleared.
        cache.selectCache("audio_cache.dat", false);
        deliver();
        events.clear();
        // Three outcomes: a 404, a refused type and a cancel arriving mid-download.
        for (String path : new String[] {"/missing.mp3", "/page.html", "/slow"}) {
            cache.downloadItem(url(path));
        }
        deliver();
        assertEquals(CacheItem.Status.ERROR, cache.getItem(url("/missing.mp3")).status);
        assertEquals(CacheItem.Status.ERROR, cache.getItem(url("/page.html")).status);
        assertEquals(CacheItem.Status.CANCELLED, cache.getItem(url("/slow")).status);
        List<String> messages = new ArrayList<>();
        for (Intent intent : events) {
            messages.add(intent.getStringExtra(P + "extra.ERROR_MESSAGE"));
        }
        assertTrue(messages.contains(host.app.getString(R.string.download_failed, "404 Not Found")));
        assertTrue(messages.contains(host.app.getString(R.string.download_unacceptable_type, "text/html")));
        // None of the three leaves a file behind.
        assertEquals(0, new File(cache.getCacheDirectory()).list().length);
    }

    @Test
    public void loadAndSaveErrorsAreReportedExceptForMerges() throws Exception {
        FileOutputStream out = host.app.openFileOutput("audio_cache.dat", 0);
        // Five bytes the loader is expected to fail on, giving a single ERROR.
        out.write(new byte[] {0, 0, 0, 1, 0});
        out.close();
        cache.selectCache("audio_cache.dat", false);
        deliver();
        assertEquals(Arrays.asList("ERROR"), actions());
        // A merge load of the screen file, which does not exist, adds no broadcast but marks the
        // file as not found.
        host.app.startService(new Intent(host.app, AudioCacheLoader.class).putExtra(P + "extra.FILENAME", "Audio612314_cache.dat")
                .putExtra(P + "extra.MERGE_AND_DELETE", true));
        deliver();
        assertEquals(Arrays.asList("ERROR"), actions());
        assertTrue(AudioCacheService.isNotFound(host.app, "Audio612314_cache.dat"));
        // A directory under the file name makes saving fail, giving the second ERROR.
        assertTrue(host.app.getFileStreamPath("other.dat").mkdirs());
        cache.save("other.dat");
        deliver();
        assertEquals(Arrays.asList("ERROR", "ERROR"), actions());
    }
}
