package com.quavebex.lintangeati;

class ShoutcastInfoTask extends TrackInfoTask<String> {
    ShoutcastInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected TrackMetadata doInBackground(String... params) {
        throw new UnsupportedOperationException("issue 8: track info");
    }
}
