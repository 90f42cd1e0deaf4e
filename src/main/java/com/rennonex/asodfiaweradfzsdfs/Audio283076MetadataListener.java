/*
 * Each listener holds one item, and onMetadata always passes that item along with the metadata to
 * showTrackInfo.
 */
package com.rennonex.asodfiaweradfzsdfs;

/**
 * Forwards stream metadata results for one item to its Audio283076 owner.
 */
final class Audio283076MetadataListener implements MetadataFetchTask.Listener {
	final Audio283076 owner;
	final AudioItem item;

	Audio283076MetadataListener(final Audio283076 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadata(StreamMetadata metadata) {
		this.owner.showTrackInfo(this.item, metadata);
		return;
	}

	@Override
	public final void onError(String url, int code) {
		// Only error codes -3 and -1 record the stream URL in lastBadHtml. All other codes are
		// ignored.
		switch (code) {
			case -3:
			case -1:
				{
					this.owner.lastBadHtml = url;
					// The break ends the case block, and other codes leave the switch with no
					// effect.
					break;
				}
		}
		return;
	}
}
