package com.quavebex.lintangeati;

class AssetTrackInfoTask extends TrackInfoTask<android.content.res.AssetFileDescriptor> {
    AssetTrackInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected TrackMetadata doInBackground(android.content.res.AssetFileDescriptor... params) {
        throw new UnsupportedOperationException("issue 8: track info");
    }
}
