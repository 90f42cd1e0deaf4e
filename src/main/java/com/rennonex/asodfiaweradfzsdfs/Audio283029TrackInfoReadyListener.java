/*
 * Tag lookup callback bound to one Audio283029 and one AudioItem. Title and description always
 * come from the item, and artist, album and year come from the TrackInfo when one is given. The
 * refresh action is hidden first and the list is redrawn after the fields change.
 * prepareTrackInfoDialog runs only once every field and showingTrackInfo are set.
 */
package com.rennonex.asodfiaweradfzsdfs;

/**
 * Fills the track info fields, then shows dialog 2 after removing dialog 3.
 */
final class Audio283029TrackInfoReadyListener implements TrackInfoListener {
    final Audio283029 owner;
    final AudioItem item;

    Audio283029TrackInfoReadyListener(Audio283029 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
    	this.owner.removeDialog(Audio283029.GETTING_TRACK_INFO_DIALOG);
        // Hides the refresh action, as the lookup is over.
        this.owner.hideRefreshAction();
    	this.owner.trackInfoTitle = this.item.title;
        // A null trackInfo clears artist, album and year, so no values from a previous track
        // remain.
        if (trackInfo != null) {
        	this.owner.trackInfoArtist = trackInfo.artist;
        	this.owner.trackInfoAlbum = trackInfo.album;
        	this.owner.trackInfoYear = trackInfo.year;
        } else {
        	this.owner.trackInfoArtist = "";
        	this.owner.trackInfoAlbum = "";
        	this.owner.trackInfoYear = "";
        }
        // Always cleared, whether or not trackInfo is null.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.refreshList();
        // Set only after the list is redrawn, just before the dialog is shown.
        this.owner.showingTrackInfo = true;
        this.owner.prepareTrackInfoDialog();
        this.owner.showDialog(Audio283029.TRACK_INFO_DIALOG);
    }
}
