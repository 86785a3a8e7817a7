/*
 * Closes the track-info progress dialog on the given activity and shows a long toast saying the
 * track info could not be fetched.
 */
package com.NorriRix.healty.chudev;

import android.widget.Toast;

final class Audio503180ErrorTask implements Runnable {
	final Audio503180 audio;
	
	Audio503180ErrorTask(final Audio503180 audio)
	{
		this.audio = audio;
	}

	@Override
	public void run() {
		audio.removeDialog(Audio503180.DIALOG_TRACK_INFO_PROGRESS);
		Toast.makeText(audio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
		
	}
}
