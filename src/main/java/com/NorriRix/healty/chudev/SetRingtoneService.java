/*
 * Runs each request on IntentService's worker thread, one at a time. The intent carries the item,
 * the playlist folder and a RingtoneManager type, and the type picks both the label used in
 * messages and the shared directory. The audio is read from assets, from the screen's audio cache
 * or from the network. It is then written through the media store or straight to the public
 * folder, depending on the Android version, and set as the default. Any IOException or
 * RuntimeException, including a missing item, ends in the error broadcast instead of a crash.
 */
package com.NorriRix.healty.chudev;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a playlist item the default ringtone, notification sound or alarm sound: copies its audio
 * into the shared folder for that sound type, registers the copy with the media store as that kind
 * of sound and points the default at it. Broadcasts RINGTONE_SET, or ERROR with a message, and
 * tells the user with a toast.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Without an intent nothing is done and nothing is reported: no broadcast and no toast.
        if (intent == null) return;
        AudioItem item = intent.getParcelableExtra("com.NorriRix.healty.chudev.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.NorriRix.healty.chudev.SetRingtoneService.AUDIO_FOLDER");
        // A missing type extra falls back to TYPE_RINGTONE.
        int type = intent.getIntExtra("com.NorriRix.healty.chudev.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String typeName;
        String directory;
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                directory = Environment.DIRECTORY_ALARMS;
                break;
            default:
                typeName = getString(R.string.ringtone);
                directory = Environment.DIRECTORY_RINGTONES;
                break;
        }
        // Both outcomes go out on this one intent; only its action and extras differ.
        Intent result = new Intent();
        result.addCategory(Intent.CATEGORY_DEFAULT);
        String message;
        try {
            // The copy is named after the last segment of the item's URI, so a remote
            // ".../audio/remote_tone.mp3" becomes "remote_tone.mp3". A null item throws here and
            // is caught below as a RuntimeException.
            String name = Uri.parse(item.uri).getLastPathSegment();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
            // For the three known types exactly one of these flags is true, so the copy is listed
            // only as the chosen kind of sound; IS_MUSIC false keeps it out of music lists.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri uri;
            // An asset path is relative to the playlist folder, as the screens open it. A remote item
            // stored in the cache of its screen (named like the folder's first part) is read there.
            AudioCacheMap cache = folder != null
                    ? AudioCacheService.getCacheMap(folder.split("/")[0] + "_cache.dat") : null;
            // Sources are tried in order: asset, stored cache copy, then the URL. For an asset,
            // folder "music" and uri "a.mp3" open "music/a.mp3", while a null or empty folder
            // opens the uri alone. For the cache, a folder "music/sub" gives the name
            // "music_cache.dat".
            InputStream in = item.isAsset()
                    ? getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri)
                    : cache != null && cache.isStored(item.uri) ? new FileInputStream(cache.getPath(item.uri))
                    : new URL(item.uri).openStream();
            // The source is closed whether the copy succeeds or throws; the destination stream is
            // closed inside copy.
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // The media store creates the file in the shared folder and hands it out.
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                    // The store creates the file under this directory of shared storage, for
                    // example "Ringtones/" for a ringtone.
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
                    uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                    // A null insert result becomes an IOException carrying the file name, so it
                    // takes the error path.
                    if (uri == null) throw new IOException(name);
                    copy(in, getContentResolver().openOutputStream(uri));
                } else {
                    // Before Q the service writes the file itself, so the directory must exist
                    // first.
                    File dir = Environment.getExternalStoragePublicDirectory(directory);
                    if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException(dir.getPath());
                    File file = new File(dir, name);
                    // FileOutputStream replaces any earlier file of the same name.
                    copy(in, new FileOutputStream(file));
                    // Here the file is written before the insert and its path is given as DATA,
                    // the reverse of the Q branch, where the store creates the file first.
                    values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                    uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                    if (uri == null) throw new IOException(name);
                }
            } finally {
                in.close();
            }
            // Reached only once both the copy and the insert have succeeded.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);

            result.setAction("com.NorriRix.healty.chudev.SetRingtoneService.RINGTONE_SET");
            message = getString(R.string.ringtone_set, typeName);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            message = getString(R.string.unable_to_set_ringtone, typeName, e.getMessage());
            result.setAction("com.NorriRix.healty.chudev.SetRingtoneService.ERROR");
            result.putExtra("com.NorriRix.healty.chudev.extra.ERROR_MESSAGE", message);
        }
        // A local broadcast reaches receivers in this process only.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
        final String text = message;
        // This method runs on the worker thread, so the toast is posted to the main looper;
        // message is copied into a final local because the lambda cannot capture a variable
        // assigned on two paths.
        new Handler(Looper.getMainLooper()).post(() ->
                Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show());
    }

    /**
     * Copies in 8 KB chunks until read returns -1. It always closes out, even on failure, but
     * leaves in for the caller to close.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }
}
