package com.rennonex.asodfiaweradfzsdfs;

/**
 * Passes fetched metadata on to showTrackInfo. On failure, html is kept in lastBadHtml only for
 * codes -3 and -1.
 */
final class Audio283107$16 implements MetadataFetchTask.Listener {
	final Audio283107 this$0;
	final AudioItem item;
	
	Audio283107$16(	Audio283107 audio283107, 
					AudioItem audioitem) { 
		this$0 = audio283107;
		item = audioitem;
	}
	
	@Override
	public final void onMetadata(StreamMetadata metadata) {
		this$0.showTrackInfo(item, metadata);
		
	} // END onMetadata
	
	
	@Override
	public final void onError(String html, int i) {
		switch(i) {
		case -3:
		case -1:
			this$0.lastBadHtml = html;
			break;
		default:
			break;
		} // END switch 
		
	} // END onError
	

} // END class Audio283107$16
