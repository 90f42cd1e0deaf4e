/*
 * Fallback for Audio283065 that opens track info dialog 2 from the item alone. The progress dialog
 * is removed, the refresh animation stopped, and the dialog prepared and the fields filled before
 * the list is refreshed and the dialog shown.
 */
package com.rennonex.asodfiaweradfzsdfs;

final class Audio283065BasicTrackInfoRunnable implements Runnable
{
	private final Audio283065 outer;
	final private AudioItem item;

	Audio283065BasicTrackInfoRunnable (final Audio283065 outer, final AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run () 
	{
		// This fallback shows only the item's title and description. The other fields are cleared
		// so values from a previous track are not shown.
		outer.removeDialog(3); // progress dialog
		outer.stopRefreshAnimation();
		outer.prepareTrackInfoDialog();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.refreshList();
		outer.showingTrackInfo = true;
		outer.showDialog(2); // track info dialog
	}
}
