/*
 * Sends a MetadataFetchTask result for one AudioItem back to the owner: metadata goes to
 * showTrackInfo. On error, only status codes -3 and -1 store the returned HTML in lastBadHtml, and
 * all other codes are ignored.
 */
package com.rennonex.asodfiaweradfzsdfs;

final class AudioItemDownloadCallback implements MetadataFetchTask.Listener {
	final Audio283091 owner;
	final AudioItem item;

	AudioItemDownloadCallback(Audio283091 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onMetadata(StreamMetadata metadata) {
		owner.showTrackInfo(item, metadata);
	}
	
	@Override
	public final void onError(String Html, int Status) {
		switch (Status) {
		case -3:
		case -1:
			owner.lastBadHtml = Html;
			break;
		}
	}
}
