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
	Audio283009MetadataListener(Audio283009 audioInst, AudioItem item2)
	{
		super();
		this.audio = audioInst;
		item = item2;
	}
	
	/**
	 * Show the fetched metadata - called by MetadataFetchTask.
	 */
	@Override
	public final void onMetadata(StreamMetadata md)
	{
		// Format and display the metadata.
		audio.showTrackInfo(item, md);
	}
	

	/**
	 * Called if the metadata could not be obtained; for the causes -3 and -1 the HTML is remembered.
	 * @see com.rennonex.asodfiaweradfzsdfs.MetadataFetchTask.Listener#onError(java.lang.String, int)
	 */
	@Override
	public final void onError(String html, int cause)
	{
		// Only causes -3 and -1 store the HTML in lastBadHtml. Any other cause leaves lastBadHtml
		// unchanged.
		switch (cause)
		{
		case -3:
		case -1:
			audio.lastBadHtml = html;
			break;
		default:
			break;
		}
	}
}
