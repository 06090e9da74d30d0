/*
 * Replaces dialog 3 with dialog 2, showing track info built only from the item: its title and
 * description, with artist, album, year and shoutcast text blanked.
 */
package com.quavebex.lintangeati;

final class Audio612314_AssetTagsFailure implements Runnable
{
    final Audio612314 owner;
    final AudioItem   item;
    
    Audio612314_AssetTagsFailure(Audio612314 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.clearTrackInfo();
        
        // Here the dialog is loaded before the fields are filled; updateTrackInfoViews below
        // pushes the new values into it.
        this.owner.loadTrackInfoDialog();
        
        this.owner.trackInfoTitle = item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = item.description;
        
        this.owner.updateTrackInfoViews();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
