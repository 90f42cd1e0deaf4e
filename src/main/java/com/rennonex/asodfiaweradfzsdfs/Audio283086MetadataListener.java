/*
 * MetadataFetchTask listener bound to one Audio283086 and one item. Metadata is passed to
 * showTrackInfo, and errors only ever change lastBadHtml.
 */
package com.rennonex.asodfiaweradfzsdfs;

final class Audio283086MetadataListener implements MetadataFetchTask.Listener {
	final Audio283086 outer;
	final AudioItem item;
	Audio283086MetadataListener( final Audio283086 audio, final AudioItem audioItem ) {
		super();
		this.outer = audio;
		this.item = audioItem;
	}
	@Override
	public final void onMetadata( final StreamMetadata metadata ) {
		// Each listener is built for a single item, so the result is always shown for that item.
		outer.showTrackInfo( item, metadata );
	}
	@Override
	public final void onError( final String html, final int code ) {
		// Only codes -3 and -1 keep the html in outer.lastBadHtml. Every other value is ignored.
		switch ( code )
		{
		case -3:
		case -1:
			outer.lastBadHtml = html;
			break;
		default:
			break;
		}
	}
}
