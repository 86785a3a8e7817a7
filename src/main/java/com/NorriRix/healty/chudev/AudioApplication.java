/*
 * Stores the application Context in a static field during onCreate so that getContext can return
 * it later.
 */
package com.NorriRix.healty.chudev;

import android.app.Application;
import android.content.Context;

/**
 * The app's Application. It keeps the application Context for helpers that are called without
 * one, such as NetworkUtils and the cache directory of AudioCacheMap.
 */
public class AudioApplication extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    /**
     * Returns null if called before onCreate has run.
     */
    static Context getContext() {
        return context;
    }
}
