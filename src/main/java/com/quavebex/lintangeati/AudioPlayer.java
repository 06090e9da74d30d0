package com.quavebex.lintangeati;

import android.media.MediaPlayer;

/**
 * Wraps the MediaPlayer that plays the current track.
 */
class AudioPlayer {
    enum PlayerCommand {SEEK_TO, PAUSE}

    final MediaPlayer mediaPlayer;

    AudioPlayer(MediaPlayer mediaPlayer) {
        this.mediaPlayer = mediaPlayer;
    }

    /**
     * Any prepared track can pause; only one of known length (not a live stream) can seek.
     */
    boolean supportsCommand(PlayerCommand command) {
        return command == PlayerCommand.PAUSE || mediaPlayer.getDuration() > 0;
    }

    void seekTo(int millis) {
        mediaPlayer.seekTo(millis);
    }
}
