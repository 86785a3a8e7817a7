/*
 * Replaces the track-info progress dialog with the info dialog, filled only from the item's title
 * and description. The other fields are blanked before the views are refreshed, showingTrackInfo
 * is set and DIALOG_TRACK_INFO is shown.
 */
package com.NorriRix.healty.chudev;

final class Audio503180RefreshTask implements Runnable {
	final Audio503180 audio;
	final AudioItem item;
	
	Audio503180RefreshTask(final Audio503180 audio, final AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public void run() {
		audio.removeDialog(Audio503180.DIALOG_TRACK_INFO_PROGRESS);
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
		audio.showDialog(Audio503180.DIALOG_TRACK_INFO);
		
	}
}
