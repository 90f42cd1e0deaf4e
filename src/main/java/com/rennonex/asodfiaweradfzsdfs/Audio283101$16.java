package com.rennonex.asodfiaweradfzsdfs;

final class Audio283101$16 implements MetadataFetchTask.Listener {
	final AudioItem item;

	Audio283101$16(Audio283101 audio, AudioItem audioItem) {
		outer = audio;
		item = audioItem;
	}

	@Override
	public final void onMetadata(StreamMetadata streammetadata) {
		outer.showTrackInfo(item, streammetadata);
	}

	@Override
	public final void onError(String s, int i) {
		// Only codes -1 and -3 keep the text in lastBadHtml. Every other code is ignored.
		switch (i) {
		default:
			break;
		case -1:
		case -3:
			outer.lastBadHtml = s;
			break;
		}
	}

	final Audio283101 outer;
}
