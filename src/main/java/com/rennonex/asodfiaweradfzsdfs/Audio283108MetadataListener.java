package com.rennonex.asodfiaweradfzsdfs;

final class Audio283108MetadataListener implements MetadataFetchTask.Listener {
	final Audio283108 audio;
	final AudioItem item;

	Audio283108MetadataListener(Audio283108 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onError(String url, int code) {
		// Only codes -3 and -1 store the url in lastBadHtml. Other codes are ignored.
		switch (code) {
		case -3:
		case -1:
			// remember the url
			audio.lastBadHtml = url;
			break;
		}
	}

	@Override
	public final void onMetadata(StreamMetadata metadata) {
		audio.showTrackInfo(item, metadata);
	}
}
