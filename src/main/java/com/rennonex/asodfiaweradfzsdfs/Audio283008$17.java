package com.rennonex.asodfiaweradfzsdfs;

final class Audio283008$17 implements TrackInfoListener {
	Audio283008$17(final Audio283008 context, final AudioItem item) {
		this.this$0 = context;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		/*
		 * Dismiss the progress dialog.
		 */
		this.this$0.removeDialog(3);
		this.this$0.stopRefreshSpin();
		
		this.this$0.trackInfoTitle = this.item.title;
		
		// With no track info, artist, album and year are cleared so values from an earlier item
		// are not shown.
		if(trackInfo != null) {
			this.this$0.trackInfoArtist = trackInfo.artist;
			this.this$0.trackInfoAlbum = trackInfo.album;
			this.this$0.trackInfoYear = trackInfo.year;
		}
		else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		
		this.this$0.trackInfoShoutcast = "";
		
		this.this$0.trackInfoDescription = this.item.description;
		
		this.this$0.refreshTrackList();

		// All fields are set and the flag raised before the dialog is prepared and shown, so it is
		// built from these values.
		this.this$0.showingTrackInfo = true;
		this.this$0.prepareTrackInfoDialog();
		this.this$0.showDialog(2);
	}
	
	final Audio283008 this$0;
	
	/**
	 * Item to use the details from.
	 */
	final AudioItem item;
}
