package com.NorriRix.healty.chudev;

final class Audio503180$17 implements TrackInfoListener {
	final Audio503180 audio;
	final AudioItem item;
	
	Audio503180$17(final Audio503180 audio, final AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public void onTrackInfo(final TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.prepareTrackInfo();
		audio.trackInfoTitle = item.title;
		// A null trackInfo still opens the dialog, with artist, album and year blanked so values
		// from a previously shown track never remain.
		if (trackInfo != null)
		{
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		}
		else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.refreshTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.updateTrackInfoDialog();
		audio.showDialog(2);
	}
}
