package com.rennonex.asodfiaweradfzsdfs;

final class Audio283106$16 implements MetadataFetchTask.Listener {
	
	final Audio283106 outer;
	final AudioItem item;
	
	Audio283106$16(final Audio283106 audio, final AudioItem audioItem) {
		outer = audio;
		item = audioItem;
	}

	@Override
	public final void onMetadata(StreamMetadata streamMetadata) {
		outer.showTrackInfo(item, streamMetadata);
	}
	
	/**
	 * Only error codes -3 and -1 keep the response text as lastTrackInfoHtml. All other codes are
	 * ignored.
	 */
	@Override
	public final void onError(String response, int errorCode) {
        switch (errorCode) {
	        case -3:
	        case -1:
	        	outer.lastTrackInfoHtml = response;
	        	break;
	        default:
	        	break;
        }
	}
	
}
