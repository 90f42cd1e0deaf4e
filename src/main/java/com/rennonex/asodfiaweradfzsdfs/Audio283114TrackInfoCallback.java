package com.rennonex.asodfiaweradfzsdfs;

final class Audio283114TrackInfoCallback implements TrackInfoListener
{        									
	private final Audio283114 owner;
	private final AudioItem item;
	
	Audio283114TrackInfoCallback(Audio283114 parent, AudioItem newItem)
	{
		owner = parent;
		item = newItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		owner.removeDialog(Audio283114.DIALOG_GETTING_TRACK_INFO);
		
		owner.hideRefreshSpinner();
		
		owner.trackInfoTitle = item.title;
		
		// A null result blanks artist, album and year, so the dialog never shows values left
		// from an earlier track.
		if (trackInfo != null)
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.refreshPlaylistAdapter();
		owner.showingTrackInfo = true;
		// The dialog is shown only after the fields are set and the dialog is prepared.
		owner.prepareTrackInfoDialog();
		owner.showDialog(Audio283114.DIALOG_TRACK_INFO);
	}
}
