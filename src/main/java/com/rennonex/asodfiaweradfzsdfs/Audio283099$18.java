package com.rennonex.asodfiaweradfzsdfs;

final class Audio283099$18
	implements Runnable
{

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.hideRefreshAction();
		outer.prepareTrackInfoDialog();

		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.refreshList();
		
		outer.showingTrackInfo = true;
		outer.showDialog(2);
		
	}

	Audio283099$18(Audio283099 audio283099, AudioItem audioItem)
	{
		outer = audio283099;
		item = audioItem;		
	}

	final Audio283099 outer;
	final AudioItem item;
}
