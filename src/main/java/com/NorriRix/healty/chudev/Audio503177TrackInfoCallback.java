/*
 * Turns a finished TrackInfo fetch for one item into the track-info dialog: it removes the
 * progress dialog, fills the activity's fields from the item and, when one arrived, from the
 * TrackInfo, then shows DIALOG_TRACK_INFO.
 */
package com.NorriRix.healty.chudev;

final class Audio503177TrackInfoCallback implements TrackInfoListener {
	final Audio503177 audio;
	final AudioItem item;
	
	Audio503177TrackInfoCallback(final Audio503177 audio, final AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public void onTrackInfo(final TrackInfo trackInfo) {
		audio.removeDialog(Audio503177.DIALOG_TRACK_INFO_PROGRESS);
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
		// These fetches carry no server status, so that field is always blank.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.refreshTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.updateTrackInfoDialog();
		audio.showDialog(Audio503177.DIALOG_TRACK_INFO);
	}
}
