package com.rennonex.asodfiaweradfzsdfs;

/**
 * Shows dialog 2 with only title and url set. All fields are assigned before showDialog, so the
 * dialog reads current values.
 */
final class Audio283034$18 implements Runnable {

	final Audio283034 owner;
	final AudioItem item;

	Audio283034$18(final Audio283034 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Audio283034.access$5100(owner);
		Audio283034.access$5300(owner);
		owner.itemTitle = item.title;
		owner.itemArtist = "";
		owner.itemAlbum = "";
		owner.itemComment = "";
		owner.itemDetails = "";
		owner.itemUrl = item.url;
		Audio283034.access$4900(owner);
		owner.itemDialogShown = true;
		owner.showDialog(2);
	}

}
