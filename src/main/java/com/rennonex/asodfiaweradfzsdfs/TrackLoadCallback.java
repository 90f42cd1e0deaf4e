/*
 * Passes fetched stream metadata for one audio item to the owner's track info dialog. On an error
 * with result -3 or -1 it keeps the returned HTML in lastBadHtml; other results change nothing.
 */
package com.rennonex.asodfiaweradfzsdfs;

final class TrackLoadCallback implements MetadataFetchTask.Listener
{        									
	private final Audio283114 owner;
	private final AudioItem item;

	TrackLoadCallback(Audio283114 parent, AudioItem newItem)
	{
		owner = parent;
		item = newItem;
	}
	
	@Override
	public final void onMetadata(StreamMetadata md)
	{
		owner.showTrackInfoDialog(item, md);
	}
	
	@Override
	public final void onError(String html, int result)
	{
		switch(result)
		{
		case -3:
			owner.lastBadHtml = html;
			break;
		case -1:
			owner.lastBadHtml = html;
			
			break;
		}
	}
}
