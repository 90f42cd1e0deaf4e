/*
 * TrackInfoListener for Audio283099 that closes dialog 3, hides the refresh action and fills the
 * shared trackInfo fields before showing dialog 2. Title and description come from the stored
 * item. Artist, album and year come from the result, or are blank when it is null.
 */
package com.rennonex.asodfiaweradfzsdfs;

final class Audio283099TrackInfoListener
	implements TrackInfoListener
{

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		outer.removeDialog(3);
		outer.hideRefreshAction();
		outer.trackInfoTitle = item.title;
		if(trackInfo != null)
		{
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.refreshList();
		outer.showingTrackInfo = true;
		outer.prepareTrackInfoDialog();
		outer.showDialog(2);
		
	}

	Audio283099TrackInfoListener(Audio283099 activity, AudioItem audioItem)
	{
		outer = activity;
		item = audioItem;
	}

	final Audio283099 outer;
	final AudioItem item;
}
