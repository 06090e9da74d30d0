/*
 * Checks the track-info flow on the screen and the stream status page fetcher behind it. A local
 * HTTP server answers with the status and body set by the test and records the request count and
 * last path. AsyncTask work is queued in background instead of running, so choose() shows the
 * progress dialog and run() then finishes the work and the main looper. Tags come from
 * ShadowMediaMetadataRetriever entries keyed by DataSource: assets are keyed as "asset@" plus
 * their start offset, which the file-descriptor transform set in setUp also produces. shown()
 * joins the six dialog sections, printing null for each hidden one.
 */
package com.quavebex.lintangeati;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private HttpServer server;
    private String base;
    /**
     * Written by the test thread and read by the server's handler thread, hence volatile.
     */
    private volatile int status = 200;
    private volatile String body = "";
    private volatile String path;
    /**
     * Counts every request the server answers, so tests can prove a fetch did or did not reach the
     * network.
     */
    private final AtomicInteger requests = new AtomicInteger();
    // AsyncTask work waits here until run() runs it on the test thread.
    private final List<Runnable> background = new ArrayList<>();
    private Audio612314 activity;

    @Before
    public void setUp() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            path = exchange.getRequestURI().getPath();
            byte[] bytes = body.getBytes("UTF-8");
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Tasks handed to AsyncTask's executor are only queued, so progress and cancel states can
        // be observed before any work runs.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        // The app opens assets by file descriptor; this maps that descriptor and offset to the
        // same key asset() builds, so tags registered for an asset are found.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
    }

    @After
    public void tearDown() {
        server.stop(0);
        // Restores DataSource's static state so the transform does not carry into other tests.
        DataSource.reset();
    }

    private Audio612314 launch() {
        activity = Audio612314Test.launch(new ServiceHost());
        return activity;
    }

    /** Adds a track to the screen's playlist and returns its position. */
    private int add(String uri, TrackType type) {
        Playlist playlist = ReflectionHelpers.getField(activity, "playlist");
        playlist.items.add(new AudioItem("Radio", "Live talk", uri, type));
        // The new track is the last item, so its index is size - 1.
        return playlist.items.size() - 1;
    }

    /** Chooses "track info" on a track: the progress dialog shows. */
    private Dialog choose(int position) {
        // The menu item id carries the track position, and group 6 is the track-info entry.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(6);
        activity.onContextItemSelected(item);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        return progress;
    }

    /** Runs the waiting background work, then the main looper; returns the latest dialog. */
    private Dialog run() {
        // Checks emptiness on every pass, so work queued while a task runs is also run, in order.
        while (!background.isEmpty()) {
            background.remove(0).run();
        }
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    /** Chooses "track info" on a track and returns the info dialog that replaces the progress. */
    private Dialog info(int position) {
        Dialog progress = choose(position);
        Dialog dialog = run();
        assertTrue(dialog.isShowing() && !progress.isShowing());
        return dialog;
    }

    /** A section's text, or null when the section is hidden. */
    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // A hidden section yields null, which shown() prints as "null".
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** Title, artist, album, year, stream and description, as the dialog shows them. */
    private static String shown(Dialog dialog) {
        return text(dialog, R.id.title_text) + "|" + text(dialog, R.id.artist_text) + "|" + text(dialog, R.id.album_text) + "|"
                + text(dialog, R.id.year_text) + "|" + text(dialog, R.id.shoutcast_text) + "|" + text(dialog, R.id.description_text);
    }

    private static void tags(DataSource source, String artist, String album, String year) {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
    }

    private DataSource asset(String file) throws IOException {
        try (AssetFileDescriptor fd = activity.getAssets().openFd(file)) {
            // Builds the same "asset@offset" key that the transform from setUp gives the app's own
            // descriptor for this file.
            return DataSource.toDataSource("asset@" + fd.getStartOffset());
        }
    }

    @Test
    public void assetTrackShowsTheTagsOfItsFile() throws IOException {
        launch();
        tags(asset("chime.wav"), "Ann", "Bells", "2001");
        assertEquals("Chime|Ann|Bells|2001|null|A short high chime", shown(info(0)));
        // The shipped files have no tags: title and description only.
        assertEquals("Bell|null|null|null|null|A short middle bell tone", shown(info(1)));
    }

    @Test
    public void assetThatCannotBeReadShowsThePlainDialog() throws IOException {
        launch();
        // An asset that doesn't exist, and one whose read throws, both still show the title and
        // description from the playlist item.
        assertEquals("Radio|null|null|null|null|Live talk", shown(info(add("missing.wav", TrackType.TRACK))));
        ShadowMediaMetadataRetriever.addException(asset("tick.wav"), new IllegalArgumentException());
        assertEquals("Tick|null|null|null|null|A short low tick", shown(info(2)));
    }

    @Test
    public void remoteTrackShowsTheTagsReadFromItsUrlOrAToast() {
        launch();
        String url = base + "/song.mp3";
        tags(DataSource.toDataSource(url, new HashMap<String, String>()), "Bo", "Live", "1999");
        assertEquals("Radio|Bo|Live|1999|null|Live talk", shown(info(add(url, TrackType.TRACK))));

        String bad = base + "/gone.mp3";
        // Reading this URL throws, so run() returns the same progress dialog, now closed, and a
        // toast replaces the info dialog.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(bad), new IllegalArgumentException());
        Dialog progress = choose(add(bad, TrackType.TRACK));
        assertEquals(progress, run());
        assertFalse(progress.isShowing());
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void liveStreamShowsItsServersStatusPage() {
        launch();
        // The first six comma fields are numbers: current listeners 12, status 1 (shown as
        // online), peak 40, max 100, unique 9 and bitrate 128. Everything after the sixth comma,
        // commas included, is the song title, shown under the track name after two line
        // separators.
        body = "<html><body>12,1,40,100,9,128,Kim - Rain, Live</body></html>";
        String nl = System.getProperty("line.separator");
        assertEquals("Radio" + nl + nl + "Kim - Rain, Live|null|null|null|Status: online" + nl + "Current listeners: 12 (9 unique)" + nl
                + "Peak listeners: 40" + nl + "Max listeners: 100" + nl + "Bitrate: 128 kbps|Live talk", shown(info(add(base + "/", TrackType.LIVE_STREAM))));
        assertEquals(1, requests.get());
    }

    @Test
    public void badStatusPageIsRememberedSoTheStreamIsNotAskedAgain() {
        launch();
        // A 404 makes the fetch fail; the dialog falls back to the plain fields and the URL is
        // kept in lastBadStreamUrl.
        status = 404;
        int position = add(base + "/live", TrackType.LIVE_STREAM);
        assertEquals("Radio|null|null|null|null|Live talk", shown(info(position)));
        assertEquals(base + "/live", activity.lastBadStreamUrl);
        info(position).dismiss();
        // The second choice of the same stream shows the plain dialog again while the request
        // count stays at 1, so the remembered URL is not fetched again.
        assertEquals("Radio|null|null|null|null|Live talk", shown(ShadowDialog.getLatestDialog()));
        assertEquals(1, requests.get());
    }

    @Test
    public void cancellingTheProgressDialogStopsTheFetch() {
        launch();
        Dialog progress = choose(add(base + "/", TrackType.LIVE_STREAM));
        // Cancelling before run() drains the queue; the queued fetch never reaches the server,
        // infoTask is cleared, and no new dialog appears.
        progress.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(progress, run());
        assertNull(activity.infoTask);
        assertEquals(0, requests.get());
    }

    @Test
    public void infoDialogSurvivesRecreation() throws IOException {
        ServiceHost host = new ServiceHost();
        host.bindScreenServices();
        // Built directly rather than via launch() so the controller is kept for recreate().
        ActivityController<Audio612314> controller = Robolectric.buildActivity(Audio612314.class).setup();
        activity = controller.get();
        tags(asset("chime.wav"), "Ann", "Bells", "2001");
        Dialog before = info(0);
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The recreated screen shows a new dialog with the same tags, without choosing the track
        // again.
        assertTrue(controller.get() != activity && dialog != before && dialog.isShowing());
        assertEquals("Chime|Ann|Bells|2001|null|A short high chime", shown(dialog));
    }

    /**
     * Keeps whichever listener callback fires; the other fields keep their defaults (null or 0).
     */
    static class Outcome implements TrackMetadataFetcher.Listener {
        TrackMetadata metadata;
        String url;
        int code;

        public void onMetadataLoaded(TrackMetadata metadata) {
            this.metadata = metadata;
        }

        public void onLoadFailed(String url, int code) {
            this.url = url;
            this.code = code;
        }
    }

    private Outcome fetch(String url, int status, String body) {
        // Sets the server's next answer before load runs; the assertions read the outcome right
        // after load returns.
        this.status = status;
        this.body = body;
        Outcome outcome = new Outcome();
        new TrackMetadataFetcher(outcome).load(url);
        return outcome;
    }

    @Test
    public void fetcherParsesTheStatusPageAndReportsFailureCodes() throws IOException {
        // A URL ending in ";stream.mp3" is asked for "/7.html". Spaces around the numbers are
        // trimmed, while the title keeps its inner commas and spaces.
        TrackMetadata m = fetch(base + "/;stream.mp3", 200, "<HTML><BODY> 7, 0 ,30,50,5,64, A,B , C </BODY></HTML>").metadata;
        assertEquals("7 0 30 50 5 64 A,B , C", m.currentListeners + " " + m.status + " " + m.peakListeners + " " + m.maxListeners + " "
                + m.uniqueListeners + " " + m.bitrate + " " + m.getSongTitle());
        assertEquals("/7.html", path);
        // Six fields only, no html and body wrapper, and a non-numeric field each end in
        // onLoadFailed with code -1 and the URL.
        String[] notStatusPages = {"<html><body>1,1,2,3,4,128</body></html>", "1,1,2,3,4,128,Song", "<html><body>1,x,2,3,4,128,Song</body></html>"};
        for (String page : notStatusPages) {
            Outcome outcome = fetch(base + "/s", 200, page);
            assertEquals(page, base + "/s -1", outcome.url + " " + outcome.code);
        }
        // A 500 answer gives code -3 even when the body would parse.
        assertEquals(-3, fetch(base + "/s", 500, "<html><body>1,1,2,3,4,128,Song</body></html>").code);
        HttpServer closed = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The port was bound and then released, so nothing listens there and the fetch reports
        // code -2.
        String gone = "http://127.0.0.1:" + closed.getAddress().getPort() + "/";
        closed.stop(0);
        Outcome outcome = fetch(gone, 200, "");
        assertEquals(gone + " -2", outcome.url + " " + outcome.code);
    }
}
