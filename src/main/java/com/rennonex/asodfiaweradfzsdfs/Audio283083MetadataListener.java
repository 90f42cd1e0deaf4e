/*
 * Passes fetched stream metadata for one item to the activity's showTrackInfo and, for some error
 * codes, records the url argument in lastErrorHtml. It holds no state beyond the activity and item
 * it was built with.
 */
package com.rennonex.asodfiaweradfzsdfs;

/**
 * Forwards fetched metadata for one item to the activity.
 */
final class Audio283083MetadataListener implements MetadataFetchTask.Listener {
	final Audio283083 activity;
	final AudioItem item;

	Audio283083MetadataListener(Audio283083 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMetadata(StreamMetadata metadata) {
		activity.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String url, int code) {
		switch (code) {
		default:
			break;

		// Only statuses -3 and -1 store the URL; all others are ignored.
		case -3:
		case -1:
			activity.lastErrorHtml = url;
			break;
		}
	}
}
