package com.rennonex.asodfiaweradfzsdfs;

final class Audio283008$18 implements Runnable {
	Audio283008$18(final Audio283008 context, final AudioItem item) {
		this.this$0 = context;
		this.item = item;
	}
	
	@Override
	public final void run() {
		/*
		 * Dismiss the progress dialog.
		 */
		this.this$0.removeDialog(3);
		this.this$0.stopRefreshSpin();
		
		// Same fields as a null track info, but the dialog is prepared before they are filled.
		this.this$0.prepareTrackInfoDialog();
		this.this$0.trackInfoTitle = this.item.title;
		// No track details are available here. The fields are cleared so an earlier item's values
		// are not shown.
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.item.description;
		
		this.this$0.refreshTrackList();
		
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
	
	final Audio283008 this$0;
	
	/**
	 * Item to use the details from.
	 */
	final AudioItem item;
}
