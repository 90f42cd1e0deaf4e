/*
 * Receives the result of a MetadataFetchTask for one AudioItem on behalf of Audio283018. Metadata
 * goes straight to showTrackInfo with the bound item. Errors leave at most a trace in lastBadHtml,
 * and nothing is shown to the user.
 */
package com.rennonex.asodfiaweradfzsdfs;

	final class Audio283018MetadataListener implements MetadataFetchTask.Listener
	{
		final Audio283018 activity;
		final AudioItem item;
		Audio283018MetadataListener(final Audio283018 activity, final AudioItem item) {
			this.activity = activity;
			this.item = item;
		}
		@Override
		public final void onMetadata(final StreamMetadata metadata) {
			activity.showTrackInfo(item, metadata);
		}//onMetadata
		@Override
		public final void onError(final String url, final int responseCode) {
			// Only response codes -3 and -1 keep the URL on the activity. Every other
			// code is ignored.
			switch (responseCode) {
			case -3:
			case -1:
				activity.lastBadHtml = url;
				break;
			default:
				break;
			}//switch
		}//onError
	}//Audio283018MetadataListener
