package com.rennonex.asodfiaweradfzsdfs;

final class Audio283101$17 implements TrackInfoListener {
	final AudioItem item;

	Audio283101$17(Audio283101 audio, AudioItem audioItem) {
		outer = audio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		// Every field is filled before showDialog(2) reads them. A null trackinfo
		// leaves artist, album and year blank.
		outer.removeDialog(3);
		outer.stopRefreshAnimation();
		outer.trackInfoTitle = item.title;
		if (trackinfo != null) {
			outer.trackInfoArtist = trackinfo.artist;
			outer.trackInfoAlbum = trackinfo.album;
			outer.trackInfoYear = trackinfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.refreshList();
		outer.showingTrackInfo = true;
		outer.prepareTrackInfoDialog();
		outer.showDialog(2);
	}

	final Audio283101 outer;
}
