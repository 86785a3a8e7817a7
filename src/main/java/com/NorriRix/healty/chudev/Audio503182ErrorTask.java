/*
 * When run, closes Audio503182's track-info progress dialog and shows a long toast saying the
 * track info could not be fetched.
 */
package com.NorriRix.healty.chudev;

import android.widget.Toast;

final class Audio503182ErrorTask
    implements Runnable
{
    final Audio503182 audio;

    Audio503182ErrorTask(Audio503182 audio)
    {
        this.audio = audio;
    }

        @Override
        public final void run()
        {
            audio.removeDialog(Audio503182.DIALOG_TRACK_INFO_PROGRESS);
            Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

}
