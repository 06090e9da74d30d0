package com.quavebex.lintangeati;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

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
        private final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        /**
         * A loss pauses playback; after a short (transient) loss, autoResume is set so the gain
         * that follows resumes it. A permanent loss leaves the service without focus.
         */
        @Override
        public void onAudioFocusChange(int focusChange) {
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                focusState = FocusState.Focused;
                if (autoResume && isPaused()) {
                    autoResume = false;
                    setPlaybackState(PlaybackState.Playing);
                }
            } else if (focusChange < 0) {
                if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                    focusState = FocusState.NoFocus;
                }
                if (isPlaying()) {
                    pause(true);
                    autoResume = focusChange != AudioManager.AUDIOFOCUS_LOSS;
                }
            }
        }

        boolean requestFocus(AudioFocusRequest request) {
            return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean requestFocus(int streamType) {
            return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus(AudioFocusRequest request) {
            return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus() {
            return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }
    }

    protected AudioPlayer player;
    protected volatile PlaybackState playbackState = PlaybackState.Stopped;
    FocusState focusState = FocusState.NoFocus;
    FocusListener focusListener;
    int retryCount;
    private Playlist playlist;
    private boolean autoResume;
    /** The track the player holds: the playlist's current track, or a URL played alone. */
    private AudioItem item;
    /** The TITLE extra of the play intent, shown instead of the track's own title. */
    private String title;
    private boolean streaming;
    private int playerType;
    private String notificationText;
    private AudioFocusRequest audioFocusRequest;

    /**
     * The running services, so the playlist manager can hand them playlists.
     */
    private static final Set<AudioService> instances = new CopyOnWriteArraySet<>();

    /**
     * A loaded playlist replaces the service's copy of the same playlist (or fills an empty
     * service), keeping the track that is current.
     */
    static void playlistLoaded(Playlist playlist) {
        for (AudioService service : instances) {
            if (playlist != null && (service.playlist == null || service.playlist.isSamePlaylist(playlist))) {
                if (service.playlist != null) {
                    playlist.setCurrentIndex(service.playlist.getCurrentIndex());
                }
                service.playlist = playlist;
            }
        }
    }

    /**
     * Called with the playlist just expanded: a service holding the same playlist takes it in
     * place of its copy, at the same track index.
     */
    static void playlistExpanded(Playlist playlist) {
        for (AudioService service : instances) {
            if (playlist != null && playlist.isSamePlaylist(service.playlist)) {
                playlist.setCurrentIndex(service.playlist.getCurrentIndex());
                service.playlist = playlist;
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instances.add(this);
        focusListener = new FocusListener();
    }

    @Override
    public void onDestroy() {
        instances.remove(this);
        stop();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioService>(this);
    }

    /**
     * START only binds; NEXT and SKIP both go on to the next track.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (getPlayAction().equals(action)) {
                play(intent);
            } else if (getPauseAction().equals(action)) {
                pause(intent.getBooleanExtra("com.quavebex.lintangeati.extra.IGNORE_PAUSE_IF_STOPPED", false));
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getPreviousAction().equals(action)) {
                if (playlist != null && playlist.previous()) {
                    prepare(playlist.getCurrentItem(), null);
                }
            } else if (getNextAction().equals(action) || getSkipAction().equals(action)) {
                skip();
            } else if (getRewindAction().equals(action)) {
                rewind();
            }
        }
        return START_NOT_STICKY;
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

    /**
     * Whether the track comes from the network rather than from the app or a downloaded file.
     */
    boolean isStreaming() {
        return streaming && !isStopped();
    }

    /**
     * The name of the track being played, or "" when stopped.
     */
    String getNowPlayingText() {
        return isStopped() ? "" : getTrackName();
    }

    /**
     * The track's length in ms, or -1 before it is prepared.
     */
    int getDuration() {
        return isPrepared() ? player.mediaPlayer.getDuration() : -1;
    }

    /**
     * The position in the track in ms, or -1 before it is prepared.
     */
    int getCurrentPosition() {
        return isPrepared() ? player.mediaPlayer.getCurrentPosition() : -1;
    }

    void seekTo(int millis) {
        if (isPrepared() && player.supportsCommand(AudioPlayer.PlayerCommand.SEEK_TO)) {
            player.seekTo(millis);
            Intent intent = new Intent("com.quavebex.lintangeati.broadcast.POSITION_CHANGED");
            broadcast(intent.putExtra("com.quavebex.lintangeati.extra.SEEK_POSITION", millis));
        }
    }

    void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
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

    /**
     * Plays the playlist's track at TRACK_INDEX (the current track when absent). The track the
     * player already holds resumes where it is; any other track is prepared from the start.
     */
    void play(Intent intent) {
        if (!hasPlaylist(intent)) {
            return;
        }
        int index = intent.getIntExtra("com.quavebex.lintangeati.extra.TRACK_INDEX", -1);
        playerType = intent.getIntExtra("com.quavebex.lintangeati.extra.PLAYER_TYPE", playerType);
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(index);
        } else if (playlist.getCurrentIndex() == -1) {
            playlist.setCurrentIndex(0);
        }
        AudioItem current = playlist.getCurrentItem();
        if (!AudioItem.isSame(current, item) || isStopped()) {
            prepare(current, intent.getStringExtra("com.quavebex.lintangeati.extra.TITLE"));
        } else if (isPaused()) {
            setPlaybackState(PlaybackState.Playing);
        }
    }

    /**
     * True when the service holds the playlist that the intent's PLAYLIST_ID names, or the intent
     * names none. Otherwise the service drops its playlist, sends PLAYLIST_LOAD_INTENT, and plays
     * the intent once the playlist manager (PLAYLIST_MANAGER_PREFIX) reports the playlist loaded.
     */
    private boolean hasPlaylist(final Intent intent) {
        final String id = intent.getStringExtra("com.quavebex.lintangeati.extra.PLAYLIST_ID");
        if (id == null || (playlist != null && id.equals(playlist.id))) {
            return true;
        }
        PendingIntent loadIntent = intent.getParcelableExtra("com.quavebex.lintangeati.extra.PLAYLIST_LOAD_INTENT");
        String prefix = intent.getStringExtra("com.quavebex.lintangeati.extra.PLAYLIST_MANAGER_PREFIX");
        if (loadIntent != null && prefix != null) {
            stop();
            playlist = null;
            IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(this).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent loaded) {
                    LocalBroadcastManager.getInstance(AudioService.this).unregisterReceiver(this);
                    if (playlist != null && id.equals(playlist.id)) {
                        play(intent);
                    }
                }
            }, filter);
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
            }
        }
        return false;
    }

    /**
     * Pauses a playing track. A pause that comes while the player is preparing or stopped stops
     * it, unless ignoreIfStopped is set.
     */
    void pause(boolean ignoreIfStopped) {
        if (isPlaying()) {
            setPlaybackState(PlaybackState.Paused);
        } else if (!isPaused() && !ignoreIfStopped) {
            stop();
        }
    }

    /**
     * Goes on to the next track in play order; nothing happens past the last one unless repeating
     * all tracks.
     */
    void skip() {
        if (playlist != null && playlist.next(Playlist.Trigger.MANUAL)) {
            prepare(playlist.getCurrentItem(), null);
        }
    }

    void stop() {
        release();
        if (!isStopped()) {
            setPlaybackState(PlaybackState.Stopped);
            onPlaybackStop();
        }
    }

    /**
     * Goes back to the start of the track.
     */
    void rewind() {
        seekTo(0);
    }

    /**
     * Plays the intent's data URL on its own, outside the playlist, under the intent's TITLE.
     */
    void playUrl(Intent intent) {
        if (intent.getDataString() != null) {
            String name = intent.getStringExtra("com.quavebex.lintangeati.extra.TITLE");
            prepare(new AudioItem(name, null, intent.getDataString(), TrackType.TRACK), name);
        }
    }

    void pauseIfPlaying() {
        if (isPlaying()) {
            pause(true);
        }
    }

    void playIfPaused(Intent intent) {
        if (isPaused()) {
            play(intent);
        }
    }

    /**
     * Drops the player, reporting where a prepared track was left.
     */
    private void release() {
        if (player != null) {
            if (isPrepared()) {
                onProgress(item.uri, player.mediaPlayer.getCurrentPosition());
            }
            player.mediaPlayer.release();
            player = null;
        }
    }

    /**
     * Opens the track in a new MediaPlayer and prepares it; onPrepared starts it. An asset is
     * opened under the playlist's folder, a downloaded remote track plays its cached file, and any
     * other remote track is streamed. trackTitle, when given, is shown instead of the track's.
     */
    private void prepare(final AudioItem track, String trackTitle) {
        release();
        item = track;
        title = trackTitle;
        MediaPlayer mediaPlayer = new MediaPlayer();
        player = new AudioPlayer(mediaPlayer);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                onTrackComplete();
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // A stream that breaks off is opened again, up to three times until the screen
                // resets retryCount.
                if (isStreaming() && retryCount++ < 3) {
                    prepare(track, title);
                } else {
                    fail();
                }
                return true;
            }
        });
        setPlaybackState(PlaybackState.Preparing);
        broadcast(new Intent("com.quavebex.lintangeati.broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra("com.quavebex.lintangeati.extra.NOW_PLAYING_TEXT", getNowPlayingText()));
        broadcast(new Intent("com.quavebex.lintangeati.broadcast.TRACK_CHANGED"));
        setTitle(getTrackName());
        try {
            AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
            streaming = false;
            if (track.isAsset()) {
                String folder = playlist != null && playlist.folder != null ? playlist.folder : "";
                AssetFileDescriptor afd = getAssets().openFd(folder.length() == 0 ? track.uri : folder + "/" + track.uri);
                mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else if (track.isRemote() && cache != null && cache.isCached(track.uri)) {
                mediaPlayer.setDataSource(cache.getPath(track.uri));
            } else {
                streaming = track.isRemote();
                mediaPlayer.setDataSource(track.uri);
            }
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    /**
     * Stops and tells the screen that the track could not be played.
     */
    private void fail() {
        String name = getTrackName();
        stop();
        broadcast(new Intent("com.quavebex.lintangeati.broadcast.ERROR")
                .putExtra("com.quavebex.lintangeati.extra.ERROR_MESSAGE", getString(R.string.unable_to_play, name)));
    }

    /**
     * At the end of a playlist track, an AUTOMATIC playlist goes on as its repeat and shuffle
     * modes say; otherwise playback stops.
     */
    private void onTrackComplete() {
        onPlaybackComplete();
        if (playlist != null && AudioItem.isSame(item, playlist.getCurrentItem()) && playlist.playMode == Playlist.PlayMode.AUTOMATIC
                && playlist.next(Playlist.Trigger.AUTOMATIC)) {
            prepare(playlist.getCurrentItem(), null);
        } else {
            stop();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        setPlaybackState(PlaybackState.Playing);
        showNotification(getTrackName() + " (" + getString(R.string.audio_notification_playing) + ")");
    }

    /**
     * Moves the player to the state (Playing starts it with audio focus, Paused pauses it,
     * Stopped drops focus and the notification) and broadcasts the state's name.
     */
    void setPlaybackState(PlaybackState state) {
        playbackState = state;
        if (state == PlaybackState.Playing && player != null) {
            requestFocus();
            player.mediaPlayer.start();
            onPlaybackStart();
        } else if (state == PlaybackState.Paused && player != null) {
            player.mediaPlayer.pause();
            onProgress(item.uri, player.mediaPlayer.getCurrentPosition());
            onPlaybackPause();
        } else if (state == PlaybackState.Stopped) {
            abandonFocus();
        }
        refreshNotification();
        broadcast(new Intent("com.quavebex.lintangeati.broadcast.STATE_CHANGED")
                .putExtra("com.quavebex.lintangeati.extra.STATE", state.name())
                .putExtra("com.quavebex.lintangeati.extra.PLAYER_TYPE", playerType));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Shows the text in the service's notification and keeps the service in the foreground.
     */
    void showNotification(String text) {
        notificationText = text;
        String channel = "playback";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(channel,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channel)
                .setSmallIcon(android.R.drawable.ic_media_play).setContentTitle(getTrackName()).setContentText(text).setOngoing(true);
        String activityClassName = playlist != null ? playlist.extras.get("activityClassName") : null;
        if (activityClassName != null) {
            builder.setContentIntent(PendingIntent.getActivity(this, getNotificationRequestCode(),
                    new Intent().setClassName(this, activityClassName).putExtra("fromNotification", true), PendingIntent.FLAG_IMMUTABLE));
        }
        startForeground(getNotificationId(), builder.build());
    }

    /**
     * Removes the notification once the player has stopped.
     */
    void refreshNotification() {
        if (isStopped() && notificationText != null) {
            notificationText = null;
            stopForeground(true);
        }
    }

    /**
     * The TITLE the track was asked for under, else its own title, else its uri; "" without one.
     */
    String getTrackName() {
        if (title != null && title.length() > 0) {
            return title;
        }
        if (item == null) {
            return "";
        }
        return item.title != null && item.title.length() > 0 ? item.title : item.uri;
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

    /**
     * The id of the service's notification. SoundboardService uses other codes, so each service
     * has its own notification.
     */
    int getNotificationId() {
        return 3;
    }

    /**
     * The request code of the notification's intent that opens the playlist's screen.
     */
    int getNotificationRequestCode() {
        return 4;
    }

    void requestFocus() {
        if (focusState != FocusState.Focused && focusListener != null && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? focusListener.requestFocus(buildFocusRequest()) : focusListener.requestFocus(AudioManager.STREAM_MUSIC))) {
            focusState = FocusState.Focused;
        }
    }

    /**
     * The same request must be passed to abandon focus, so it is built once.
     */
    AudioFocusRequest buildFocusRequest() {
        if (audioFocusRequest == null) {
            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(getAudioAttributes()).setOnAudioFocusChangeListener(focusListener).build();
        }
        return audioFocusRequest;
    }

    void abandonFocus() {
        if (focusState == FocusState.Focused && focusListener != null && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? focusListener.abandonFocus(buildFocusRequest()) : focusListener.abandonFocus())) {
            focusState = FocusState.NoFocus;
        }
    }

    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
    }
}
