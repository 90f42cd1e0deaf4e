/*
 * Callback for a MetadataFetchTask that is tied to one Audio283087 and one AudioItem. Metadata
 * that arrives is passed, together with that item, to the activity's showTrackInfo. Errors can
 * only touch lastBadHtml.
 */
package com.rennonex.asodfiaweradfzsdfs;

/**
 * Forwards fetched stream metadata to the activity.
 */
final class Audio283087MetadataListener implements MetadataFetchTask.Listener{
	Audio283087MetadataListener(Audio283087 activity, AudioItem audioItem) {
		this.outer = activity;
		this.item = audioItem;
	}

	@Override
	public final void onMetadata(StreamMetadata data) {
		// The item passed on is the one from the constructor, never one taken from the metadata.
		this.outer.showTrackInfo(this.item, data);
	}

	@Override
	public final void onError(String url, int terminationCause) {
		// Only causes -3 and -1 keep the URL, in lastBadHtml. Every other cause is dropped.
		switch(terminationCause) {
		case -3:
		case -1:
		{
			this.outer.lastBadHtml = url;
			return;
		}
		default:
			break;
		}
	}

	final AudioItem item;
	final Audio283087 outer;
}
