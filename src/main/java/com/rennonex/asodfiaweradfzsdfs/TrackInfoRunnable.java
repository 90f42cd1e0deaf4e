package com.rennonex.asodfiaweradfzsdfs;

final class TrackInfoRunnable implements Runnable
{
	private final Audio283114 owner;
	private final AudioItem item;
	
	TrackInfoRunnable(Audio283114 parent, AudioItem newItem)
	{
		super();
		
		owner = parent;
		item = newItem;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(Audio283114.DIALOG_GETTING_TRACK_INFO);
		
		owner.hideRefreshSpinner();
		owner.prepareTrackInfoDialog();
		
		// This path has no TrackInfo, so every field except title and description is blanked
		// before showing the dialog.
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.refreshPlaylistAdapter();
		owner.showingTrackInfo = true;
		owner.showDialog(Audio283114.DIALOG_TRACK_INFO);
	}
}
