/*
 * Links a metadata fetch for one AudioItem to its Audio283041 screen. Successful metadata goes to
 * showTrackInfo. Failures with stage -3 or -1 keep the message in lastBadHtml, and other stages
 * change nothing.
 */
package com.rennonex.asodfiaweradfzsdfs;

/**
 * Routes metadata callbacks for one item back to its owning Audio283041.
 */
final class Audio283041MetadataDownloadListener implements MetadataFetchTask.Listener {

	final Audio283041 owner;
	final AudioItem item;
	
	Audio283041MetadataDownloadListener(Audio283041 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onMetadata(StreamMetadata data) {
		// The item is passed along so the owner knows which track the metadata belongs to.
		owner.showTrackInfo(item, data);
	}

	@Override
	public final void onError(String message, int stage) {
		// Keep the message of these failure stages
		switch (stage) {
		case -3:
		case -1:
			owner.lastBadHtml = message;
			break;
		default:
			break;
		}
	}
}
