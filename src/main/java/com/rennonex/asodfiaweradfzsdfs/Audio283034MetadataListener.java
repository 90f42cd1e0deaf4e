/*
 * MetadataFetchTask listener for one item of Audio283034. Successful metadata goes to
 * showTrackInfo together with the item. An error message is written to the owner's lastHtml field,
 * not to lastBadHtml as in the other screens' listeners.
 */
package com.rennonex.asodfiaweradfzsdfs;

/**
 * Forwards metadata fetched for this item to the owner.
 */
final class Audio283034MetadataListener implements com.rennonex.asodfiaweradfzsdfs.MetadataFetchTask.Listener {

	final Audio283034 owner;
	final AudioItem item;

	Audio283034MetadataListener(final Audio283034 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override final public void onMetadata(StreamMetadata metadata) {
		this.owner.showTrackInfo(item, metadata);
	}

	@Override final public void onError(String message, int code) {
		// Only codes -3 and -1 store the message. All other codes are ignored.
		switch (code) {
		case -3:
	    case -1:
			this.owner.lastHtml = message;
	    	break;
		}
	}

}
