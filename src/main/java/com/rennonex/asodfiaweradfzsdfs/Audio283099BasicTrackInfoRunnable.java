/*
 * Runnable for Audio283099 that shows dialog 2 with only the AudioItem's title and description. It
 * first closes dialog 3 and hides the refresh action, and prepareTrackInfoDialog runs before the
 * fields are written.
 */
package com.rennonex.asodfiaweradfzsdfs;

final class Audio283099BasicTrackInfoRunnable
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

	Audio283099BasicTrackInfoRunnable(Audio283099 activity, AudioItem audioItem)
	{
		outer = activity;
		item = audioItem;		
	}

	final Audio283099 outer;
	final AudioItem item;
}
