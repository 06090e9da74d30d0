/*
 * Robolectric tests for playback: the Audio612314 screen, AudioService, SoundboardService, and
 * Playlist's repeat and shuffle rules. Before each test the media player shadow learns a 5000 ms
 * duration for three asset sounds and for STREAM, so each prepares and ends after five seconds of
 * looper time. Tests start services through ServiceHost and call host.deliver() after each click
 * or start so the started intents run, and they advance the main looper clock with idleFor so
 * progress, blinking and track endings take place.
 */
package com.quavebex.lintangeati;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Registered with the media player shadow in mediaInfo so that it prepares like the assets.
     */
    static final String STREAM = "http://127.0.0.1/stream.mp3";
    final Application app = RuntimeEnvironment.getApplication();
    ServiceHost host = new ServiceHost();

    /** The shipped sounds and the stream play for 5 s; an asset is known by its offset in the package. */
    @Before
    public void mediaInfo() throws Exception {
        // Asset file descriptors become data sources named by their offset in the package, so they
        // match the ones registered below.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (String file : new String[] {"chime.wav", "bell.wav", "tick.wav"}) {
            AssetFileDescriptor afd = app.getAssets().openFd(file);
            // MediaInfo(5000, 0) gives a 5000 ms duration with no preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()),
                    new ShadowMediaPlayer.MediaInfo(5000, 0));
            afd.close();
        }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new ShadowMediaPlayer.MediaInfo(5000, 0));
    }

    static void idleFor(long millis) {
        // Moves the clock forward, running every task that falls due on the way.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    void click(Audio612314 a, int id) {
        a.findViewById(id).performClick();
        // Runs the services the click started, so the state can be checked right away.
        host.deliver();
    }

    void start(Class<? extends AudioService> cls, String action) {
        app.startService(new Intent(action, null, app, cls));
        host.deliver();
    }

    Playlist playlist(String key) {
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.key = key;
        // Three tracks, Chime, Bell and Tick, with empty arrays for the other fields.
        builder.setTracks(new String[] {"chime.wav", "bell.wav", "tick.wav"}, new String[] {"Chime", "Bell", "Tick"}, new String[0], new String[0]);
        return builder.build();
    }

    static String text(Audio612314 a, int id) {
        return Audio612314Test.text(a, id);
    }

    @Test
    public void tappedTrackPlaysAndTheScreenFollows() {
        // Launching starts the first track, Chime.
        Audio612314 a = Audio612314Test.launch(host);
        host.deliver();
        AudioService service = host.service(AudioService.class);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals("Chime", text(a, R.id.track_title));
        ((RecyclerView) a.findViewById(R.id.recycler)).getChildAt(1).performClick();
        host.deliver();
        assertEquals("Bell", text(a, R.id.track_title));
        // A total of 5000 ms shows as 0:05; after 2000 ms the current time reads 0:02 and the seek
        // bar is at 2000.
        assertEquals("0:05", text(a, R.id.time_total));
        idleFor(2000);
        assertEquals("0:02", text(a, R.id.time_current));
        SeekBar seekBar = (SeekBar) a.findViewById(R.id.seekbar);
        assertTrue(seekBar.isEnabled());
        assertEquals(2000, seekBar.getProgress());
        assertEquals(View.GONE, a.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void buttonsActThroughTheServiceOrMoveTheRowAlone() {
        Audio612314 a = Audio612314Test.launch(host);
        host.deliver();
        AudioService service = host.service(AudioService.class);
        // Plays for 1000 ms before the pause, so the resumed position must lie from 1000 up to
        // just under 1500.
        idleFor(1000);
        click(a, R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
        click(a, R.id.play);
        // resumes where it paused
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertTrue(service.getCurrentPosition() >= 1000 && service.getCurrentPosition() < 1500);
        click(a, R.id.next);
        assertEquals("Bell", text(a, R.id.track_title));
        click(a, R.id.prev);
        assertEquals("Chime", text(a, R.id.track_title));
        a.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        host.deliver();
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertEquals("", text(a, R.id.track_title));
        assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());

        Playlist playlist = service.getPlaylist();
        // Once the service holds another playlist, next only moves the screen's own playlist to
        // index 1 and starts no service.
        service.setPlaylist(playlist("other"));
        click(a, R.id.next);
        assertEquals(1, playlist.getCurrentIndex());
        assertNull(shadowOf(app).getNextStartedService());
        // With no playlist on the screen, prev shows the error_no_playlist toast.
        ReflectionHelpers.setField(a, "playlist", null);
        click(a, R.id.prev);
        assertEquals(a.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void dragSeeksAndPausedTimeBlinks() {
        Audio612314 a = Audio612314Test.launch(host);
        host.deliver();
        AudioService service = host.service(AudioService.class);
        SeekBar seekBar = (SeekBar) a.findViewById(R.id.seekbar);
        // Reported as from the user, as a drag would be, so the service seeks to 3000.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3000, service.getCurrentPosition());
        assertEquals("0:03", text(a, R.id.time_current));
        click(a, R.id.pause);
        View time = a.findViewById(R.id.time_current);
        // While paused, the current time hides at 500 ms and shows again at 1000 ms; once playing
        // it stays shown.
        idleFor(500);
        assertEquals(View.INVISIBLE, time.getVisibility());
        idleFor(500);
        assertEquals(View.VISIBLE, time.getVisibility());
        click(a, R.id.play);
        idleFor(500);
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void repeatAndShuffleReachTheServicePlaylist() {
        Audio612314 a = Audio612314Test.launch(host);
        host.deliver();
        AudioService service = host.service(AudioService.class);
        click(a, R.id.indicator_repeat);
        // ONE_TRACK: 5100 ms runs past the 5000 ms track, and Chime starts again.
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        idleFor(5100);
        assertEquals("Chime", service.getNowPlayingText());
        assertTrue(service.isPlaying());
        // The second click changes the mode so that when Tick ends, playback comes back to Chime.
        click(a, R.id.indicator_repeat);
        click(a, R.id.next);
        click(a, R.id.next);
        idleFor(5100);
        assertEquals("Chime", service.getNowPlayingText());
        // With repeat off, Tick ending stops playback.
        a.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_off));
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
        click(a, R.id.next);
        click(a, R.id.next);
        idleFor(5100);
        assertTrue(service.isStopped());

        click(a, R.id.indicator_shuffle);
        Playlist playlist = service.getPlaylist();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        // The test expects the shuffled order to start with track 2, and next to follow the
        // order's second entry.
        assertEquals(2, (int) playlist.shuffleOrder.get(0));
        click(a, R.id.play);
        click(a, R.id.next);
        assertEquals(playlist.shuffleOrder.get(1), (Integer) playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void notificationAndFocusFollowPlayback() {
        AudioService service = host.service(AudioService.class);
        service.setPlaylist(playlist("p"));
        start(AudioService.class, "com.quavebex.lintangeati.audio.action.PLAY");
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The foreground notification text is the track name followed by "(playing)".
        assertEquals("Chime (playing)", notification.extras.getString(Notification.EXTRA_TEXT));
        ShadowAudioManager audio = shadowOf(app.getSystemService(AudioManager.class));
        AudioManager.OnAudioFocusChangeListener listener = audio.getLastAudioFocusRequest().listener;
        // A transient loss pauses and the next gain resumes; after a full loss, a gain leaves
        // playback paused.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(service.isPaused());
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPlaying());
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPaused());
        start(AudioService.class, "com.quavebex.lintangeati.audio.action.STOP");
        // STOP ends the foreground state and gives up audio focus.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNotNull(audio.getLastAbandonedAudioFocusRequest());
    }

    @Test
    public void soundboardActionsDoWhatTheySay() {
        SoundboardService sb = host.service(SoundboardService.class);
        sb.setPlaylist(playlist("sb"));
        String prefix = "com.quavebex.lintangeati.soundboard.action.";
        start(SoundboardService.class, prefix + "PLAY");
        assertEquals("Chime (playing)", shadowOf(sb).getLastForegroundNotification().extras.getString(Notification.EXTRA_TEXT));
        idleFor(2000);
        // A second PLAY while playing, 2000 ms in, starts the track again from near 0.
        start(SoundboardService.class, prefix + "PLAY");
        assertTrue(sb.getCurrentPosition() < 500);
        assertTrue(sb.isPlaying());
        start(SoundboardService.class, prefix + "PAUSE_IF_PLAYING");
        assertTrue(sb.isPaused());
        start(SoundboardService.class, prefix + "PLAY_IF_PAUSED");
        assertTrue(sb.isPlaying());
        // The becoming-noisy broadcast pauses the soundboard.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(sb.isPaused());
        start(SoundboardService.class, prefix + "PAUSE");
        assertTrue(sb.isPaused());
        start(SoundboardService.class, prefix + "PLAY");
        idleFor(1000);
        start(SoundboardService.class, prefix + "REWIND");
        assertTrue(sb.getCurrentPosition() < 500);
        start(SoundboardService.class, prefix + "SKIP");
        assertEquals("Bell", sb.getTrackName());
        start(SoundboardService.class, prefix + "STOP");
        assertTrue(sb.isStopped());
        // A URL action carries the stream as its data and TITLE as the text shown while streaming.
        app.startService(new Intent(prefix + "URL", Uri.parse(STREAM), app, SoundboardService.class).putExtra("com.quavebex.lintangeati.extra.TITLE", "Radio"));
        host.deliver();
        assertTrue(sb.isPlaying() && sb.isStreaming());
        assertEquals("Radio", sb.getNowPlayingText());
        // The manifest must declare the soundboard service for this query to find it.
        assertFalse(app.getPackageManager().queryIntentServices(new Intent(app, SoundboardService.class), 0).isEmpty());
    }

    /** Saves the playlist "saved", then asks the service to play its third track by the playlist's id. */
    void playSavedPlaylist(Class<? extends AudioService> cls, String action) throws IOException {
        // The service gets the id "saved", track index 2 (Tick) and a PendingIntent that asks the
        // playlist manager to load the saved file.
        new Playlist.Storage(playlist("saved")).save(app, "Audio612314_playlist.json");
        app.startService(new Intent(action, null, app, cls)
                .putExtra("com.quavebex.lintangeati.extra.TRACK_INDEX", 2)
                .putExtra("com.quavebex.lintangeati.extra.PLAYLIST_ID", "saved")
                .putExtra("com.quavebex.lintangeati.extra.PLAYLIST_MANAGER_PREFIX", Audio612314_PlaylistManager.getActionPrefix())
                .putExtra("com.quavebex.lintangeati.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1,
                        Audio612314_PlaylistManager.createLoadIntent(app, "Audio612314_playlist.json"), PendingIntent.FLAG_IMMUTABLE)));
        host.deliver();
    }

    @Test
    public void playIntentForAnotherPlaylistLoadsItThenPlays() throws IOException {
        AudioService service = host.service(AudioService.class);
        // Holding "other", the service has to load "saved" before it can play.
        service.setPlaylist(playlist("other"));
        playSavedPlaylist(AudioService.class, "com.quavebex.lintangeati.audio.action.PLAY");
        assertEquals("saved", service.getPlaylist().id);
        assertEquals("Tick", service.getNowPlayingText());
        assertTrue(service.isPlaying());
        Playlist header = playlist("saved");
        header.title = "Expanded";
        // A header with the same id updates the title of the playlist the service holds.
        AudioService.playlistExpanded(header);
        assertEquals("Expanded", service.getPlaylist().title);
    }

    @Test
    public void launchLeavesAnotherPlaylistPlaying() throws IOException {
        playSavedPlaylist(AudioService.class, "com.quavebex.lintangeati.audio.action.PLAY");
        // Launching the screen afterwards leaves the saved playlist and Tick playing.
        Audio612314Test.launch(host);
        host.deliver();
        AudioService service = host.service(AudioService.class);
        assertEquals("saved", service.getPlaylist().id);
        assertEquals("Tick", service.getNowPlayingText());
        assertTrue(service.isPlaying());
    }

    @Test
    public void soundboardGetsTheLoadedPlaylistBesideTheScreensPlayer() throws IOException {
        SoundboardService sb = host.service(SoundboardService.class);
        AudioService player = host.service(AudioService.class);
        playSavedPlaylist(SoundboardService.class, "com.quavebex.lintangeati.soundboard.action.PLAY");
        assertEquals("Tick", sb.getNowPlayingText());
        assertTrue(sb.isPlaying());
        // The player beside it also ends up holding "saved".
        assertEquals("saved", player.getPlaylist().id);
    }

    @Test
    public void notificationTapBringsTheScreenBackWithoutRestartingPlayback() {
        host.bindScreenServices();
        ActivityController<Audio612314> controller = Robolectric.buildActivity(Audio612314.class).setup();
        host.deliver();
        click(controller.get(), R.id.next);
        // Next moves playback to Bell before the screen is fully destroyed.
        controller.pause().stop().destroy();
        AudioService service = host.service(AudioService.class);
        // The notification's content intent relaunches the screen, which must not restart or
        // change the track.
        Intent tap = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        Robolectric.buildActivity(Audio612314.class, tap).setup();
        host.deliver();
        assertEquals("Bell", service.getNowPlayingText());
        assertTrue(service.isPlaying());
    }

    @Test
    public void repeatAndShuffleOrder() {
        Playlist p = playlist("p");
        // From index 0, a manual and then an automatic next reach index 2; an automatic next at
        // the end returns false.
        assertTrue(p.next(Playlist.Trigger.MANUAL) && p.next(Playlist.Trigger.AUTOMATIC));
        assertFalse(p.next(Playlist.Trigger.AUTOMATIC));
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK keeps an automatic next on index 2, while a manual next at the end still
        // returns false.
        assertTrue(p.next(Playlist.Trigger.AUTOMATIC));
        assertEquals(2, p.getCurrentIndex());
        assertFalse(p.next(Playlist.Trigger.MANUAL));
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps next from 2 to 0 and previous from 0 back to 2.
        assertTrue(p.next(Playlist.Trigger.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.previous());
        assertEquals(2, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.OFF;
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.shuffle();
        assertEquals(2, (int) p.shuffleOrder.get(0));
        assertTrue(p.next(Playlist.Trigger.MANUAL));
        assertEquals(p.shuffleOrder.get(1), (Integer) p.getCurrentIndex());
        // Previous goes back once to the order's first entry, then returns false at the start.
        assertTrue(p.previous());
        assertFalse(p.previous());
    }

    @Test
    public void trackThatFailsToPrepareShowsAnErrorAndBrokenStreamIsRetried() {
        Audio612314 a = Audio612314Test.launch(host);
        host.deliver();
        AudioService service = host.service(AudioService.class);
        service.getPlaylist().items.get(2).uri = "/missing.wav";
        // Setting this source makes the player throw, so clicking row 2 stops with "Unable to play
        // Tick".
        ShadowMediaPlayer.addException(DataSource.toDataSource("/missing.wav"), new IOException("gone"));
        ((RecyclerView) a.findViewById(R.id.recycler)).getChildAt(2).performClick();
        host.deliver();
        assertTrue(service.isStopped());
        assertEquals("Unable to play Tick", text(a, R.id.track_title));
        assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());

        service.getPlaylist().items.get(2).uri = STREAM;
        click(a, R.id.play);
        assertTrue(service.isStreaming());
        for (int i = 0; i < 3; i++) {
            // Error 1 is MediaPlayer's unknown error; a stream survives three of them, each
            // followed by a retry that keeps it playing.
            shadowOf(service.player.mediaPlayer).invokeErrorListener(1, 0);
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(service.isPlaying());
        }
        // The fourth error stops playback and shows the failure in the title.
        shadowOf(service.player.mediaPlayer).invokeErrorListener(1, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isStopped());
        assertEquals("Unable to play Tick", text(a, R.id.track_title));
    }
}
