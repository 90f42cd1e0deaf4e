package com.rennonex.asodfiaweradfzsdfs;

/**
 * Passes fetched metadata on to showTrackInfo. On failure, the url is kept in lastBadHtml only for
 * codes -3 and -1.
 */
final class Audio283107MetadataListener implements MetadataFetchTask.Listener {
	final Audio283107 activity;
	final AudioItem item;
	
	Audio283107MetadataListener(	Audio283107 activity, 
					AudioItem item) { 
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onMetadata(StreamMetadata metadata) {
		activity.showTrackInfo(item, metadata);
		
	} // END onMetadata
	
	
	@Override
	public final void onError(String url, int code) {
		switch(code) {
		case -3:
		case -1:
			activity.lastBadHtml = url;
			break;
		default:
			break;
		} // END switch 
		
	} // END onError
	

} // END class Audio283107MetadataListener
