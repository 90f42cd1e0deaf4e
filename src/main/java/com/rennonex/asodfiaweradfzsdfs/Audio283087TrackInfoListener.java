/*
 * TrackInfoListener for Audio283087 that turns one lookup result into the track-info dialog. Title
 * and description always come from the AudioItem given at construction. Artist, album and year
 * come from the TrackInfo when one arrives.
 */
package com.rennonex.asodfiaweradfzsdfs;

/**
 * Fills the track-info fields, then swaps dialog 3 for dialog 2.
 */
final class Audio283087TrackInfoListener implements TrackInfoListener{
	Audio283087TrackInfoListener(Audio283087 activity, AudioItem audioItem) {
		this.outer = activity;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo track) {
		// The progress dialog is closed and the refresh animation stopped before any field
		// changes.
		this.outer.removeDialog(Audio283087.dlgIdRemoteProgress);
		this.outer.stopRefreshAnimation();
		this.outer.trackInfoTitle = this.item.title;
		// A null track blanks artist, album and year, so values from an earlier track are not
		// shown.
		if(track != null) {
			this.outer.trackInfoArtist = track.artist;
			this.outer.trackInfoAlbum = track.album;
			this.outer.trackInfoYear = track.year;
		}
		else {
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
		}
		// The Shoutcast field is always cleared here.
		this.outer.trackInfoShoutcast = "";
		// The description comes from the item, never from the TrackInfo.
		this.outer.trackInfoDescription = this.item.description;
		this.outer.refreshList();
		// Set before showDialog so the dialog is built with the flag already true.
		this.outer.showingTrackInfo = true;
		// prepareTrackInfoDialog runs only after every field is set, unlike in
		// Audio283087BasicTrackInfoRunnable.
		this.outer.prepareTrackInfoDialog();
		this.outer.showDialog(Audio283087.dlgIdTrackInfo);
	}

	final AudioItem item;
	final Audio283087 outer;
}
