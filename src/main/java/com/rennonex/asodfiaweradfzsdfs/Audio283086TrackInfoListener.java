/*
 * Receives a TrackInfo for one item and shows it in the Audio283086 activity's track info dialog.
 * Title and description come from the item, and the shoutcast field is always cleared. The list is
 * refreshed and showingTrackInfo is set, then prepareTrackInfoDialog runs just before
 * DIALOG_TRACK_INFO is shown.
 */
package com.rennonex.asodfiaweradfzsdfs;

final class Audio283086TrackInfoListener implements TrackInfoListener {
	final Audio283086 outer;
	final AudioItem item;
	Audio283086TrackInfoListener( final Audio283086 audio, final AudioItem audioItem ) {
		super();
		this.outer = audio;
		this.item = audioItem;
	}
  @Override
public final void onTrackInfo( final TrackInfo trackInfo ) {
  	// Removes dialog 3 before showing dialog 2. A null trackInfo sets artist, album and year to
  	// empty, so no values from an earlier track remain.
  	outer.removeDialog( Audio283086.DIALOG_GETTING_TRACK_INFO );
  	outer.hideRefreshButton();
  	outer.trackInfoTitle = item.title;
  	if ( trackInfo != null ) {
  		outer.trackInfoArtist = trackInfo.artist;
  		outer.trackInfoAlbum = trackInfo.album;
  		outer.trackInfoYear = trackInfo.year;
  	} else {
  		outer.trackInfoArtist = "";
    	outer.trackInfoAlbum = "";
    	outer.trackInfoYear = "";
  	}
  	outer.trackInfoShoutcast = "";
  	outer.trackInfoDescription = item.description;
  	outer.refreshList();
    outer.showingTrackInfo = true;
    outer.prepareTrackInfoDialog();
    outer.showDialog( Audio283086.DIALOG_TRACK_INFO );
  }
}
