package com.quavebex.lintangeati;

/**
 * What a live stream's server reports about it.
 */
class TrackMetadata {
    private static final TrackMetadata EMPTY = new TrackMetadata();

    int status;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;

    static TrackMetadata empty() {
        return EMPTY;
    }

    String getSongTitle() {
        throw new UnsupportedOperationException("issue 8: track info");
    }
}
