/*
 * Each request runs on the IntentService worker thread, one at a time: the extras are read, the
 * named file is loaded with AudioCacheMap.read, the map is handed to
 * AudioCacheService.putCacheMap, and a local broadcast whose action ends in the outcome is sent.
 */
package com.NorriRix.healty.chudev;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file of the app's private files into an AudioCacheMap and registers it with
 * AudioCacheService under the file's name before it broadcasts LOADED. Every request gets one
 * reply: LOADED, FILE_NOT_FOUND or ERROR, each with FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent gets no reply at all.
        if (intent == null) return;
        String filename = intent.getStringExtra("com.NorriRix.healty.chudev.extra.FILENAME");
        // MERGE_AND_DELETE is not used here; it is only copied into the reply.
        boolean mergeAndDelete = intent.getBooleanExtra("com.NorriRix.healty.chudev.extra.MERGE_AND_DELETE", false);
        String result;
        try {
            // The map is registered only if read succeeds, so a receiver of LOADED finds it in
            // AudioCacheService; after a failure nothing is registered.
            AudioCacheService.putCacheMap(filename, AudioCacheMap.read(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | RuntimeException e) {
            // A damaged file (bad state name, cut short) is an error too.
            e.printStackTrace();
            result = "ERROR";
        }
        // The action is the broadcast prefix plus the outcome, e.g.
        // "com.NorriRix.healty.chudev.AudioCacheLoader.broadcast.FILE_NOT_FOUND".
        Intent reply = new Intent("com.NorriRix.healty.chudev.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.NorriRix.healty.chudev.extra.FILENAME", filename);
        reply.putExtra("com.NorriRix.healty.chudev.extra.MERGE_AND_DELETE", mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
