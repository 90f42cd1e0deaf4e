/*
 * Runnable that shows track info from an AudioItem's title and description alone, emptying artist,
 * album, year and shoutcast on the given Audio283027.
 */
package com.rennonex.asodfiaweradfzsdfs;

final class ShowTrackInfoRunnable implements Runnable {
	
	final Audio283027 audio;
    final AudioItem item;
	
	ShowTrackInfoRunnable(Audio283027 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
    	audio.hideRefreshButton();	
    	// The dialog is prepared before the fields are set, while TrackInfoReadyListener prepares
    	// it after setting them.
    	audio.prepareTrackInfoDialog();
    	audio.trackInfoTitle = item.title;
    	audio.trackInfoArtist = "";
    	audio.trackInfoAlbum = "";
    	audio.trackInfoYear = "";
    	audio.trackInfoShoutcast = "";
    	audio.trackInfoDescription = item.description;
    	audio.refreshAdapter();
    	audio.showingTrackInfo = true;
    	audio.showDialog(2);
	}
}
