// Stand-in for the ad service, which is not rebuilt here: it loads no ad and leaves the content
// ad layout empty, so that the screens run without an ad library.
package com.NorriRix.healty.chudev;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdHelper {

    public static void loadContentAd(Activity activity, LinearLayout container) {
    }

    public static void reset() {
    }
}
