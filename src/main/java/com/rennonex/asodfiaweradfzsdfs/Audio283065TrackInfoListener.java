/*
 * Completes an Audio283065 track info lookup for one item. It closes the progress dialog, stops
 * the refresh animation and copies the item's title and description and the looked-up artist,
 * album and year into the screen. It then refreshes the list, sets showingTrackInfo, and prepares
 * and opens dialog 2.
 */
package com.rennonex.asodfiaweradfzsdfs;

final class Audio283065TrackInfoListener implements TrackInfoListener
{
	private final Audio283065 outer;
	final private AudioItem item;

	Audio283065TrackInfoListener (final Audio283065 outer, final AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo (final TrackInfo trackInfo) 
	{
		outer.removeDialog(3); // progress dialog
		outer.stopRefreshAnimation();
		outer.trackInfoTitle = item.title;
		// With no track info, artist, album and year are cleared to empty strings rather than left
		// from a previous track. The shoutcast field is always cleared.
		if (trackInfo != null)
		{
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		}
		else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		// All fields are assigned before refreshList and the dialog are shown.
		outer.refreshList();
		// Set after the list refresh and before the dialog is prepared.
		outer.showingTrackInfo = true;
		outer.prepareTrackInfoDialog();
		outer.showDialog(2); // track info dialog
	}
}
