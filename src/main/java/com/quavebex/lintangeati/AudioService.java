package com.quavebex.lintangeati;

import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

/**
 * Plays the tracks of a playlist with MediaPlayer, driven by start intents with the
 * com.quavebex.lintangeati.audio.action.* actions, and reports to the screen by local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener {
    enum PlaybackState {Stopped, Preparing, Playing, Paused}

    enum FocusState {Focused, NoFocus}

    /**
     * Requests and abandons audio focus for the service and hears focus changes.
     */
    class FocusListener implements AudioManager.OnAudioFocusChangeListener {
        @Override
        public void onAudioFocusChange(int focusChange) {
            throw new UnsupportedOperationException("issue 3: playback");
        }

        boolean requestFocus(AudioFocusRequest request) {
            throw new UnsupportedOperationException("issue 3: playback");
        }

        boolean requestFocus(int streamType) {
            throw new UnsupportedOperationException("issue 3: playback");
        }

        boolean abandonFocus(AudioFocusRequest request) {
            throw new UnsupportedOperationException("issue 3: playback");
        }

        boolean abandonFocus() {
            throw new UnsupportedOperationException("issue 3: playback");
        }
    }

    protected AudioPlayer player;
    protected volatile PlaybackState playbackState = PlaybackState.Stopped;
    FocusState focusState = FocusState.NoFocus;
    FocusListener focusListener;
    int retryCount;
    private Playlist playlist;
    private boolean autoResume;

    /**
     * The running service, so the playlist manager can hand it playlists; null when none runs.
     */
    private static volatile AudioService instance;

    /**
     * A loaded playlist replaces the service's copy of the same playlist (or fills an empty
     * service), keeping the track that is current.
     */
    static void playlistLoaded(Playlist playlist) {
        AudioService service = instance;
        if (service != null && playlist != null && (service.playlist == null || service.playlist.isSamePlaylist(playlist))) {
            if (service.playlist != null) {
                playlist.setCurrentIndex(service.playlist.getCurrentIndex());
            }
            service.playlist = playlist;
        }
    }

    /**
     * Called with the playlist whose tracks were just expanded (it holds only the header): the
     * service's copy of it takes the header, and keeps its own tracks until the screen hands it
     * the expanded playlist.
     */
    static void playlistExpanded(Playlist playlist) {
        AudioService service = instance;
        if (service != null && playlist != null && playlist.isSamePlaylist(service.playlist)) {
            service.playlist.title = playlist.title;
            service.playlist.author = playlist.author;
            service.playlist.description = playlist.description;
            service.playlist.cover = playlist.cover;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        throw new UnsupportedOperationException("issue 3: playback");
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    AudioItem getCurrentItem() {
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    PlaybackState getPlaybackState() {
        return playbackState;
    }

    boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    boolean isPrepared() {
        return playbackState == PlaybackState.Playing || playbackState == PlaybackState.Paused;
    }

    boolean isStreaming() {
        throw new UnsupportedOperationException("issue 3: playback");
    }

    String getNowPlayingText() {
        throw new UnsupportedOperationException("issue 3: playback");
    }

    int getDuration() {
        throw new UnsupportedOperationException("issue 3: playback");
    }

    int getCurrentPosition() {
        throw new UnsupportedOperationException("issue 3: playback");
    }

    void seekTo(int millis) {
        throw new UnsupportedOperationException("issue 3: playback");
    }

    void setRepeatMode(Playlist.RepeatMode repeatMode) {
        throw new UnsupportedOperationException("issue 3: playback");
    }

    Playlist.RepeatMode getRepeatMode() {
        throw new UnsupportedOperationException("issue 3: playback");
    }

    Playlist.ShuffleMode getShuffleMode() {
        throw new UnsupportedOperationException("issue 3: playback");
    }

    public String getPlayAction() {
        return "com.quavebex.lintangeati.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.quavebex.lintangeati.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.quavebex.lintangeati.audio.action.STOP";
    }

    public String getSkipAction() {
        return "com.quavebex.lintangeati.audio.action.SKIP";
    }

    public String getRewindAction() {
        return "com.quavebex.lintangeati.audio.action.REWIND";
    }

    public String getPreviousAction() {
        return "com.quavebex.lintangeati.audio.action.PREVIOUS";
    }

    public String getNextAction() {
        return "com.quavebex.lintangeati.audio.action.NEXT";
    }

    void play(Intent intent) {
        throw new UnsupportedOperationException("issue 3: playback");
    }

    void pause(boolean ignoreIfStopped) {
        throw new UnsupportedOperationException("issue 3: playback");
    }

    void skip() {
        throw new UnsupportedOperationException("issue 3: playback");
    }

    void stop() {
        throw new UnsupportedOperationException("issue 3: playback");
    }

    void rewind() {
        throw new UnsupportedOperationException("issue 3: playback");
    }

    void playUrl(Intent intent) {
        throw new UnsupportedOperationException("issue 3: playback");
    }

    void pauseIfPlaying() {
        throw new UnsupportedOperationException("issue 3: playback");
    }

    void playIfPaused(Intent intent) {
        throw new UnsupportedOperationException("issue 3: playback");
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        throw new UnsupportedOperationException("issue 3: playback");
    }

    void setPlaybackState(PlaybackState state) {
        throw new UnsupportedOperationException("issue 3: playback");
    }

    void showNotification(String text) {
        throw new UnsupportedOperationException("issue 3: playback");
    }

    void refreshNotification() {
        throw new UnsupportedOperationException("issue 3: playback");
    }

    String getTrackName() {
        throw new UnsupportedOperationException("issue 3: playback");
    }

    protected void onProgress(String path, long position) {
    }

    protected void onPlaybackStart() {
    }

    protected void onPlaybackPause() {
    }

    protected void onPlaybackStop() {
    }

    protected void onPlaybackComplete() {
    }

    protected void setTitle(String title) {
    }

    int getStateCodeA() {
        throw new UnsupportedOperationException("issue 3: playback");
    }

    int getStateCodeB() {
        throw new UnsupportedOperationException("issue 3: playback");
    }

    void requestFocus() {
        throw new UnsupportedOperationException("issue 3: playback");
    }

    AudioFocusRequest buildFocusRequest() {
        throw new UnsupportedOperationException("issue 3: playback");
    }

    void abandonFocus() {
        throw new UnsupportedOperationException("issue 3: playback");
    }

    AudioAttributes getAudioAttributes() {
        throw new UnsupportedOperationException("issue 3: playback");
    }
}
