package com.NorriRix.healty.chudev;

import android.widget.Toast;

final class Audio503180$19 implements Runnable {
	final Audio503180 audio;
	
	Audio503180$19(final Audio503180 audio)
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
