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

    boolean supportsCommand(PlayerCommand command) {
        throw new UnsupportedOperationException("issue 3: playback");
    }

    void seekTo(int millis) {
        throw new UnsupportedOperationException("issue 3: playback");
    }
}
