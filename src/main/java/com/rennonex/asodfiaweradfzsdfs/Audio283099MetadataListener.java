/*
 * MetadataFetchTask listener for one Audio283099 and one AudioItem. Metadata is handed with the
 * item to showTrackInfo, and errors only ever update lastBadHtml.
 */
package com.rennonex.asodfiaweradfzsdfs;

// Listener that shows the fetched metadata for the given item.
final class Audio283099MetadataListener implements MetadataFetchTask.Listener {
	
	@Override
	public final void onMetadata(StreamMetadata metadata) {
		outer.showTrackInfo(item, metadata);				
	}
	
	@Override
	public final void onError(String url, int code) {
		// Only codes -3 and -1 keep the url in lastBadHtml; other codes are
		// ignored.
		switch (code)
		{
		// The switch has no default, so any other code does nothing.
		case -3:
		case -1:
			outer.lastBadHtml = url;
		break;
		}						
	}

	Audio283099MetadataListener(Audio283099 activity, AudioItem audioItem)
	{
		outer = activity;
		item = audioItem;
	}

	final Audio283099 outer;
	final AudioItem item;
}
