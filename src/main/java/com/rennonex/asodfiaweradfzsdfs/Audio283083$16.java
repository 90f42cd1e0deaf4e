package com.rennonex.asodfiaweradfzsdfs;

/**
 * Forwards fetched metadata for one item to the activity.
 */
final class Audio283083$16 implements MetadataFetchTask.Listener {
	final Audio283083 activity;
	final AudioItem item;

	Audio283083$16(Audio283083 audio283083, AudioItem audioitem) {
		this.activity = audio283083;
		this.item = audioitem;
	}

	@Override
	public final void onMetadata(StreamMetadata streammetadata) {
		activity.showTrackInfo(item, streammetadata);
	}

	@Override
	public final void onError(String s, int i) {
		switch (i) {
		default:
			break;

		// Only statuses -3 and -1 store the message; all others are ignored.
		case -3:
		case -1:
			activity.lastErrorHtml = s;
			break;
		}
	}
}
