/*
 * Tag lookup callback that Audio283022 creates for each item through newTagsListener. It copies
 * the item's title and description and the TrackInfo's artist, album and year into the screen's
 * fields. It then clears Shoutcast, redraws the list, sets showingTrackInfo, and prepares and
 * shows the dialog.
 */
package com.rennonex.asodfiaweradfzsdfs;

final class Audio283022TrackInfoListener implements TrackInfoListener {
	final Audio283022 owner;
	final AudioItem item;
	
	Audio283022TrackInfoListener(Audio283022 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackDetails) {
		
		// The pending dialog and lookup are cleared first. Every trackInfo field is set before
		// showDialog(2).
		owner.removeDialog(AudioPlaylistScreen.DIALOG_GETTING_TRACK_INFO);
		// Stops the refresh animation now that a result has arrived.
		owner.stopRefreshAnimation();
		
		owner.trackInfoTitle = item.title;
		if (trackDetails != null) {
			owner.trackInfoArtist = trackDetails.artist;
			owner.trackInfoAlbum = trackDetails.album;
			owner.trackInfoYear = trackDetails.year;
		}
		else {
			// With no details, artist, album and year are blanked rather than left from an earlier
			// track.
			owner.trackInfoArtist = owner.trackInfoAlbum = owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		
		owner.refreshList();
		owner.showingTrackInfo = true;
		
		owner.prepareTrackInfoDialog();
		
		owner.showDialog(AudioPlaylistScreen.DIALOG_TRACK_INFO);
	}
}
