/*
 * Relays a stream metadata fetch for one Audio283014 item back to the screen. Success goes to
 * showTrackInfo, and error codes -3 and -1 record the URL.
 */
package com.rennonex.asodfiaweradfzsdfs;

/**
 * Keeps the outer instance and the item the request was made for.
 */
final class Audio283014MetadataListener implements MetadataFetchTask.Listener {
	final Audio283014 outer;
	final AudioItem item;

	Audio283014MetadataListener(Audio283014 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	// Song info callback
	@Override
	public final void onMetadata(StreamMetadata stationInfo) {
		// The item captured at construction is passed along with the fetched stationInfo.
		outer.showTrackInfo(item, stationInfo);
	}

	// Song info error callback
	@Override
	public final void onError(String url, int code) {
		// Only codes -3 and -1 store the URL in lastBadHtml; other codes are ignored.
		switch (code) {
		case -3:
		case -1:
			outer.lastBadHtml = url;
			break;
		default:
			break;
		}
	}
}
