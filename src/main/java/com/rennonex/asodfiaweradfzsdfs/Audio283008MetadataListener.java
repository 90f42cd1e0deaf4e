/*
 * Listener for a stream metadata fetch on one Audio283008 item. On success it hands the captured
 * item and the metadata to showTrackInfo. On failure it may record the failing URL in the
 * activity's lastInfoHtml.
 */
package com.rennonex.asodfiaweradfzsdfs;

final class Audio283008MetadataListener implements MetadataFetchTask.Listener {
	/**
	 * Captures the item so the callbacks use the one chosen when the fetch started.
	 */
	Audio283008MetadataListener(final Audio283008 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onMetadata(StreamMetadata metadata) {
		// Shows the fetched metadata for the captured item.
		this.activity.showTrackInfo(this.item, metadata);
	}
	
	/**
	 * Keeps the URL for status codes -3 and -1.
	 */
	@Override
	public final void onError(final String url, final int code) {
		// All other codes are ignored, and their URL is dropped.
		switch(code) {
			// For example, code -3 or -1 overwrites lastInfoHtml with url, while code -2 returns
			// and leaves it as it was.
			case -3:
			case -1:
				this.activity.lastInfoHtml = url;
				break;
		}
	}
	
	final Audio283008 activity;
	
	/**
	 * Item to use the details from.
	 */
	final AudioItem item;
}
