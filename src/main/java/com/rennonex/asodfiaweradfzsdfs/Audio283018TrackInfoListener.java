/*
 * Receives the tag lookup result for one AudioItem and shows it in Audio283018's track info
 * dialog. Title and description always come from the item, artist, album and year come from the
 * TrackInfo, and the Shoutcast field is cleared. showingTrackInfo is set to true before the dialog
 * opens.
 */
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
			activity.removeDialog(Audio283018.DIALOG_GETTING_TRACK_INFO);
			// Hides the refresh item, since the lookup has finished.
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
			activity.showDialog(Audio283018.DIALOG_TRACK_INFO);
		}//onTrackInfo
	}//Audio283018TrackInfoListener
