/*
 * TrackInfoListener for Audio283101 that turns a finished lookup into DIALOG_TRACK_INFO. Title and
 * description come from the stored AudioItem, and artist, album and year come from info. The
 * Shoutcast field is always blanked before the list is refreshed and the dialog is prepared and
 * shown.
 */
package com.rennonex.asodfiaweradfzsdfs;

final class Audio283101TrackInfoListener implements TrackInfoListener {
	final AudioItem item;

	Audio283101TrackInfoListener(Audio283101 audio, AudioItem audioItem) {
		outer = audio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Every field is filled before showDialog(2) reads them. A null info
		// leaves artist, album and year blank.
		outer.removeDialog(AudioPlaylistScreen.DIALOG_GETTING_TRACK_INFO);
		outer.stopRefreshAnimation();
		outer.trackInfoTitle = item.title;
		if (info != null) {
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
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
		outer.showDialog(AudioPlaylistScreen.DIALOG_TRACK_INFO);
	}

	final Audio283101 outer;
}
