package com.rennonex.asodfiaweradfzsdfs;

/**
 * Keeps the outer instance and the item the request was made for.
 */
final class Audio283014$16 implements MetadataFetchTask.Listener {
	final Audio283014 outer;
	final AudioItem item;

	Audio283014$16(Audio283014 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	// Song info callback
	@Override
	public final void onMetadata(StreamMetadata stationInfo) {
		outer.showTrackInfo(item, stationInfo);
	}

	// Song info error callback
	@Override
	public final void onError(String msg, int type) {
		// Only types -3 and -1 store the message in lastBadHtml; other types are ignored.
		switch (type) {
		case -3:
		case -1:
			outer.lastBadHtml = msg;
			break;
		default:
			break;
		}
	}
}
