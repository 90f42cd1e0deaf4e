/*
 * MetadataFetchTask listener for one item of Audio283030. Metadata goes to showTrackInfo with the
 * item, and errors never reach the user.
 */
package com.rennonex.asodfiaweradfzsdfs;

final class Audio283030MetadataListener implements MetadataFetchTask.Listener {
	final AudioItem                 item;
	final Audio283030               outer;

	Audio283030MetadataListener(Audio283030 audio, AudioItem audioItem) {

		this.outer = audio;
		this.item = audioItem;
	}


	@Override
	public final void onMetadata(StreamMetadata metadata) {

		this.outer.showTrackInfo(this.item, metadata);
	}

	@Override
	public final void onError(String message, int code) {

		// Only codes -3 and -1 record the message in lastBadHtml; every other error code is
		// ignored.
		switch (code) {
			case -3:
			case -1:
				// No break is needed, since this is the last case in the switch.
				this.outer.lastBadHtml = message;
		}
	}
}
