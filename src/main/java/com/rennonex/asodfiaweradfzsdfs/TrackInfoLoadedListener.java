package com.rennonex.asodfiaweradfzsdfs;

final class TrackInfoLoadedListener implements TrackInfoListener {

	final Audio283041 owner;
	final AudioItem item;
	
	TrackInfoLoadedListener(Audio283041 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	/**
	 * On a null result, artist, album and year are blanked so no earlier track's values show. All
	 * fields are set before refreshPlaylistAdapter and showDialog.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(Audio283041.GET_TRACK_INFO_DIALOG);
		
		owner.hideRefreshItem();
		
		owner.trackInfoTitle = item.title;
		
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
		owner.refreshPlaylistAdapter();
	
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(Audio283041.TRACK_INFO_DIALOG);
	}
}
