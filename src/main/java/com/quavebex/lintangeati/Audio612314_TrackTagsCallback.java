/*
 * Turns read tags into track info on the owner: closes dialog 3, takes title and description from
 * the item and artist, album and year from the tags, refreshes the views and shows dialog 2.
 */
package com.quavebex.lintangeati;

final class Audio612314_TrackTagsCallback implements TrackTagsCallback
{
    final Audio612314 owner;
    final AudioItem   item;
    
    Audio612314_TrackTagsCallback(Audio612314 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onTagsRead(final TrackTags tags) {
        this.owner.removeDialog(3);
        this.owner.clearTrackInfo();
        this.owner.trackInfoTitle = item.title;
        
        // Null tags blank artist, album and year instead of failing, so the dialog still shows the
        // title and description.
        if (tags != null) {
        	owner.trackInfoArtist    = tags.artist;
        	owner.trackInfoAlbum     = tags.album;
            owner.trackInfoYear      = tags.year;
        }
        else {
            owner.trackInfoArtist     = "";
            owner.trackInfoAlbum      = "";
            owner.trackInfoYear       = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        // Unlike the asset failure path, the dialog is loaded after the views are updated.
        owner.loadTrackInfoDialog();
        owner.showDialog(2);
    }
}
