package com.quavebex.lintangeati;

class RemoteTrackInfoTask extends TrackInfoTask<String> {
    RemoteTrackInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected TrackMetadata doInBackground(String... params) {
        throw new UnsupportedOperationException("issue 8: track info");
    }
}
