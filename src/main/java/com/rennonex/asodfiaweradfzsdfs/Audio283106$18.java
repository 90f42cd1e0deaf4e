package com.rennonex.asodfiaweradfzsdfs;

final class Audio283106$18 implements Runnable {
	
	final Audio283106 outer;
	final AudioItem item;
	
	Audio283106$18(final Audio283106 audio, final AudioItem audioItem) {
		outer = audio;
		item = audioItem;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		Audio283106.access$5100(outer);
		Audio283106.access$5300(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio283106.access$4900(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);			
	}
	
}
