package com.rennonex.asodfiaweradfzsdfs;

/**
 * Listener that shows the track info dialog once the TrackInfo has been loaded.
 */
final class Audio283009TrackInfoLoadedListener implements TrackInfoListener
{
	final AudioItem item;
	final Audio283009 audio;
	
	/**
	 * Simple constructor.
	 */
	Audio283009TrackInfoLoadedListener(Audio283009 audio, AudioItem item)
	{
		super();
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// Dialog 3 is removed before dialog 2 is shown.
		audio.removeDialog(3);
		audio.hideRefreshSpinner();
		
		// Set the values fetched.
		audio.trackInfoTitle = item.title;
		if (trackInfo != null)
		{
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		}
		else
		{
			// With no TrackInfo, these are cleared so the labels keep no values from an earlier
			// track.
			audio.trackInfoArtist = audio.trackInfoAlbum = audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";	// SHOUTcast info
		audio.trackInfoDescription = item.description;
		
		// All fields are set before the list is refreshed and before dialog 2 is shown.
		audio.refreshPlaylistView();
		
		// Show the dialog with the new contents.
		audio.showingTrackInfo = true;
		audio.prepareTrackInfoDialog();
		audio.showDialog(2);
	}
}
