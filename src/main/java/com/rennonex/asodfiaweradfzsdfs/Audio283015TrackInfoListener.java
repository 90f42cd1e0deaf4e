/*
 * Handles the tag read result for one Audio283015 item. It closes the progress dialog and hides
 * the refresh action. It writes the item's title and description and the tags' artist, album and
 * year into the activity's shared fields, refreshes the list, and then prepares and opens
 * DIALOG_TRACK_INFO. A null TrackInfo still opens the dialog, with blank tag fields.
 */
package com.rennonex.asodfiaweradfzsdfs;

final class Audio283015TrackInfoListener
	implements TrackInfoListener
{

	// ref to Audio283015 obj
	final Audio283015 activity;
	
	// ref to AudioItem obj
	final AudioItem curItem;

	// constructor
	Audio283015TrackInfoListener(Audio283015 activity, AudioItem curItem)
	{
		this.activity = activity;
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
		activity.removeDialog(Audio283015.DIALOG_GETTING_TRACK_INFO);       
		/*------------------------------------------------------------------------------------------------*/

		activity.hideRefreshAction();

		// The title comes from the captured item even when tags were read.
		activity.trackInfoTitle = curItem.title;
		if(trackInfo != null)
		{
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// Tag results carry no shoutcast text, so any earlier value is cleared.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = curItem.description;
		activity.refreshList();
		/*----------------------------------------- show TRACK_INFO_DIALOG ---------------------------------------*/
		activity.showingTrackInfo = true;                  

		// Preparation runs after every field is written and the flag is raised, so it sees this
		// item's values.
		activity.prepareTrackInfoDialog();

		// The progress dialog was already removed above, so only the info dialog is visible.
		activity.showDialog(Audio283015.DIALOG_TRACK_INFO);
       
	}

}
