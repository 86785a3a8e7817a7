/*
 * Runnable that swaps the track-info progress dialog for the track-info dialog, filled only from
 * the item's title and description, with the other fields set to empty strings.
 */
package com.NorriRix.healty.chudev;

final class AudioActivityRefreshTask implements Runnable {
	private final Audio503169 activity;
	private final AudioItem item;

	AudioActivityRefreshTask(Audio503169 _activity, AudioItem _item) {
		this.activity = _activity;
		this.item = _item;
	}

	@Override
	public void run() {
		this.activity.removeDialog(
			Audio503169.DIALOG_TRACK_INFO_PROGRESS);
		this.activity.prepareTrackInfo();
		this.activity.updateTrackInfoDialog();
		// These fields are assigned after updateTrackInfoDialog has run, and they reach the views
		// only through refreshTrackInfoViews, before the dialog is shown.
		this.activity.trackInfoTitle = this.item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.refreshTrackInfoViews();
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(Audio503169.DIALOG_TRACK_INFO);
	}
}
