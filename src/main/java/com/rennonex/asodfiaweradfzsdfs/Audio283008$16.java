package com.rennonex.asodfiaweradfzsdfs;

final class Audio283008$16 implements MetadataFetchTask.Listener {
	/**
	 * Captures the item so the callbacks use the one chosen when the fetch started.
	 */
	Audio283008$16(final Audio283008 context, final AudioItem item) {
		this.this$0 = context;
		this.item = item;
	}
	
	@Override
	public final void onMetadata(StreamMetadata track) {
		// Shows the fetched metadata for the captured item.
		this.this$0.showTrackInfo(this.item, track);
	}
	
	/**
	 * Keeps the message for status codes -3 and -1.
	 */
	@Override
	public final void onError(final String strErr, final int code) {
		// All other codes are ignored, and their message is dropped.
		switch(code) {
			case -3:
			case -1:
				this.this$0.lastInfoHtml = strErr;
				break;
		}
	}
	
	final Audio283008 this$0;
	
	/**
	 * Item to use the details from.
	 */
	final AudioItem item;
}
