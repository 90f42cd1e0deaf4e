/*
 * Shows the track-info dialog for one item with only its title and description, clearing artist,
 * album, year and Shoutcast fields. Unlike the listener, it prepares the dialog before setting the
 * fields.
 */
package com.rennonex.asodfiaweradfzsdfs;

final class AudioTrackInfoTask implements Runnable {
	
	final Audio283095 activity;
	final AudioItem audioItem;
	
	AudioTrackInfoTask(Audio283095 activity, AudioItem item) {
		this.activity = activity;
		this.audioItem = item;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.hideRefreshAction();
		activity.prepareTrackInfoDialog();
		activity.trackInfoTitle = audioItem.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = audioItem.description;
		activity.refreshList();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

}
