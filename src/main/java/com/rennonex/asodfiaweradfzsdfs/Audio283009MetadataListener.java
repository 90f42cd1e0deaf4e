package com.rennonex.asodfiaweradfzsdfs;

/**
 * A listener for metadata fetched for an audio item.
 * 
 */
final class Audio283009MetadataListener implements MetadataFetchTask.Listener
{
	/** Audio item the metadata is fetched for. */
	final AudioItem item;
	/**
	 * Screen that shows the fetched metadata and stores HTML from failed fetches.
	 */
	final Audio283009 audio;
	
	/**
	 * Simple constructor.
	 */
	Audio283009MetadataListener(Audio283009 audio, AudioItem item)
	{
		super();
		this.audio = audio;
		this.item = item;
	}
	
	/**
	 * Show the fetched metadata - called by MetadataFetchTask.
	 */
	@Override
	public final void onMetadata(StreamMetadata metadata)
	{
		// Format and display the metadata.
		audio.showTrackInfo(item, metadata);
	}
	

	/**
	 * Called if the metadata could not be obtained; for the causes -3 and -1 the URL is remembered.
	 * @see com.rennonex.asodfiaweradfzsdfs.MetadataFetchTask.Listener#onError(java.lang.String, int)
	 */
	@Override
	public final void onError(String url, int cause)
	{
		// Only causes -3 and -1 store the URL in lastBadHtml. Any other cause leaves lastBadHtml
		// unchanged.
		switch (cause)
		{
		case -3:
		case -1:
			audio.lastBadHtml = url;
			break;
		default:
			break;
		}
	}
}
