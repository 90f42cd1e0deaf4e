/*
 * Forwards the result of a metadata fetch for one audio item to the activity: metadata goes to
 * showTrackInfo, and on error statuses -3 and -1 the HTML is stored on the activity.
 */
package com.rennonex.asodfiaweradfzsdfs;

final class AudioMetadataListener implements MetadataFetchTask.Listener {
	
	final Audio283095 activity;
	final AudioItem audioItem;
	
	AudioMetadataListener(Audio283095 activity, AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void onMetadata(StreamMetadata metadata) {
		activity.showTrackInfo(audioItem, metadata);
	}

	@Override
	public final void onError(String html, int status) {
		// both error codes keep the HTML that could not be handled
		switch(status) {
		// The empty block has no break, so -3 falls through into -1; all other status values are
		// ignored.
		case -3: {}
		case -1: {
			activity.lastBadHtml = html;
			break;
		}
		}
	}
	
}
