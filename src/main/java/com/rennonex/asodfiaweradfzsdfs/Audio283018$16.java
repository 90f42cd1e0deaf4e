package com.rennonex.asodfiaweradfzsdfs;

	final class Audio283018$16 implements MetadataFetchTask.Listener
	{
		final Audio283018 activity;
		final AudioItem item;
		Audio283018$16(final Audio283018 audio283018, final AudioItem item) {
			this.activity = audio283018;
			this.item = item;
		}
		@Override
		public final void onMetadata(final StreamMetadata metadata) {
			activity.showTrackInfo(item, metadata);
		}//onMetadata
		@Override
		public final void onError(final String html, final int responseCode) {
			// Only response codes -3 and -1 keep the returned html on the activity. Every other
			// code is ignored.
			switch (responseCode) {
			case -3:
			case -1:
				activity.lastBadHtml = html;
				break;
			default:
				break;
			}//switch
		}//onError
	}//Audio283018$16
