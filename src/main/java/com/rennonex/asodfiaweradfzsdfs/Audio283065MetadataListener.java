/*
 * Passes the StreamMetadata fetched for one item to Audio283065.showTrackInfo with that item. On
 * error it may write the returned html to the screen's lastBadHtml.
 */
package com.rennonex.asodfiaweradfzsdfs;

final class Audio283065MetadataListener implements MetadataFetchTask.Listener
{
	private final Audio283065 outer;
	final private AudioItem item;

	Audio283065MetadataListener (final Audio283065 outer, final AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onMetadata (final StreamMetadata shoutcast)
	{
		outer.showTrackInfo(item, shoutcast);
	}

	@Override
	public final void onError (final String html, final int statusCode)
	{
		// Only codes -3 and -1 keep the returned html in lastBadHtml. Other codes are ignored.
		switch (statusCode)
		{
			case -3:
			case -1: 
				outer.lastBadHtml = html;
				break;
			default: break;
		}
	}
}
