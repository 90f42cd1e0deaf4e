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
		outer.removeDialog(3);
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
		outer.showDialog(2);			
	}
	
}
