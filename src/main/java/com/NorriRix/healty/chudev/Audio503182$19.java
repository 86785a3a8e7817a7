package com.NorriRix.healty.chudev;

import android.widget.Toast;

final class Audio503182$19
    implements Runnable
{
    final Audio503182 this$0;

    Audio503182$19(Audio503182 audio503182)
    {
        this$0 = audio503182;
    }

        @Override
        public final void run()
        {
            this$0.removeDialog(3);
            // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
            Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
        }

}
