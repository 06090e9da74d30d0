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
    public final void onLoadFailed(final String lastBadHtml, final int n) {
        // Remember the returned content only for these failure codes
        if (n == -3 || n == -1) {
            // Other failure codes leave any previously stored lastBadHtml unchanged.
            this.owner.lastBadHtml = lastBadHtml;
        }
    }
}
