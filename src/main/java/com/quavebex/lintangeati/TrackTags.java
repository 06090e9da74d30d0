package com.quavebex.lintangeati;

/**
 * Tags read from a track's file.
 */
class TrackTags {
    String artist;
    String album;
    String year;
}
