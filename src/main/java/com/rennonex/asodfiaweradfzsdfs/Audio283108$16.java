package com.rennonex.asodfiaweradfzsdfs;

final class Audio283108$16 implements MetadataFetchTask.Listener {
	final Audio283108 audio;
	final AudioItem item;

	Audio283108$16(Audio283108 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onError(String message, int code) {
		// Only codes -3 and -1 store the message in lastBadHtml. Other codes are ignored.
		switch (code) {
		case -3:
		case -1:
			// remember the error message
			audio.lastBadHtml = message;
			break;
		}
	}

	@Override
	public final void onMetadata(StreamMetadata metadata) {
		audio.showTrackInfo(item, metadata);
	}
}
