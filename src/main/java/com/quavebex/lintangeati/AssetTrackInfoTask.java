package com.quavebex.lintangeati;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track shipped in the app's assets.
 */
class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {
    AssetTrackInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    void setSource(MediaMetadataRetriever retriever, AssetFileDescriptor source) {
        retriever.setDataSource(source.getFileDescriptor(), source.getStartOffset(), source.getLength());
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... params) {
        try {
            return readTags(params[0]);
        } finally {
            try {
                params[0].close();
            } catch (IOException e) {
                // The descriptor is of no further use.
            }
        }
    }
}
