package com.quavebex.lintangeati;

import android.os.AsyncTask;

/**
 * Fetches a track's metadata in the background and hands it to a callback.
 */
abstract class TrackInfoTask<P> extends AsyncTask<P, Void, TrackMetadata> {
    interface Callback {
        void onTrackInfo(TrackMetadata metadata);
    }

    final Callback callback;

    TrackInfoTask(Callback callback) {
        this.callback = callback;
    }
}
