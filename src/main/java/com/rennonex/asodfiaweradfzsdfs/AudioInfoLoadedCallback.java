package com.rennonex.asodfiaweradfzsdfs;

/**
 * Fills the owner's track-info fields for the item. A null trackInfo blanks the artist, album and
 * year so no earlier values show. It then replaces dialog 3 with dialog 2.
 */
final class AudioInfoLoadedCallback implements TrackInfoListener {
	final Audio283091 owner;
	final AudioItem item;

	AudioInfoLoadedCallback(Audio283091 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		owner.removeDialog(3);
		Audio283091.access$5100(owner);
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

		Audio283091.access$4900(owner);

		owner.showingTrackInfo = true;
		Audio283091.access$5300(owner);
		owner.showDialog(2);
	}
}
