package com.NorriRix.healty.chudev;

final class Audio503177$18 implements Runnable {
	final Audio503177 audio;
	final AudioItem item;
	
	Audio503177$18(final Audio503177 audio, final AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public void run() {
		audio.removeDialog(3);
		audio.prepareTrackInfo();
		audio.updateTrackInfoDialog();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.refreshTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
		
	}
}
