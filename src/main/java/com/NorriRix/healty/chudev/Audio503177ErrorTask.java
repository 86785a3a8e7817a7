/*
 * Posted when a track-info request has no item: it removes the progress dialog from the given
 * activity and shows a long failure toast.
 */
package com.NorriRix.healty.chudev;

import android.widget.Toast;

final class Audio503177ErrorTask implements Runnable {
	final Audio503177 audio;
	
	Audio503177ErrorTask(final Audio503177 audio)
	{
		this.audio = audio;
	}

	@Override
	public void run() {
		audio.removeDialog(Audio503177.DIALOG_TRACK_INFO_PROGRESS);
		Toast.makeText(audio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
		
	}
}
