/*
 * Completes an Audio283076 track info lookup for one item. It removes the wait dialog, hides the
 * refresh item, and takes title and description from the item and artist, album and year from the
 * lookup. It then refreshes the list, sets showingTrackInfo, and prepares and opens
 * TRACK_INFO_DIALOG_ID.
 */
package com.rennonex.asodfiaweradfzsdfs;

final class Audio283076TrackInfoListener implements TrackInfoListener {
	final Audio283076 owner;
	final AudioItem item;

	Audio283076TrackInfoListener(final Audio283076 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo track) {
		// The wait dialog is removed before the track info dialog is shown with the track details.
		this.owner.removeDialog(Audio283076.TRACK_INFO_WAIT_DIALOG_ID);
		// There may not be any track info available.
		this.owner.hideRefreshItem();
		this.owner.trackInfoTitle = this.item.title;
		// With no track info, artist, album and year fall back to empty strings. The Shoutcast
		// field is always empty here.
		if (track != null) {
			this.owner.trackInfoArtist = track.artist;
			this.owner.trackInfoAlbum = track.album;
			this.owner.trackInfoYear = track.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.refreshList();
		// Set before prepareTrackInfoDialog runs, so the flag is already true when that call is
		// made.
		this.owner.showingTrackInfo = true;
		// Prepared after the fields are filled and before the dialog is shown.
		this.owner.prepareTrackInfoDialog();
		this.owner.showDialog(Audio283076.TRACK_INFO_DIALOG_ID);
	}
}
