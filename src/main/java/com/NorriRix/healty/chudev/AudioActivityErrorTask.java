/*
 * Runnable that closes the activity's track-info progress dialog and shows a long toast saying
 * track info could not be obtained.
 */
package com.NorriRix.healty.chudev;

import android.widget.Toast;

final class AudioActivityErrorTask implements Runnable {
	private final Audio503169 activity;

	AudioActivityErrorTask(Audio503169 _activity) {
		this.activity = _activity;
	}

	@Override
	public void run() {
		this.activity.removeDialog(
			Audio503169.DIALOG_TRACK_INFO_PROGRESS);
		Toast.makeText(
			this.activity,
			R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}
}
