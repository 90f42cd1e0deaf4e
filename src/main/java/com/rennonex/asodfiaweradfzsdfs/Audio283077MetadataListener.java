/*
 * Each listener is bound to one Audio283077 screen and one item, so showTrackInfo always receives
 * the item the fetch was started for along with the metadata.
 */
package com.rennonex.asodfiaweradfzsdfs;

/**
 * Sends stream metadata for one item back to audio.
 */
final class Audio283077MetadataListener implements MetadataFetchTask.Listener {
	final Audio283077 audio;
	final AudioItem item;
	
	Audio283077MetadataListener(Audio283077 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadata(StreamMetadata data) {
		audio.showTrackInfo(item, data);
	}

	@Override
	public final void onError(String streamer, int errorType) {
		// Only error types -3 and -1 store the streamer in lastBadHtml; every other type is
		// ignored.
		switch (errorType) {
		case -3: 
		case -1: 
			audio.lastBadHtml = streamer;
			break;
		default:
			break;
		}
	}
}
