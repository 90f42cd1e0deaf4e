package com.rennonex.asodfiaweradfzsdfs;

// anonymous class
final class Audio283015$18
	implements Runnable
{

	// ref to Audio283015 obj
	final Audio283015 this$0;
	
	// ref to AudioItem obj
	final AudioItem curItem;

	// constructor
	Audio283015$18(Audio283015 this$0, AudioItem curItem)
	{
		this.this$0 = this$0;
		this.curItem = curItem;
	}

	/**
	 * Shows the info dialog using only the item's title and description, with every fetched field
	 * blanked.
	 */
	@Override
	public final void run()
	{
		/*------------------------------ remove TRACK_INFO_PROGRESS_DIALOG -------------------------------*/
		this$0.removeDialog(3);       
		/*------------------------------------------------------------------------------------------------*/

		this$0.hideRefreshAction();

		this$0.prepareTrackInfoDialog();
		// Fields are reset here so values from an earlier track never carry over into this dialog.
		this$0.trackInfoTitle = curItem.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = curItem.description;
		this$0.refreshList();
		/*----------------------------------------- show TRACK_INFO_DIALOG ---------------------------------------*/
		this$0.showingTrackInfo = true;                  

		this$0.showDialog(2);
	}
}
