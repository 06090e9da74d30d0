/*
 * Receives a track file's tags, which are null when it has none.
 */
package com.quavebex.lintangeati;

interface TrackTagsCallback {
    void onTagsRead(TrackTags tags);
}
