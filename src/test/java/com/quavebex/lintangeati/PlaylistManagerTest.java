/*
 * Drives Audio612314_PlaylistManager under Robolectric and checks the status it stores and the
 * local broadcasts it sends. Each broadcast is recorded in sent as its action suffix, followed by
 * its STATUS extra when it has one. run() queues intents on the manager, runs its worker looper
 * and then the main looper, and returns the stored status. Screen tests launch Audio612314 with
 * the expandable-playlist preference on, and deliver() forwards the service intents that the
 * screen started to the manager. The current playlist is static and is reset before each test, as
 * is the broadcast manager singleton.
 */
package com.quavebex.lintangeati;

import static com.quavebex.lintangeati.Audio612314_PlaylistManager.getCurrentPlaylist;
import static com.quavebex.lintangeati.Audio612314_PlaylistManager.getStoredStatus;
import static com.quavebex.lintangeati.Audio612314_PlaylistManager.setCurrentPlaylist;
import static com.quavebex.lintangeati.PlaylistStatus.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Common prefix of the manager's actions and broadcasts; a received action is trimmed by its
     * length plus 10, the length of "broadcast.".
     */
    static final String P = "com.quavebex.lintangeati.Audio612314.PlaylistManager.";
    static final String X = "com.quavebex.lintangeati.PlaylistManager.extra.";
    static final String FILE = "Audio612314_playlist.json";
    final ServiceHost host = new ServiceHost();
    final File dir = host.app.getFilesDir();
    final List<String> sent = new ArrayList<>();
    ServiceController<Audio612314_PlaylistManager> manager;

    /** LocalBroadcastManager is static: it would keep other tests' screens as receivers. */
    @After
    public void tearDown() {
        // Clearing the singleton makes the next getInstance build a fresh manager with no
        // receivers.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    @Before
    public void setUp() {
        // Runs the teardown first as well, so even the first test starts with a new broadcast
        // manager.
        tearDown();
        // The current playlist is static, so it would otherwise carry over from the previous test.
        setCurrentPlaylist(null);
        IntentFilter filter = new IntentFilter();
        // An intent filter rejects any intent carrying a category it lacks, so the default
        // category is added to let such broadcasts match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String a : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(P + "broadcast." + a);
        }
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(X + "STATUS");
                // For example, action P + "broadcast.ERROR" with STATUS "ERROR_SAVING" is recorded
                // as "ERROR ERROR_SAVING".
                sent.add(intent.getAction().substring(P.length() + 10) + (status != null ? " " + status : ""));
            }
        }, filter);
        // Only created, not started: creating the service sets up the looper that worker() reads.
        manager = Robolectric.buildService(Audio612314_PlaylistManager.class).create();
    }

    Looper worker() {
        // The manager's private looper, which handles started commands; idling it runs the queued
        // jobs.
        return ReflectionHelpers.getField(manager.get(), "mServiceLooper");
    }

    static Intent job(String action, String fileName) {
        return new Intent(P + "action." + action).putExtra(X + "FILENAME", fileName);
    }

    static Intent expand(String fileName) {
        // Expansion reads four string-array resources: files, titles, descriptions and track
        // types.
        return job("EXPAND", fileName).putExtra(X + "FILES_RES_ID", R.array.Audio612314_track_files)
                .putExtra(X + "TITLES_RES_ID", R.array.Audio612314_track_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio612314_track_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio612314_track_types);
    }

    /** Starts the intents on the manager, runs its worker, then the main looper. */
    PlaylistStatus run(Intent... intents) {
        // Every intent is queued before the worker runs, so a CANCEL placed after a LOAD is
        // already waiting when the LOAD is handled.
        for (Intent intent : intents) {
            manager.withIntent(intent).startCommand(0, 1);
        }
        // Broadcasts sent from the worker reach the receiver only once the main looper runs, so
        // the worker is idled first.
        shadowOf(worker()).idle();
        shadowOf(Looper.getMainLooper()).idle();
        // The result is the status persisted in preferences, not a value taken from the
        // broadcasts.
        return getStoredStatus(host.app);
    }

    static boolean toManager(Intent i) {
        return i.getComponent().getClassName().equals(Audio612314_PlaylistManager.class.getName());
    }

    /** Runs the intents the screen started on the manager; AudioService's are dropped. */
    void deliver() {
        shadowOf(Looper.getMainLooper()).idle();
        // Reads the queue again on each pass, so a service that run() causes to be started is also
        // picked up.
        for (Intent i; (i = shadowOf(host.app).getNextStartedService()) != null; ) {
            if (toManager(i)) {
                run(i);
            }
        }
    }

    static Playlist built(Playlist.ShuffleMode shuffle, String... titles) {
        Playlist.Builder builder = new Playlist.Builder(null);
        // A fixed key, so playlists built in different tests share one identity.
        builder.key = "Audio612314/playlist_0";
        // The same names serve as files, titles and descriptions; a single track type is given.
        builder.setTracks(titles, titles, titles, new String[] {"live_stream"});
        builder.shuffleMode = shuffle;
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        return builder.build();
    }

    JSONObject read(String name) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(new File(dir, name).toPath()), "UTF-8"));
    }

    void writeSavedAt(String name, long savedAt) throws Exception {
        // Rewrites only the savedAt field, which lets a test set the file's age while keeping its
        // contents.
        Files.write(new File(dir, name).toPath(), read(name).put("savedAt", savedAt).toString().getBytes("UTF-8"));
    }

    ActivityController<Audio612314> launchExpandable() {
        // The preference must start off, so the test sees the switch take effect.
        assertFalse(Playlist.isExpandable(host.app));
        // commit() writes synchronously, so the activity reads the new value when it is created.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("playlist_expandable", true).commit();
        // The screen's saved shuffle and repeat modes, which shown() expects on the playlist.
        host.app.getSharedPreferences("com.quavebex.lintangeati.AudioActivity", 0).edit()
                .putString("PLAYLIST_MODE", "SHUFFLE").putString("REPEAT_MODE", "ALL_TRACKS").commit();
        host.bindScreenServices();
        // Any track plays for 5 s.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        // setup() creates, starts and resumes the activity, as a launch would.
        ActivityController<Audio612314> controller = Robolectric.buildActivity(Audio612314.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    static Playlist shown(Audio612314 activity) {
        Playlist playlist = ReflectionHelpers.getField(activity, "playlist");
        // The list must show every track of the playlist the screen holds.
        assertEquals(playlist.size(), ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
        return playlist;
    }

    static MenuItem refreshItem(Audio612314 activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
    }

    @Test
    public void firstStartExpandsAMissingPlaylistShowsAndSavesIt() throws Exception {
        Audio612314 activity = launchExpandable().get();
        deliver();
        // With no file yet, the load reports NOT_FOUND; the screen then asks for an expansion, and
        // the expanded playlist is saved.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), sent);
        assertEquals(SAVED, getStoredStatus(host.app));
        assertEquals("Bell", shown(activity).getItem(1).title);
        // The saved file holds the three tracks taken from the resource arrays.
        assertEquals(3, read(FILE).getJSONObject("playlist").getJSONArray("items").length());
        assertFalse(refreshItem(activity).isActionViewExpanded());
    }

    @Test
    public void firstStartLoadsAFreshFileAndExpandsAStaleOne() throws Exception {
        // A two-track file is saved beforehand, so the screen finds a fresh file to load.
        setCurrentPlaylist(built(Playlist.ShuffleMode.SEQUENTIAL, "a.wav", "b.wav"));
        run(job("SAVE", FILE));
        sent.clear();
        ActivityController<Audio612314> controller = launchExpandable();
        deliver();
        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), sent);
        // The loaded file is shown instead of the resource tracks.
        assertEquals("b.wav", shown(controller.get()).getItem(1).title);
        controller.pause().stop().destroy();
        deliver();
        // A day plus one millisecond old, so the next launch reports STALE and re-expands to the
        // three resource tracks.
        writeSavedAt(FILE, System.currentTimeMillis() - 86400001L);
        sent.clear();
        Audio612314 activity = Robolectric.buildActivity(Audio612314.class).setup().get();
        deliver();
        assertEquals("PLAYLIST_NOT_LOADED STALE", sent.get(0));
        assertEquals(3, shown(activity).size());
    }

    @Test
    public void notificationOfAnExpandedPlaylistOpensTheScreen() {
        Audio612314 activity = launchExpandable().get();
        deliver();
        activity.findViewById(R.id.play).performClick();
        host.deliver();
        // Pressing play starts AudioService in the foreground, and its notification is expected to
        // open this screen.
        Notification notification = shadowOf(host.service(AudioService.class)).getLastForegroundNotification();
        assertEquals(Audio612314.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void nextFollowsAShuffledOrderAfterRefresh() {
        Audio612314 activity = launchExpandable().get();
        deliver();
        // Refresh runs a new expansion, which gives a shuffle order over the three tracks.
        activity.onOptionsItemSelected(refreshItem(activity));
        deliver();
        Playlist playlist = shown(activity);
        int before = playlist.getCurrentIndex();
        activity.findViewById(R.id.next).performClick();
        host.deliver();
        List<Integer> order = playlist.shuffleOrder;
        assertEquals(3, order.size());
        // Next is expected to move to the entry that follows the current index in shuffleOrder.
        assertEquals(order.get(order.indexOf(before) + 1), (Integer) playlist.getCurrentIndex());
    }

    @Test
    public void refreshShowsItsSpinnerUntilExpandedOrError() {
        Audio612314 activity = launchExpandable().get();
        deliver();
        MenuItem refresh = refreshItem(activity);
        // Going through the toolbar menu must be handled and must expand the spinner action view.
        assertTrue(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.refresh, 0));
        assertTrue(refresh.isActionViewExpanded());
        deliver();
        assertFalse(refresh.isActionViewExpanded());
        activity.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        // With no current playlist, the queued expansion fails with ERROR_EXPANDING, which
        // collapses the spinner.
        setCurrentPlaylist(null);
        sent.clear();
        deliver();
        assertEquals(Arrays.asList("ERROR ERROR_EXPANDING"), sent);
        assertFalse(refresh.isActionViewExpanded());
    }

    @Test
    public void stopSavesAndRestartReloadsOrReexpands() {
        ActivityController<Audio612314> controller = launchExpandable();
        deliver();
        // Deleting the file makes the save on stop observable.
        new File(dir, FILE).delete();
        sent.clear();
        controller.pause().stop();
        deliver();
        assertEquals(Arrays.asList("PLAYLIST_SAVED"), sent);
        assertTrue(new File(dir, FILE).exists());
        controller.restart();
        // peek leaves the LOAD queued, so deliver() still runs it.
        assertEquals(P + "action.LOAD", shadowOf(host.app).peekNextStartedService().getAction());
        deliver();
        assertEquals("PLAYLIST_LOADED", sent.get(1));
        controller.pause().stop();
        // Drops the save started on stop, so the next check sees only what restart starts.
        shadowOf(host.app).clearStartedServices();
        // Expanding with no file name stores EXPANDED, which makes the next restart request EXPAND
        // instead of LOAD.
        run(expand(null));
        assertEquals(EXPANDED, getStoredStatus(host.app));
        controller.restart();
        assertEquals(P + "action.EXPAND", shadowOf(host.app).getNextStartedService().getAction());
    }

    @Test
    public void aBusyManagerKeepsTheScreenFromLoadingOrSaving() {
        // Stores a busy status under the manager's preferences before launch.
        host.app.getSharedPreferences("com.quavebex.lintangeati.Audio612314.PlaylistManager", 0).edit().putString("STATUS", "EXPANDING").commit();
        ActivityController<Audio612314> controller = launchExpandable();
        assertTrue(refreshItem(controller.get()).isActionViewExpanded());
        controller.pause().stop();
        for (Intent i; (i = shadowOf(host.app).getNextStartedService()) != null; ) {
            // While the manager is busy, stopping the screen starts no manager job.
            assertFalse(toManager(i));
        }
    }

    @Test
    public void saveThenLoadGivesAnEqualPlaylist() throws Exception {
        Playlist saved = built(Playlist.ShuffleMode.SHUFFLE, "a.wav", "b.wav", "c.wav");
        setCurrentPlaylist(saved);
        long before = System.currentTimeMillis();
        assertEquals(SAVED, run(job("SAVE", "p.json")));
        // savedAt is stamped when the file is written.
        assertTrue(read("p.json").getLong("savedAt") >= before);
        setCurrentPlaylist(null);
        // A load with no maximum age reports FRESH.
        assertEquals(FRESH, run(job("LOAD", "p.json")));
        assertEquals(Arrays.asList("PLAYLIST_SAVED", "PLAYLIST_LOADED"), sent);
        Playlist loaded = getCurrentPlaylist();
        assertEquals(saved.id, loaded.id);
        assertEquals(saved.items, loaded.items);
        assertEquals(saved.shuffleOrder, loaded.shuffleOrder);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
    }

    @Test
    public void saveNeedsAPlaylistAndAName() {
        // With no current playlist, the save fails.
        assertEquals(ERROR_SAVING, run(job("SAVE", "p.json")));
        setCurrentPlaylist(built(Playlist.ShuffleMode.SEQUENTIAL, "a.wav"));
        // An empty file name fails too.
        assertEquals(ERROR_SAVING, run(job("SAVE", "")));
        assertEquals(Arrays.asList("ERROR ERROR_SAVING", "ERROR ERROR_SAVING"), sent);
        // Neither failed save leaves a file behind.
        assertEquals(0, dir.list().length);
    }

    @Test
    public void loadRejectsStaleMissingCorruptAndUnnamedFiles() throws Exception {
        setCurrentPlaylist(built(Playlist.ShuffleMode.SEQUENTIAL, "a.wav"));
        run(job("SAVE", "p.json"));
        writeSavedAt("p.json", System.currentTimeMillis() - 60000L);
        // 60 s old against a 59 s limit, so the load reports STALE.
        assertEquals(STALE, run(job("LOAD", "p.json").putExtra(X + "MAX_AGE_MILLISECS", 59000L)));
        // A maximum age of 0 loads it whatever its age.
        assertEquals(FRESH, run(Audio612314_PlaylistManager.createLoadIntent(host.app, "p.json")));
        // A missing file is reported as NOT_FOUND.
        assertEquals(NOT_FOUND, run(job("LOAD", "none.json")));
        try (FileOutputStream out = new FileOutputStream(new File(dir, "p.json"))) {
            // Truncated JSON, which cannot be parsed.
            out.write("{\"savedAt\":1,".getBytes("UTF-8"));
        }
        assertEquals(ERROR_LOADING, run(job("LOAD", "p.json")));
        // Unlike a corrupt file, an empty name produces an ERROR broadcast rather than
        // PLAYLIST_NOT_LOADED.
        assertEquals(ERROR_LOADING, run(job("LOAD", "")));
        assertEquals(Arrays.asList("PLAYLIST_SAVED", "PLAYLIST_NOT_LOADED STALE", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED NOT_FOUND",
                "PLAYLIST_NOT_LOADED ERROR_LOADING", "ERROR ERROR_LOADING"), sent);
    }

    @Test
    public void expandNeedsACurrentPlaylistAndSavesOnlyWhenAsked() {
        // With no current playlist, the expansion fails.
        Intent expand = expand("p.json");
        assertEquals(ERROR_EXPANDING, run(expand));
        // A header with no tracks; expanding it keeps its author and adds the resource tracks.
        Playlist header = built(Playlist.ShuffleMode.SEQUENTIAL);
        header.author = "Ann";
        setCurrentPlaylist(header);
        // A running player that holds the playlist gets its expanded tracks.
        SoundboardService player = Robolectric.buildService(SoundboardService.class).create().get();
        player.setPlaylist(header);
        assertEquals(EXPANDED, run(expand));
        assertEquals("Ann", getCurrentPlaylist().author);
        assertEquals("Tick", getCurrentPlaylist().getItem(2).title);
        assertEquals("Tick", player.getPlaylist().getItem(2).title);
        assertEquals(Arrays.asList("ERROR ERROR_EXPANDING", "PLAYLIST_EXPANDED"), sent);
        // Nothing is written, even though a file name was passed.
        assertEquals(0, dir.list().length);
    }

    @Test
    public void cancelEndsAQueuedLoadOrExpansion() {
        setCurrentPlaylist(built(Playlist.ShuffleMode.SEQUENTIAL, "a.wav"));
        run(job("SAVE", "p.json"));
        // Pausing the worker keeps LOAD and CANCEL both queued before either is handled.
        shadowOf(worker()).pause();
        assertEquals(CANCELLED_LOADING, run(job("LOAD", "p.json"), job("CANCEL", null)));
        // A new manager instance takes the second LOAD and CANCEL pair.
        manager = Robolectric.buildService(Audio612314_PlaylistManager.class).create();
        shadowOf(worker()).pause();
        assertEquals(CANCELLED_EXPANDING, run(job("EXPAND", "p.json"), job("CANCEL", null)));
        assertEquals(Arrays.asList("PLAYLIST_SAVED", "ERROR CANCELLED_LOADING", "ERROR CANCELLED_EXPANDING"), sent);
    }
}
