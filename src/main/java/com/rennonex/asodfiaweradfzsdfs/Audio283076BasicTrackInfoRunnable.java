package com.rennonex.asodfiaweradfzsdfs;

final class Audio283076BasicTrackInfoRunnable implements Runnable {
	final Audio283076 owner;
	final AudioItem item;

	Audio283076BasicTrackInfoRunnable(final Audio283076 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed before dialog 2 is shown.
		this.owner.removeDialog(3);
		this.owner.hideRefreshItem();
		this.owner.prepareTrackInfoDialog();
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.refreshList();
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
		return;
	}
}
