package com.rennonex.asodfiaweradfzsdfs;

final class Audio283022$16 implements MetadataFetchTask.Listener {
	
	final Audio283022 owner;
	final AudioItem item;
	
	Audio283022$16(Audio283022 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadata(StreamMetadata md) {
		owner.showTrackInfo(item, md);
	}

	@Override
	public final void onError(String reason, int status) {
		// Only statuses -3 and -1 record the reason. All other errors are dropped.
		switch (status) {
		case -3: 
		case -1: 
		    owner.lastBadHtml = reason; 
		    break;
		}
	}
}
