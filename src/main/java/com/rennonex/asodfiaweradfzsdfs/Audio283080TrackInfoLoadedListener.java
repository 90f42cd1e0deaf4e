/*
 * Completes an Audio283080 track info lookup for one item. It removes dialog 3, hides the refresh
 * menu item, and copies the item's title and description and the looked-up artist, album and year
 * into the screen. It then refreshes the playlist adapter, sets showingTrackInfo, and prepares and
 * shows dialog 2.
 */
package com.rennonex.asodfiaweradfzsdfs;

final class Audio283080TrackInfoLoadedListener implements com.rennonex.asodfiaweradfzsdfs.TrackInfoListener {
	private final com.rennonex.asodfiaweradfzsdfs.Audio283080 audio;
	private final com.rennonex.asodfiaweradfzsdfs.AudioItem item;

	Audio283080TrackInfoLoadedListener(com.rennonex.asodfiaweradfzsdfs.Audio283080 audio, com.rennonex.asodfiaweradfzsdfs.AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info) {
		audio.removeDialog(3);
		audio.hideRefreshMenuItem();
		audio.trackInfoTitle = item.title;

		// A null info still shows the dialog. Artist, album and year are blanked rather than left
		// over from an earlier track.
		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		} else {
			 audio.trackInfoArtist = "";
			 audio.trackInfoAlbum = "";
			 audio.trackInfoYear = "";
		}
		// All fields are assigned before refreshPlaylistAdapter and showDialog run.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.refreshPlaylistAdapter();

		// Set only after the adapter refresh, just before the dialog is prepared.
		audio.showingTrackInfo = true;
		audio.prepareTrackInfoDialog();
		audio.showDialog(2);
	}
}
