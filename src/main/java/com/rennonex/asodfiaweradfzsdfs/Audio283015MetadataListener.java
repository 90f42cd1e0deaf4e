/*
 * Listener for a stream metadata fetch on one Audio283015 item. It sends success to
 * onTrackInfoReady and keeps the URL in lastBadHtml for results -3 and -1.
 */
package com.rennonex.asodfiaweradfzsdfs;

final class Audio283015MetadataListener implements MetadataFetchTask.Listener
{

	// ref to Audio283015 obj
	final Audio283015 activity;
	
	// ref to AudioItem obj
	final AudioItem curItem;

	// constructor
	Audio283015MetadataListener(Audio283015 activity, AudioItem curItem)
	{
		this.activity = activity;
		this.curItem = curItem;
	}

	@Override
	public final void onMetadata(StreamMetadata metadata)
	{
		// Passes the item captured when the fetch began, so a late result still belongs to that
		// item.
		activity.onTrackInfoReady(curItem, metadata);
	}

	@Override
	public final void onError(String url, int result)
	{
		// Only results -3 and -1 (no status page there) keep the stream URL. Every other result drops it.
		switch(result)
		{
		case -3: 
		case -1: 
			activity.lastBadHtml = url;
			break;
		default:
			break;
		}
	}
}
