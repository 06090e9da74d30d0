package com.quavebex.lintangeati;

/**
 * The kind of a track, as named in the Audio612314_track_types array.
 */
public enum TrackType {
    TRACK("track"),
    LIVE_STREAM("live_stream");

    final String value;

    TrackType(String value) {
        this.value = value;
    }

    boolean isLiveStream() {
        return this == LIVE_STREAM;
    }

    /**
     * Any value other than "live_stream" is a plain track.
     */
    static TrackType fromValue(String value) {
        return LIVE_STREAM.value.equalsIgnoreCase(value) ? LIVE_STREAM : TRACK;
    }
}
