package com.rennonex.asodfiaweradfzsdfs;

final class Audio283110$17 implements TrackInfoListener
{
	final Audio283110 audio;
	final AudioItem item;

	Audio283110$17(Audio283110 audio, AudioItem audioitem)
	{
		super();
		this.audio = audio;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		audio.removeDialog(3);
		// Every field is set below, so values from an earlier item never show.
		audio.hideRefreshAction();
		audio.trackInfoTitle = item.title;

        // Null track info shows empty artist, album and year rather than leftover values.
        if (trackinfo != null)
        {
            audio.trackInfoArtist = trackinfo.artist;
            audio.trackInfoAlbum = trackinfo.album;
            audio.trackInfoYear = trackinfo.year;
        }
        else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }

        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
		audio.refreshPlaylistView();
		audio.showingTrackInfo = true;
		audio.prepareTrackInfoDialog();
		audio.showDialog(2);
	}
}
