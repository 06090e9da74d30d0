/*
 * Reads a track's tags from a URL: setSource hands the URL to MediaMetadataRetriever with an empty
 * header map, and doInBackground passes its first parameter to readTags.
 */
package com.quavebex.lintangeati;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track from its URL.
 */
class RemoteTrackInfoTask extends TrackInfoTask<String> {
    RemoteTrackInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    void setSource(MediaMetadataRetriever retriever, String source) {
        retriever.setDataSource(source, new HashMap<String, String>());
    }

    @Override
    protected TrackMetadata doInBackground(String... params) {
        return readTags(params[0]);
    }
}
