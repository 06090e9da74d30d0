package com.quavebex.lintangeati;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Fetches a track's metadata in the background and hands it to a callback. A task that reads the
 * track's file hands its tags to tagsCallback instead, or runs failure when the file can't be
 * read. A cancelled task hands on nothing.
 */
abstract class TrackInfoTask<P> extends AsyncTask<P, Void, TrackMetadata> {
    interface Callback {
        void onTrackInfo(TrackMetadata metadata);
    }

    final Callback callback;
    TrackTagsCallback tagsCallback;
    Runnable failure;
    private TrackTags tags;

    TrackInfoTask(Callback callback) {
        this.callback = callback;
    }

    /**
     * Points the retriever at the track's file; done by the tasks that read tags.
     */
    void setSource(MediaMetadataRetriever retriever, P source) {
    }

    /**
     * Reads artist, album and year from the file; tags stay null when it has none of them.
     * Returns null when the file can't be read.
     */
    TrackMetadata readTags(P source) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            setSource(retriever, source);
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            if (artist != null || album != null || year != null) {
                tags = new TrackTags();
                tags.artist = artist;
                tags.album = album;
                tags.year = year;
            }
            return TrackMetadata.empty();
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // Nothing is left to free.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        if (tagsCallback == null) {
            callback.onTrackInfo(metadata);
        } else if (metadata == null) {
            failure.run();
        } else {
            tagsCallback.onTagsRead(tags);
        }
    }
}
