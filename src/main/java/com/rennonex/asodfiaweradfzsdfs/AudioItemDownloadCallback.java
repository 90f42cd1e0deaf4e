package com.rennonex.asodfiaweradfzsdfs;

/**
 * Passes downloaded metadata to the owner. On an error, only statuses -3 and -1 keep the returned
 * HTML.
 */
final class AudioItemDownloadCallback implements MetadataTask.DownloadListener {
	final Audio283091 owner;
	final AudioItem item;

	AudioItemDownloadCallback(Audio283091 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onDownloadFinished(StreamMetadata metadata) {
		Audio283091.access$3100(owner, item, metadata);
	}
	
	@Override
	public final void onDownloadError(String Html, int Status) {
		switch (Status) {
		case -3:
		case -1:
			owner.lastBadHtml = Html;
			break;
		}
	}
}
