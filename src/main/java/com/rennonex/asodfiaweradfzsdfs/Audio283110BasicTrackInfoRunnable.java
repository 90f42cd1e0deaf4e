/*
 * Fills an Audio283110's track-info fields from the item's title and description alone, blanking
 * artist, album, year and shoutcast. It then removes dialog 3 and shows dialog 2.
 */
package com.rennonex.asodfiaweradfzsdfs;

final class Audio283110BasicTrackInfoRunnable implements Runnable
{
	final Audio283110 audio;
	final AudioItem item;

	Audio283110BasicTrackInfoRunnable(Audio283110 audio, AudioItem item)
	{
		super();
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		audio.hideRefreshAction();
		audio.prepareTrackInfoDialog();
		audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshPlaylistView();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
