/*
 * MetadataFetchTask listener bound to one Audio283106 and one AudioItem. Metadata is passed with
 * that item to showTrackInfo. Errors are recorded in the activity's lastTrackInfoHtml field.
 */
package com.rennonex.asodfiaweradfzsdfs;

final class Audio283106MetadataListener implements MetadataFetchTask.Listener {
	
	final Audio283106 outer;
	final AudioItem item;
	
	Audio283106MetadataListener(final Audio283106 audio, final AudioItem audioItem) {
		outer = audio;
		item = audioItem;
	}

	@Override
	public final void onMetadata(StreamMetadata streamMetadata) {
		outer.showTrackInfo(item, streamMetadata);
	}
	
	/**
	 * Only error codes -3 and -1 keep the url as lastTrackInfoHtml. All other codes are
	 * ignored.
	 */
	@Override
	public final void onError(String url, int errorCode) {
        switch (errorCode) {
	        case -3:
	        case -1:
	        	outer.lastTrackInfoHtml = url;
	        	break;
	        default:
	        	break;
        }
	}
	
}
