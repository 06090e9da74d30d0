package com.quavebex.lintangeati;

/**
 * How a remote track is played: streamed while it loads.
 */
public enum PlayerType {
    STREAM
}
