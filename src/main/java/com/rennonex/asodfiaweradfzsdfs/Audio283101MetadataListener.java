/*
 * MetadataFetchTask listener for one Audio283101 and one AudioItem. Metadata goes with that item
 * to showTrackInfo, and errors can at most set lastBadHtml.
 */
package com.rennonex.asodfiaweradfzsdfs;

final class Audio283101MetadataListener implements MetadataFetchTask.Listener {
	final AudioItem item;

	Audio283101MetadataListener(Audio283101 audio, AudioItem audioItem) {
		outer = audio;
		item = audioItem;
	}

	@Override
	public final void onMetadata(StreamMetadata metadata) {
		outer.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String url, int code) {
		// Only codes -1 and -3 keep the url in lastBadHtml. Every other code is ignored.
		switch (code) {
		default:
			break;
		case -1:
		case -3:
			outer.lastBadHtml = url;
			break;
		}
	}

	final Audio283101 outer;
}
