/*
 * Holds one status report from a stream server as plain fields; empty() returns one shared
 * instance with zeros and an empty title.
 */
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
    String songTitle = "";

    static TrackMetadata empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }
}
