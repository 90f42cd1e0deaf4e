package com.rennonex.asodfiaweradfzsdfs;

/**
 * Download listener bound to one audio item.
 */
final class Audio283112$16 implements MetadataFetchTask.Listener {
	final Audio283112 this$0;
	final AudioItem val$audioItem;

	Audio283112$16(Audio283112 audio284112, AudioItem audioitem) {
		this$0 = audio284112;
		val$audioItem = audioitem;
	}

	@Override
	public final void onMetadata(StreamMetadata streammetadata) {
		this$0.showTrackInfo(val$audioItem, streammetadata);
	}

	@Override
	public final void onError(String body, int code) {
		// Only codes -3 and -1 keep the response body in lastBadHtml. Other codes are ignored.
		switch (code) {
		case -3:
		case -1:
			this$0.lastBadHtml = body;
			break;
		default:
			break;
		}
	}
}
