package com.rennonex.asodfiaweradfzsdfs;

	final class Audio283018BasicTrackInfoRunnable implements Runnable
	{
		final Audio283018 activity;
		final AudioItem item;
		Audio283018BasicTrackInfoRunnable(final Audio283018 activity, final AudioItem item) {
			this.activity = activity;
			this.item = item;
		}
		@Override
		public final void run() {
			// Same result as the track info listener without track info. Only title and
			// description come from the item, and the other fields are blanked.
			activity.removeDialog(3);
			activity.hideRefreshItem();
			activity.prepareTrackInfoDialog();
			activity.trackInfoTitle = item.title;
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = item.description;
			activity.refreshPlaylistView();
			activity.showingTrackInfo = true;
			activity.showDialog(2);
		}//run
	}//Audio283018BasicTrackInfoRunnable
