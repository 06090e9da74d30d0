package com.quavebex.lintangeati;

/**
 * Bound to one item, so loaded metadata is shown together with the item it was requested for.
 */
final class Audio612314_StreamMetadataListener implements TrackMetadataFetcher.Listener
{
    final Audio612314 owner;
    final AudioItem   item;
    
    Audio612314_StreamMetadataListener(Audio612314 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onMetadataLoaded(final TrackMetadata trackMetadata) {
        this.owner.showTrackInfo(this.item, trackMetadata);
    }
    
    @Override
    public final void onLoadFailed(final String url, final int code) {
        // Remember the stream only for these failure codes
        if (code == -3 || code == -1) {
            // Other failure codes leave any previously stored lastBadStreamUrl unchanged.
            this.owner.lastBadStreamUrl = url;
        }
    }
}
