/*
 * Sets tracks as ringtone, notification and alarm sound through the row context menu of
 * Audio503169. TrackInfoTest's helpers open the screen through a Host and pick the menu group: 1,
 * 2 and 3, as the assertions pair them with the three types. Host.until then pumps started
 * services until RingtoneManager reports a default. One server on port 8642 serves the whole
 * class. Each test gets a fresh Host, mounted storage and the write permission granted.
 */
package com.NorriRix.healty.chudev;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;

import content.ContentServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Setting a track as ringtone, notification sound or alarm sound from a row's context menu.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * Shared by the class. eachTypeBecomesTheDefaultSound stops it and assigns a new one, so
     * AfterClass stops whichever is running.
     */
    private static ContentServer server;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a test instance per test, so each test gets its own Host and a cleared
     * LocalBroadcastManager.
     */
    private final Host host = new Host();

    @BeforeClass
    public static void startServer() throws IOException {
        server = ContentServer.start(8642);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void storageAndPermissions() {
        // Reset before every test because liveStreamAndMissingStorageAreRefused unmounts storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** The default of the type is a media store entry of that kind, in its folder, holding the track. */
    private void assertDefaultIsCopyOf(int type, String directory, byte[] track) throws IOException {
        host.until(() -> RingtoneManager.getActualDefaultRingtoneUri(app, type) != null, 20000);
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        // Reads the bytes back through the content resolver, so the default must be a media-store
        // entry holding the same bytes as the track.
        assertArrayEquals(track, bytes(app.getContentResolver().openInputStream(uri)));
        String[] columns = { MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.Audio.AudioColumns.IS_RINGTONE,
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM };
        try (Cursor row = app.getContentResolver().query(uri, columns, null, null, null)) {
            assertTrue(row.moveToFirst());
            // RELATIVE_PATH holds the folder with a trailing slash, for example "Ringtones/" for
            // DIRECTORY_RINGTONES.
            assertEquals(directory + "/", row.getString(0));
            // Exactly the flag that matches the type is set, and the other two are not.
            assertEquals(type == RingtoneManager.TYPE_RINGTONE, row.getInt(1) != 0);
            assertEquals(type == RingtoneManager.TYPE_NOTIFICATION, row.getInt(2) != 0);
            assertEquals(type == RingtoneManager.TYPE_ALARM, row.getInt(3) != 0);
        }
    }

    private static byte[] bytes(InputStream in) throws IOException {
        // Closes the stream even when the read throws.
        try (InputStream stream = in) {
            return stream.readAllBytes();
        }
    }

    @Test
    public void eachTypeBecomesTheDefaultSound() throws IOException {
        Activity screen = TrackInfoTest.open(host, Audio503169.class);
        int asset = TrackInfoTest.find(screen, AudioItem::isAsset);
        int remote = TrackInfoTest.find(screen, AudioItem::isCacheable);
        byte[] assetTrack = bytes(app.getAssets().open(
                "Audio503169/playlist_942553_798291_503169/" + TrackInfoTest.item(screen, asset).uri));
        // Fetched while the server runs, as the expected content of the notification copy.
        byte[] remoteTrack = bytes(new java.net.URL(TrackInfoTest.item(screen, remote).uri).openStream());

        TrackInfoTest.choose(screen, asset, 1);
        assertDefaultIsCopyOf(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, assetTrack);
        // A cached remote track is copied from the cache, with the server gone.
        AudioCacheService cache = host.service(AudioCacheService.class);
        // Group 12 stores the remote track in the cache, which the next line waits for.
        TrackInfoTest.choose(screen, remote, 12);
        host.until(() -> cache.isCached(TrackInfoTest.item(screen, remote).uri), 20000);
        // With the server gone, the notification copy can only come from the cached file.
        server.stop();
        TrackInfoTest.choose(screen, remote, 2);
        assertDefaultIsCopyOf(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, remoteTrack);
        // Restarted and reassigned before the alarm step, so AfterClass stops a live server.
        server = ContentServer.start(8642);
        TrackInfoTest.choose(screen, asset, 3);
        assertDefaultIsCopyOf(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, assetTrack);
        String done = app.getString(R.string.ringtone_set, app.getString(R.string.alarm_sound));
        // The toast naming the alarm sound confirms that the last request finished.
        host.until(() -> done.equals(ShadowToast.getTextOfLatestToast()), 20000);
    }

    @Test
    public void liveStreamAndMissingStorageAreRefused() {
        Activity screen = TrackInfoTest.open(host, Audio503169.class);
        // Drains the services started while the screen opened, so the final getNextStartedService
        // check sees only what the refusals started.
        host.pump();
        TrackInfoTest.choose(screen, TrackInfoTest.find(screen, i -> i.trackType.isLiveStream()), 1);
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.ringtone)),
                ShadowToast.getTextOfLatestToast());

        // Only storage changes for the second request; the asset track itself is one that
        // eachTypeBecomesTheDefaultSound sets as a sound.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        TrackInfoTest.choose(screen, TrackInfoTest.find(screen, AudioItem::isAsset), 3);
        assertEquals(app.getString(R.string.unable_to_set_no_external_storage, app.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        // Neither refusal started a service.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void deniedPermissionDoesNothing() {
        // Denied before the screen opens, so the menu choice must ask for the permission.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity screen = TrackInfoTest.open(host, Audio503169.class);
        host.pump();
        TrackInfoTest.choose(screen, TrackInfoTest.find(screen, AudioItem::isAsset), 2);
        // The request lists WRITE_EXTERNAL_STORAGE first.
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // Answers the request as a user who denies it.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] { PackageManager.PERMISSION_DENIED });
        host.pump();
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(ShadowToast.getLatestToast());
        // No notification default was written.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }
}
