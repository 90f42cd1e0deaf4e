package com.rennonex.asodfiaweradfzsdfs;

/**
 * Download listener bound to one audio item.
 */
final class Audio283112MetadataListener implements MetadataFetchTask.Listener {
	final Audio283112 activity;
	final AudioItem item;

	Audio283112MetadataListener(Audio283112 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMetadata(StreamMetadata metadata) {
		activity.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String url, int code) {
		// Only codes -3 and -1 keep the url in lastBadHtml. Other codes are ignored.
		switch (code) {
		case -3:
		case -1:
			activity.lastBadHtml = url;
			break;
		default:
			break;
		}
	}
}
