package com.rennonex.asodfiaweradfzsdfs;

/**
 * A Runnable that shows the track info dialog with only the item's title and description.
 */
final class Audio283009TrackInfoRunnable implements Runnable 
{
	final AudioItem item;
	final Audio283009 audio;
	
	/**
	 * Simple constructor.
	 */
	Audio283009TrackInfoRunnable(Audio283009 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run()
	{
		audio.removeDialog(3);
		
		audio.hideRefreshSpinner();
		
		// Set contents of the track info dialog.
		audio.prepareTrackInfoDialog();
		audio.trackInfoTitle = item.title;
		// Chained assignment sets all four fields to the empty string.
		audio.trackInfoArtist = 
		audio.trackInfoAlbum = 
		audio.trackInfoYear = 
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// The list is refreshed only after every field is set.
		audio.refreshPlaylistView();
		
		// Show the dialog	
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
