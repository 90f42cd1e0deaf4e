/*
 * Fallback runnable for Audio283015. It removes the progress dialog, hides the refresh action,
 * blanks the tag fields, fills title and description from the captured item, refreshes the list
 * and opens DIALOG_TRACK_INFO.
 */
package com.rennonex.asodfiaweradfzsdfs;

final class Audio283015BasicTrackInfoRunnable
	implements Runnable
{

	// ref to Audio283015 obj
	final Audio283015 activity;
	
	// ref to AudioItem obj
	final AudioItem curItem;

	// constructor
	Audio283015BasicTrackInfoRunnable(Audio283015 activity, AudioItem curItem)
	{
		this.activity = activity;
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
		activity.removeDialog(Audio283015.DIALOG_GETTING_TRACK_INFO);       
		/*------------------------------------------------------------------------------------------------*/

		activity.hideRefreshAction();

		// Here the dialog is prepared before the fields are assigned, unlike the tag listener,
		// which prepares after them.
		activity.prepareTrackInfoDialog();
		// Fields are reset here so values from an earlier track never carry over into this dialog.
		activity.trackInfoTitle = curItem.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = curItem.description;
		// The list is refreshed after the fields are written and before the dialog appears.
		activity.refreshList();
		/*----------------------------------------- show TRACK_INFO_DIALOG ---------------------------------------*/
		activity.showingTrackInfo = true;                  

		// Shown only after showingTrackInfo is set. The progress dialog was removed at the start
		// of run.
		activity.showDialog(Audio283015.DIALOG_TRACK_INFO);
	}
}
