package com.rennonex.asodfiaweradfzsdfs;

final class Audio283110$18 implements Runnable
{
	final Audio283110 audio;
	final AudioItem item;

	Audio283110$18(Audio283110 audio, AudioItem audioitem)
	{
		super();
		this.audio = audio;
		item = audioitem;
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
