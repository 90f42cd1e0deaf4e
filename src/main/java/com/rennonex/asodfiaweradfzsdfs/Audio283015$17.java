package com.rennonex.asodfiaweradfzsdfs;

// anonymous class
final class Audio283015$17
	implements TrackInfoListener
{

	// ref to Audio283015 obj
	final Audio283015 this$0;
	
	// ref to AudioItem obj
	final AudioItem curItem;

	// constructor
	Audio283015$17(Audio283015 this$0, AudioItem curItem)
	{
		this.this$0 = this$0;
		this.curItem = curItem;
	}

	/**
	 * Artist, album and year come from the fetched info, or become empty when it is null. Title
	 * and description always come from the item, and the shoutcast field is always cleared.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		/*------------------------------ remove TRACK_INFO_PROGRESS_DIALOG -------------------------------*/
		this$0.removeDialog(3);       
		/*------------------------------------------------------------------------------------------------*/

		this$0.hideRefreshAction();

		this$0.trackInfoTitle = curItem.title;
		if(trackInfo != null)
		{
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		} else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = curItem.description;
		this$0.refreshList();
		/*----------------------------------------- show TRACK_INFO_DIALOG ---------------------------------------*/
		this$0.showingTrackInfo = true;                  

		this$0.prepareTrackInfoDialog();

		// The progress dialog was already removed above, so only the info dialog is visible.
		this$0.showDialog(2);
       
	}

}
