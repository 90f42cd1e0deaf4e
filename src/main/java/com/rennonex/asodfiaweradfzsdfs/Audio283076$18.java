package com.rennonex.asodfiaweradfzsdfs;

final class Audio283076$18 implements Runnable {
	final Audio283076 owner;
	final AudioItem item;

	Audio283076$18(final Audio283076 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed before dialog 2 is shown.
		this.owner.removeDialog(3);
		Audio283076.clearTrackInfo(this.owner);
		Audio283076.prepareTrackInfoDialog(this.owner);
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		Audio283076.updateTrackInfoDisplay(this.owner);
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
		return;
	}
}
