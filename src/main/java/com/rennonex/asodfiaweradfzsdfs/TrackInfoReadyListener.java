/*
 * Copies received track info (artist, album, year) with the AudioItem's title and description into
 * the given Audio283027, refreshes its adapter and shows dialog 2.
 */
package com.rennonex.asodfiaweradfzsdfs;

final class TrackInfoReadyListener implements TrackInfoListener {
	
	final Audio283027 audio;
    final AudioItem item;
    
	TrackInfoReadyListener(Audio283027 audio, AudioItem item) {		
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		audio.removeDialog(3);
    	audio.hideRefreshButton();
    	audio.trackInfoTitle = item.title;
    	// A null info still shows the dialog, with artist, album and year set to empty strings.
    	if (info != null) {
    		audio.trackInfoArtist = info.artist;
    		audio.trackInfoAlbum = info.album;
    		audio.trackInfoYear = info.year;
    	} else {
    		audio.trackInfoArtist = ""; 
    		audio.trackInfoAlbum = "";
    		audio.trackInfoYear = "";
    	}
    	audio.trackInfoShoutcast = "";
    	audio.trackInfoDescription = item.description;
    	audio.refreshAdapter();
    	audio.showingTrackInfo = true;
    	audio.prepareTrackInfoDialog();
    	audio.showDialog(2);
	}
}
