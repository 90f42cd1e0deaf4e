package com.rennonex.asodfiaweradfzsdfs;

	final class Audio283018TrackInfoListener implements TrackInfoListener
	{
		final Audio283018 activity;
		final AudioItem item;
		Audio283018TrackInfoListener(final Audio283018 activity, final AudioItem item) {
			this.activity = activity;
			this.item = item;
		}
		@Override
		public final void onTrackInfo(final TrackInfo trackInfo) {
			// Removes dialog 3 before showing dialog 2. A null trackInfo blanks artist, album and
			// year so values from an earlier track are not shown. Fields are set before the views
			// refresh.
			activity.removeDialog(3);
			activity.hideRefreshItem();
			activity.trackInfoTitle = item.title;
			if (trackInfo != null) {
				activity.trackInfoArtist = trackInfo.artist;
				activity.trackInfoAlbum = trackInfo.album;
				activity.trackInfoYear = trackInfo.year;
			} else {
				activity.trackInfoArtist = "";
				activity.trackInfoAlbum = "";
				activity.trackInfoYear = "";
			}//else
			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = item.description;
			activity.refreshPlaylistView();
			activity.showingTrackInfo = true;
			activity.prepareTrackInfoDialog();
			activity.showDialog(2);
		}//onTrackInfo
	}//Audio283018TrackInfoListener
