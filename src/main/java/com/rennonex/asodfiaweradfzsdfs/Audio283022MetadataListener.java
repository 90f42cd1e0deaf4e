/*
 * Listener handed to a MetadataFetchTask for one AudioItem of Audio283022. Metadata is passed to
 * showTrackInfo with the item, and errors at most update lastBadHtml.
 */
package com.rennonex.asodfiaweradfzsdfs;

final class Audio283022MetadataListener implements MetadataFetchTask.Listener {
	
	final Audio283022 owner;
	final AudioItem item;
	
	Audio283022MetadataListener(Audio283022 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadata(StreamMetadata metadata) {
		owner.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String url, int status) {
		// Only statuses -3 and -1 record the URL. All other errors are dropped.
		switch (status) {
		case -3: 
		case -1: 
		    owner.lastBadHtml = url; 
		    break;
		}
	}
}
