package com.rennonex.asodfiaweradfzsdfs;

final class Audio283034$17 implements com.rennonex.asodfiaweradfzsdfs.TrackInfoListener {

	final Audio283034 owner;
	final AudioItem item;

	Audio283034$17(final Audio283034 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	/**
	 * Removes dialog 3, fills the owner's item fields, marks the dialog shown, then shows dialog
	 * 2.
	 */
	@Override final public void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		Audio283034.access$5100(owner);
		
		owner.itemTitle = item.title;
		// A null trackInfo still shows the dialog, with artist, album and comment left empty.
		if (trackInfo != null) {
     		owner.itemArtist = trackInfo.artist;
     		owner.itemAlbum = trackInfo.album;
     		owner.itemComment = trackInfo.comment;
     	} else {
     		owner.itemArtist = "";
     		owner.itemAlbum = "";
     		owner.itemComment = "";
    	}
    	owner.itemDetails = "";
    	owner.itemUrl = item.url;
		Audio283034.access$4900(owner);
		owner.itemDialogShown = true;
		Audio283034.access$5300(owner);
		owner.showDialog(2);
    }

}
