/*
 * Replaces the wait dialog with the track-info dialog, filling it from the AudioItem's title and
 * description while artist, album, year and shoutcast are left blank.
 */
package com.rennonex.asodfiaweradfzsdfs;

final class Audio283108BasicTrackInfoRunnable implements Runnable {
	final Audio283108 audio;
	final AudioItem item;

	Audio283108BasicTrackInfoRunnable(Audio283108 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(Audio283108.DIALOG_TRACK_INFO_WAIT);

		audio.hideRefreshAction();
		// The dialog is prepared here, before the fields are assigned, whereas the listener
		// prepares it after assigning them.
		audio.prepareTrackInfoDialog();

		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		// redraw the list
		audio.updateAdapter();
		audio.showingTrackInfo = true;
		audio.showDialog(Audio283108.DIALOG_TRACK_INFO);
	}
}
