/*
 * Handles the tag read result for one Audio283008 item. It closes the pending dialog and stops the
 * spinner. The item supplies title and description, and the TrackInfo supplies artist, album and
 * year. It then refreshes the track list and opens the track info dialog.
 */
package com.rennonex.asodfiaweradfzsdfs;

final class Audio283008TrackInfoListener implements TrackInfoListener {
	Audio283008TrackInfoListener(final Audio283008 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		/*
		 * Dismiss the progress dialog.
		 */
		this.activity.removeDialog(Audio283008.PENDING_TRACK_INFO_DIALOG_ID);
		this.activity.stopRefreshSpin();
		
		// The title always comes from the captured item, never from the tags.
		this.activity.trackInfoTitle = this.item.title;
		
		// With no track info, artist, album and year are cleared so values from an earlier item
		// are not shown.
		if(trackInfo != null) {
			// Values are copied as they are held in the TrackInfo.
			this.activity.trackInfoArtist = trackInfo.artist;
			this.activity.trackInfoAlbum = trackInfo.album;
			this.activity.trackInfoYear = trackInfo.year;
		}
		else {
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		
		// Tag results give no shoutcast text, so the field is emptied for every item.
		this.activity.trackInfoShoutcast = "";
		
		this.activity.trackInfoDescription = this.item.description;
		
		// The list is refreshed after the fields are written and before the dialog appears.
		this.activity.refreshTrackList();

		// All fields are set and the flag raised before the dialog is prepared and shown, so it is
		// built from these values.
		this.activity.showingTrackInfo = true;
		this.activity.prepareTrackInfoDialog();
		this.activity.showDialog(Audio283008.TRACK_INFO_DIALOG_ID);
	}
	
	final Audio283008 activity;
	
	/**
	 * Item to use the details from.
	 */
	final AudioItem item;
}
