/*
 * Runnable for Audio283106 that shows DIALOG_TRACK_INFO from an AudioItem's title and description
 * alone. It first removes DIALOG_GETTING_TRACK_INFO and hides the refresh menu item. The dialog is
 * prepared before the fields are written and the playlist adapter is refreshed.
 */
package com.rennonex.asodfiaweradfzsdfs;

final class Audio283106BasicTrackInfoRunnable implements Runnable {
	
	final Audio283106 outer;
	final AudioItem item;
	
	Audio283106BasicTrackInfoRunnable(final Audio283106 audio, final AudioItem audioItem) {
		outer = audio;
		item = audioItem;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(Audio283106.DIALOG_GETTING_TRACK_INFO);
		outer.hideRefreshMenuItem();
		outer.prepareTrackInfoDialog();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.refreshPlaylistAdapter();
		outer.showingTrackInfo = true;
		outer.showDialog(Audio283106.DIALOG_TRACK_INFO);			
	}
	
}
