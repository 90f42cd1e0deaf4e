/*
 * Tag lookup callback for one AudioItem of Audio283034. Title and description come from the item,
 * artist, album and year come from the TrackInfo when it is not null, and Shoutcast is cleared.
 * The list is redrawn after the fields change, and DIALOG_SHOWING_TRACK_INFO is shown last.
 */
package com.rennonex.asodfiaweradfzsdfs;

final class Audio283034TrackInfoListener implements com.rennonex.asodfiaweradfzsdfs.TrackInfoListener {

	final Audio283034 owner;
	final AudioItem item;

	Audio283034TrackInfoListener(final Audio283034 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	/**
	 * Removes dialog 3, fills the owner's item fields, marks the dialog shown, then shows dialog
	 * 2.
	 */
	@Override final public void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(Audio283034.DIALOG_SHOWING_GETTING_TRACK_INFO);
		// Hides the refresh action now that the lookup has answered.
		owner.hideRefreshAction();
		
		owner.trackInfoTitle = item.title;
		// A null trackInfo still shows the dialog, with artist, album and year left empty.
		if (trackInfo != null) {
     		owner.trackInfoArtist = trackInfo.artist;
     		owner.trackInfoAlbum = trackInfo.album;
     		owner.trackInfoYear = trackInfo.year;
     	} else {
     		owner.trackInfoArtist = "";
     		owner.trackInfoAlbum = "";
     		owner.trackInfoYear = "";
    	}
    	owner.trackInfoShoutcast = "";
    	owner.trackInfoDescription = item.description;
		owner.refreshList();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(Audio283034.DIALOG_SHOWING_TRACK_INFO);
    }

}
