/*
 * Runnable holding an Audio283086 and one item, used to show DIALOG_TRACK_INFO in place of
 * DIALOG_GETTING_TRACK_INFO without any looked-up track data. It calls prepareTrackInfoDialog
 * before writing the fields, then refreshes the list and sets showingTrackInfo.
 */
package com.rennonex.asodfiaweradfzsdfs;

final class Audio283086BasicTrackInfoRunnable implements Runnable {
	final Audio283086 outer;
	final AudioItem item;
	Audio283086BasicTrackInfoRunnable( final Audio283086 audio, final AudioItem audioItem ) {
		super();
		this.outer = audio;
		this.item = audioItem;
	}
	@Override
    public final void run() {
    	// Does the same dialog switch as Audio283086TrackInfoListener, but uses only the item's title and
    	// description. The other fields are cleared.
    	outer.removeDialog( Audio283086.DIALOG_GETTING_TRACK_INFO );
    	outer.hideRefreshButton();
    	outer.prepareTrackInfoDialog();
    	outer.trackInfoTitle = item.title;
    	outer.trackInfoArtist = "";
    	outer.trackInfoAlbum = "";
    	outer.trackInfoYear = "";
    	outer.trackInfoShoutcast = "";
    	outer.trackInfoDescription = item.description;
    	outer.refreshList();
      	outer.showingTrackInfo = true;
    	outer.showDialog( Audio283086.DIALOG_TRACK_INFO );
    }
}
