/*
 * The context argument is unused, so every caller gets the streaming player whatever its context.
 */
package com.NorriRix.healty.chudev;

import android.content.Context;

/**
 * Player settings of the app. No setting chooses another player, so the type is always STREAM.
 */
public class PodcastPreferences {
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
