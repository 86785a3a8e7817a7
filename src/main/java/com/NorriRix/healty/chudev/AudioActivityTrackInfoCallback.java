/*
 * Listener that, once track info arrives, closes the progress dialog and copies the item's title
 * and description into the activity. It also copies artist, album and year from the info, then
 * refreshes the views and shows the track-info dialog.
 */
package com.NorriRix.healty.chudev;

final class AudioActivityTrackInfoCallback implements TrackInfoListener {
	private final Audio503169 activity;
	private final AudioItem item;

	AudioActivityTrackInfoCallback(Audio503169 _activity, AudioItem _item) {
		this.activity = _activity;
		this.item = _item;
	}

	@Override
	public void onTrackInfo(TrackInfo info) {
		this.activity.removeDialog(
			Audio503169.DIALOG_TRACK_INFO_PROGRESS);
		this.activity.prepareTrackInfo();
		this.activity.trackInfoTitle = this.item.title;
		// A null info is accepted and leaves artist, album and year as empty strings, not null.
		if (info != null) {
			this.activity.trackInfoArtist = info.artist;
			this.activity.trackInfoAlbum = info.album;
			this.activity.trackInfoYear = info.year;
		} else {
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.refreshTrackInfoViews();
		this.activity.showingTrackInfo = true;
		this.activity.updateTrackInfoDialog();
		this.activity.showDialog(Audio503169.DIALOG_TRACK_INFO);
	}
}
