/*
 * Handles only SET_DOWNLOADED, on the IntentService worker thread, in the foreground under the
 * saver's notification. It picks a map in three steps (registered, read from the file, new and
 * empty), records the download through the map's setters, writes the whole map back to the same
 * file and sends one local broadcast.
 */
package com.NorriRix.healty.chudev;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/**
 * Records a finished download in a cache file that is not the current one: the map registered
 * under AUDIO_CACHE_FILENAME, else the file's own entries, gets KEY stored at PATH and is written
 * back. It is started as a foreground service and replies SAVED (KEY, PATH, AUTOPLAY,
 * AUTOPLAY_INTENT) or ERROR (KEY).
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_update_notification, AudioCacheSaver.buildNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action, or a null intent, is dropped with no reply.
        if (intent == null ||
                !"com.NorriRix.healty.chudev.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) return;
        String filename = intent.getStringExtra("com.NorriRix.healty.chudev.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.NorriRix.healty.chudev.extra.KEY");
        String path = intent.getStringExtra("com.NorriRix.healty.chudev.extra.PATH");
        // The reply starts as ERROR and becomes SAVED only after write returns, so any exception
        // on the way leaves an ERROR reply carrying just KEY.
        Intent reply = new Intent("com.NorriRix.healty.chudev.AudioCacheUpdater.broadcast.ERROR");
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    // A missing file is not an error, since the key then goes into a new map; a
                    // damaged file throws to the outer catch.
                    map = AudioCacheMap.read(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }
            // setPath keeps only PATH's file name. A null key turns all three setters into no-ops,
            // yet the map is still written and SAVED sent.
            map.setPath(key, path);
            map.setStored(key, true);
            // setState tells the map's status listener, if the registered map has one, on this
            // worker thread.
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            // A registered map is written with everything it holds at this moment, not only this
            // key.
            map.write(this, filename);
            reply.setAction("com.NorriRix.healty.chudev.AudioCacheUpdater.broadcast.SAVED");
            reply.putExtra("com.NorriRix.healty.chudev.extra.PATH", path);
            reply.putExtra("com.NorriRix.healty.chudev.extra.AUTOPLAY",
                    intent.getBooleanExtra("com.NorriRix.healty.chudev.extra.AUTOPLAY", false));
            // AUTOPLAY_INTENT is copied through unchanged and may be null; this service never
            // sends it.
            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.NorriRix.healty.chudev.extra.AUTOPLAY_INTENT");
            reply.putExtra("com.NorriRix.healty.chudev.extra.AUTOPLAY_INTENT", autoPlayIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.NorriRix.healty.chudev.extra.KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
