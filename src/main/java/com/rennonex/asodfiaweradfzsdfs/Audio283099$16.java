package com.rennonex.asodfiaweradfzsdfs;

// Listener that shows the fetched metadata for the given item.
final class Audio283099$16 implements MetadataFetchTask.Listener {
	
	@Override
	public final void onMetadata(StreamMetadata metadata) {
		outer.showTrackInfo(item, metadata);				
	}
	
	@Override
	public final void onError(String response, int action) {
		// Only action codes -3 and -1 keep the raw response in lastBadHtml; other codes are
		// ignored.
		switch (action)
		{
		case -3:
		case -1:
			outer.lastBadHtml = response;
		break;
		}						
	}

	Audio283099$16(Audio283099 audio283099, AudioItem audioItem)
	{
		outer = audio283099;
		item = audioItem;
	}

	final Audio283099 outer;
	final AudioItem item;
}
