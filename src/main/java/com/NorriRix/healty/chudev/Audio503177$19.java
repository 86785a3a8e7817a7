package com.NorriRix.healty.chudev;

import android.widget.Toast;

final class Audio503177$19 implements Runnable {
	final Audio503177 audio;
	
	Audio503177$19(final Audio503177 audio)
	{
		this.audio = audio;
	}

	@Override
	public void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
		
	}
}
