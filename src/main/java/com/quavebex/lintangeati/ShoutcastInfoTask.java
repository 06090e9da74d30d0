package com.quavebex.lintangeati;

/**
 * Reads a live stream's metadata from its server's status page. When that fails the callback
 * gets empty metadata, and listener is told why.
 */
class ShoutcastInfoTask extends TrackInfoTask<String> implements TrackMetadataFetcher.Listener {
    TrackMetadataFetcher.Listener listener;
    private TrackMetadata metadata = TrackMetadata.empty();

    ShoutcastInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected TrackMetadata doInBackground(String... params) {
        new TrackMetadataFetcher(this).load(params[0]);
        return metadata;
    }

    @Override
    public void onMetadataLoaded(TrackMetadata metadata) {
        this.metadata = metadata;
    }

    @Override
    public void onLoadFailed(String url, int code) {
        listener.onLoadFailed(url, code);
    }
}
