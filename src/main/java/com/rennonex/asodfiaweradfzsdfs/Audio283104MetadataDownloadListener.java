/*
 * MetadataFetchTask listener for Audio283104, bound to one AudioItem at construction. Metadata is
 * passed with that item to the activity's showTrackInfo, and a failure can at most record the
 * requested URL.
 */
package com.rennonex.asodfiaweradfzsdfs;

/**
 * A downloader listener that displays the contents of metadata
 * in a track-info dialog
 */
final class Audio283104MetadataDownloadListener implements MetadataFetchTask.Listener {
	final Audio283104 activity;
	final AudioItem audioItem;

	/**
	 * Initializes this listener with an activity and an audio item,
	 *
	 * @param	activity	the calling activity
	 * @param	audioItem	the audio item for which metadata has been parsed
	 */
	Audio283104MetadataDownloadListener(Audio283104 activity, AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void onMetadata(final StreamMetadata streamMetadata) {
		// The item passed on is always the one from the constructor, never one taken from
		// streamMetadata.
		activity.showTrackInfo(audioItem, streamMetadata);
	}

	@Override
	public final void onError(final String requestedUrl, final int errorCode) {
		// Only codes -3 and -1 record the requested URL in lastBadHtml. Every other error code is
		// ignored, and no dialog is shown.
		switch (errorCode) {
		case -3:
		case -1:
			activity.lastBadHtml = requestedUrl;
			break;
		default:
			break;
		}
	}

}
