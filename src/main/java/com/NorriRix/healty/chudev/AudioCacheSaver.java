/*
 * Each request looks up the map registered in AudioCacheService under the FILENAME extra, writes
 * it with AudioCacheMap.write on the IntentService worker thread, and announces the outcome as a
 * local broadcast. The service enters the foreground in onCreate with buildNotification, and
 * AudioCacheUpdater reuses that notification.
 */
package com.NorriRix.healty.chudev;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that file of the app's
 * private files. It is started as a foreground service. Every request gets one reply: SAVED or
 * ERROR, with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification of the cache's foreground workers, on AudioCacheService's "audio_cache"
     * channel.
     */
    static Notification buildNotification(Context context) {
        // The channel is not created here, so it has to exist before the notification is posted;
        // setOnlyAlertOnce keeps later updates under the same id from alerting again.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOnlyAlertOnce(true)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_save_notification, buildNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String filename = intent.getStringExtra("com.NorriRix.healty.chudev.extra.FILENAME");
        // Nothing is read from disk here; a file name with no registered map is not saved.
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // ERROR is the default, so both a missing map and any exception during write, a runtime
        // one included, lead to an ERROR reply.
        String result = "ERROR";
        if (map != null) {
            try {
                map.write(this, filename);
                result = "SAVED";
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Intent reply = new Intent("com.NorriRix.healty.chudev.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.NorriRix.healty.chudev.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
