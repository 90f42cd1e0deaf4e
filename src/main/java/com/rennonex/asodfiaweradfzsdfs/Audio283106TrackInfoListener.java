/*
 * TrackInfoListener for Audio283106 that runs once a lookup returns. It removes
 * DIALOG_GETTING_TRACK_INFO, hides the refresh menu item, and fills the shared trackInfo fields
 * from the stored item and the result. A null result blanks artist, album and year. The adapter is
 * refreshed and showingTrackInfo set before the dialog is prepared and shown.
 */
package com.rennonex.asodfiaweradfzsdfs;

final class Audio283106TrackInfoListener implements TrackInfoListener {
	
	final Audio283106 outer;
	final AudioItem item;
	
	Audio283106TrackInfoListener(final Audio283106 audio, final AudioItem audioItem) {
		outer = audio;
		item = audioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo result) {
		outer.removeDialog(Audio283106.DIALOG_GETTING_TRACK_INFO);
		outer.hideRefreshMenuItem();
		outer.trackInfoTitle = item.title;
		if (result != null) {
			outer.trackInfoArtist = result.artist;
			outer.trackInfoAlbum = result.album;
			outer.trackInfoYear = result.year;
		}
		else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";				
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.refreshPlaylistAdapter();
		outer.showingTrackInfo = true;
		outer.prepareTrackInfoDialog();
		outer.showDialog(Audio283106.DIALOG_TRACK_INFO);
	}
	
}
