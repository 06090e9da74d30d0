package com.quavebex.lintangeati;

class TrackMetadataFetcher {
    interface Listener {
        void onMetadataLoaded(TrackMetadata metadata);

        void onLoadFailed(String html, int code);
    }
}
