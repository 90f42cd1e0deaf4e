/*
 * Fills the owner's track-info fields for one AudioItem from a TrackInfo result, using empty
 * strings for artist, album and year when the result is null. It then refreshes the playlist view,
 * prepares the dialog and shows dialog 2 after removing dialog 3.
 */
package com.rennonex.asodfiaweradfzsdfs;

final class AudioInfoLoadedCallback implements TrackInfoListener {
	final Audio283091 owner;
	final AudioItem item;

	AudioInfoLoadedCallback(Audio283091 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.stopRefreshAnimation();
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

		owner.refreshPlaylistView();

		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
