/*
 * Tests the offline cache by driving a real AudioCacheService against ContentServer on port 8642,
 * one server for the whole class. Before each test the local broadcast manager is replaced, a
 * receiver is registered for cache, downloader and loader broadcasts, and both test cache maps are
 * unregistered. A fresh service is then created and waits until both cache files report that they
 * are missing. No service is started by the framework: pumpUntil takes each started intent in
 * turn, hands it to the cache, to a lazily built worker, or to a list for other services, and
 * idles the main looper until a condition holds. The tests then check the files on disk, the map
 * entries, the broadcasts and the foreground state.
 */
package com.NorriRix.healty.chudev;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import content.ContentServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The offline cache: AudioCacheService with FileDownloader, HttpDownloader and the cache map's
 * loader, saver and updater, against the content stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefix of every action and extra key that the tests match, e.g. P + "extra.FILE".
     */
    private static final String P = "com.NorriRix.healty.chudev.";
    private static ContentServer server;
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    /**
     * One instance per worker class, built when its first intent arrives and reused for later
     * ones, so a worker keeps its state across intents within a test.
     */
    private final Map<Class<?>, Service> workers = new HashMap<>();
    /** AudioCache and FileDownloader broadcasts, and the intents of services other than the cache's. */
    private final List<Intent> broadcasts = new ArrayList<>(), otherStarts = new ArrayList<>();
    /**
     * Records broadcasts in arrival order. lastBroadcast searches them from the newest.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService cache;
    /**
     * Base URL of the content server, read from the resource. Tests append paths such as
     * "/audio/remote_tone.mp3".
     */
    private String remote;

    @BeforeClass
    public static void startServer() throws IOException {
        server = ContentServer.start(8642);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() throws Exception {
        // LocalBroadcastManager is one per process: a fresh one keeps out the receivers of cache
        // services that other tests left running.
        java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        // The field is static, so the target object is null. The next getInstance call builds a
        // new manager.
        instance.set(null, null);
        remote = app.getString(R.string.content_server);
        IntentFilter filter = new IntentFilter();
        // Registers the six AudioCache broadcast actions, plus the downloader's progress and the
        // loader's FILE_NOT_FOUND below.
        for (String action : new String[]{"ERROR", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "LOADED", "SAVED"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        filter.addAction(P + "FileDownloader.broadcast.PROGRESS");
        filter.addAction(P + "AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        // A filter matches an intent only if it lists every category the intent carries, so
        // broadcasts that carry the default category would be missed without this line.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Registers nothing for both file names, so the new service has to load them rather than
        // reuse a map left by another test.
        AudioCacheService.putCacheMap("test_cache.dat", null);
        AudioCacheService.putCacheMap("other_cache.dat", null);
        startCacheService();
        // As a screen does once it is bound: neither file exists yet.
        cache.mergeCache("audio_cache.dat");
        cache.setCurrentFile("test_cache.dat");
        // Two FILE_NOT_FOUND broadcasts are expected, one for the merged audio_cache.dat and one
        // for test_cache.dat. Clearing the list afterwards leaves only each test's own broadcasts.
        pumpUntil(() -> broadcasts.stream().filter(i -> i.getAction().endsWith("FILE_NOT_FOUND")).count() == 2);
        broadcasts.clear();
    }

    private void startCacheService() {
        // Only create() is run. Intents for the cache reach it through pumpUntil, which calls
        // onStartCommand directly.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        cache = controller.get();
    }

    @After
    public void tearDown() {
        // Destroys the service before unregistering the receiver, so broadcasts sent while the
        // service shuts down are still recorded.
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    /** Delivers the intents started for the cache's services and runs the main looper until done. */
    private void pumpUntil(BooleanSupplier done) {
        // A 60-second limit. When it passes, assertTrue fails with "timed out".
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            // Runs posted main-thread work first, because it can start further services or send
            // broadcasts.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            // Takes started intents in the order they were started. startId is always 1.
            while ((intent = shadowApp.getNextStartedService()) != null) {
                try {
                    Class<?> type = Class.forName(intent.getComponent().getClassName());
                    if (type == AudioCacheService.class) {
                        cache.onStartCommand(intent, 0, 1);
                    } else if (type == FileDownloader.class || type.getSimpleName().startsWith("AudioCache")) {
                        Service worker = workers.get(type);
                        if (worker == null) {
                            worker = Robolectric.buildService(type.asSubclass(Service.class)).create().get();
                            workers.put(type, worker);
                        }
                        worker.onStartCommand(intent, 0, 1);
                    } else {
                        otherStarts.add(intent);
                    }
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                // Idles after each intent, so what that intent posted runs before the next intent
                // is handed over.
                shadowOf(Looper.getMainLooper()).idle();
            }
            if (done.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                // Between checks, gives work that does not run on the main looper 20 ms to go on.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Compares the full action, with prefix, and returns the newest match, or null if none was
     * sent.
     */
    private Intent lastBroadcast(String action) {
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (broadcasts.get(i).getAction().equals(P + action)) return broadcasts.get(i);
        }
        return null;
    }

    private void pumpUntilState(String uri, CacheItem.CacheState state) {
        // The map must already hold an item for uri, or the check throws inside the loop.
        pumpUntil(() -> cache.getItem(uri).state == state);
    }

    private boolean isForeground() {
        // Counts as foreground only when a notification was posted and foreground was not stopped
        // afterwards.
        return !shadowOf(cache).isForegroundStopped() && shadowOf(cache).getLastForegroundNotification() != null;
    }

    private String downloadTrack() {
        String uri = remote + "/audio/remote_tone.mp3";
        // download returns true once the track is queued, and the service is already foreground
        // before any pumping.
        assertTrue(cache.download(uri));
        assertTrue(isForeground());
        pumpUntil(() -> lastBroadcast("AudioCache.broadcast.DOWNLOADED") != null);
        return uri;
    }

    @Test
    public void downloadStoresTrackOnDiskAndInMap() throws Exception {
        String uri = downloadTrack();
        File file = new File(cache.getCachePath(uri));
        // The bytes on disk must equal the file the server sends.
        assertArrayEquals(Files.readAllBytes(new File("stubs/content/files/remote_tone.mp3").toPath()),
                Files.readAllBytes(file.toPath()));
        assertTrue(cache.isCached(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(uri).state);
        assertEquals(file.getPath(), lastBroadcast("AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
        Intent progress = lastBroadcast("FileDownloader.broadcast.PROGRESS");
        // The last progress broadcast reports the full length both as bytes done and as total.
        assertEquals(file.length(), progress.getLongExtra(P + "extra.PROGRESS_BYTES", 0));
        assertEquals(file.length(), progress.getLongExtra(P + "extra.TOTAL_BYTES", 0));
        // The last download ends the foreground state.
        assertFalse(isForeground());
    }

    @Test
    public void downloadAndPlaySendsPlayIntentAlsoWhenCached() {
        String uri = remote + "/audio/remote_tone.mp3";
        // The play intent targets AudioService, so pumpUntil records it in otherStarts instead of
        // starting it. Track index 2 travels as an extra.
        Intent play = new Intent(P + "audio.action.PLAY", null, app, AudioService.class).putExtra(P + "extra.TRACK_INDEX", 2);
        PendingIntent playIntent = PendingIntent.getService(app, IdGenerator.next(), play, PendingIntent.FLAG_IMMUTABLE);
        // The fourth argument carries the play intent, which is sent once the track is in the
        // cache.
        assertTrue(cache.download(uri, false, true, playIntent));
        pumpUntil(() -> !otherStarts.isEmpty());
        assertTrue(cache.isCached(uri));
        assertEquals(P + "audio.action.PLAY", otherStarts.get(0).getAction());
        assertEquals(2, otherStarts.get(0).getIntExtra(P + "extra.TRACK_INDEX", -1));
        // Already cached: no download, no foreground, and it still plays.
        assertTrue(cache.download(uri, false, true, playIntent));
        pumpUntil(() -> otherStarts.size() == 2);
        assertNotNull(lastBroadcast("AudioCache.broadcast.ALREADY_IN_CACHE"));
        assertFalse(isForeground());
    }

    @Test
    public void downloadStartedBeforeCacheFileIsSetIsKept() {
        // Rebuilds the service with no map registered, so the download below starts before any
        // cache file is current.
        controller.destroy();
        AudioCacheService.putCacheMap("test_cache.dat", null);
        startCacheService();
        String uri = remote + "/audio/remote_tone.mp3";
        assertTrue(cache.download(uri));
        cache.setCurrentFile("test_cache.dat");
        pumpUntil(() -> lastBroadcast("AudioCache.broadcast.DOWNLOADED") != null);
        assertTrue(cache.isCached(uri));
    }

    @Test
    public void cancelStopsRunningAndQueuedDownloads() {
        String running = remote + "/stream", queued = remote + "/audio/list_tone_a.mp3";
        // A bare cancel with nothing running cancels nothing later.
        app.startService(new Intent(FileDownloader.ACTION_CANCEL, null, app, FileDownloader.class));
        assertTrue(cache.download(running));
        pumpUntilState(running, CacheItem.CacheState.DOWNLOADING);
        assertTrue(cache.download(queued));
        // One pass only: hands the queued download to the downloader before the cancels are sent.
        pumpUntil(() -> true);
        // Cancels the queued download before the running one. Both must end CANCELLED with no file
        // left and no ERROR broadcast.
        cache.cancelDownload(queued);
        cache.cancelDownload(running);
        pumpUntilState(running, CacheItem.CacheState.CANCELLED);
        pumpUntilState(queued, CacheItem.CacheState.CANCELLED);
        assertFalse(new File(cache.getCachePath(running)).exists());
        assertFalse(new File(cache.getCachePath(queued)).exists());
        assertFalse(cache.isCached(queued));
        assertNull(lastBroadcast("AudioCache.broadcast.ERROR"));
        assertFalse(isForeground());
    }

    @Test
    public void deleteRemovesFileAndStoredMark() {
        String uri = downloadTrack();
        File file = new File(cache.getCachePath(uri));
        // true means a stored entry was found and its delete was started.
        assertTrue(cache.deleteCache(uri));
        pumpUntil(() -> lastBroadcast("AudioCache.broadcast.DELETED") != null);
        assertFalse(file.exists());
        assertFalse(cache.isCached(uri));
        // Nothing stored any more: nothing to delete.
        assertFalse(cache.deleteCache(uri));
    }

    @Test
    public void mapSurvivesSaveAndLoad() {
        String uri = downloadTrack();
        String path = cache.getCachePath(uri);
        // The end of the last download saves the map by itself.
        pumpUntil(() -> lastBroadcast("AudioCache.broadcast.SAVED") != null);
        broadcasts.clear();
        // Saved position 1500 is set after the automatic save, so only the explicit SAVE_CACHE
        // below can write it to the file.
        cache.setSavedPosition(uri, 1500);
        // The save action is passed straight to onStartCommand. The work it starts goes through
        // pumpUntil like any other intent.
        cache.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE"), 0, 1);
        pumpUntil(() -> lastBroadcast("AudioCache.broadcast.SAVED") != null);
        // A new service with nothing registered reads the file back.
        controller.destroy();
        // Unregisters the map, so setCurrentFile has to read test_cache.dat from disk. LOADED
        // confirms the read.
        AudioCacheService.putCacheMap("test_cache.dat", null);
        startCacheService();
        broadcasts.clear();
        cache.setCurrentFile("test_cache.dat");
        pumpUntil(() -> lastBroadcast("AudioCache.broadcast.LOADED") != null);
        assertTrue(cache.isCached(uri));
        assertEquals(path, cache.getCachePath(uri));
        assertEquals(1500, cache.getItem(uri).savedPosition);
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(uri).state);
    }

    @Test
    public void sharedFileIsMergedAndDownloadForOtherFileIsRecordedThere() throws Exception {
        // A shared file with one entry merges into the current map and is then deleted.
        AudioCacheMap shared = new AudioCacheMap(null);
        shared.setStored("http://shared/a.mp3", true);
        shared.write(app, "shared.dat");
        cache.mergeCache("shared.dat");
        pumpUntil(() -> lastBroadcast("AudioCache.broadcast.LOADED") != null && !app.getFileStreamPath("shared.dat").exists());
        assertTrue(cache.isCached("http://shared/a.mp3"));
        // A download started for test_cache.dat that ends after a switch to another file is
        // recorded in its own file by the updater.
        String uri = remote + "/audio/list_tone_b.mp3";
        assertTrue(cache.download(uri));
        // Switches the current file while the download is still running.
        cache.setCurrentFile("other_cache.dat");
        pumpUntil(() -> lastBroadcast("AudioCache.broadcast.DOWNLOADED") != null && !isForeground());
        // other_cache.dat's map does not hold the track. Reading test_cache.dat back from disk
        // shows the entry and a file at its path.
        assertFalse(cache.isLoaded(uri));
        AudioCacheMap recorded = AudioCacheMap.read(app, "test_cache.dat");
        assertTrue(recorded.isStored(uri));
        assertTrue(new File(recorded.getPath(uri)).exists());
    }

    @Test
    public void refusedTypeServerErrorAndNoNetworkAreReported() {
        // Pairs by index with messages: the HTML page must give an error naming "text/html", and
        // the missing file one naming "404".
        String[] uris = {remote + "/7.html", remote + "/audio/missing.mp3"};
        String[] messages = {"text/html", "404"};
        for (int i = 0; i < uris.length; i++) {
            broadcasts.clear();
            assertTrue(cache.download(uris[i]));
            pumpUntil(() -> lastBroadcast("AudioCache.broadcast.ERROR") != null);
            Intent error = lastBroadcast("AudioCache.broadcast.ERROR");
            assertEquals(uris[i], error.getStringExtra(P + "extra.FILE"));
            // The URI comes back in extra.FILE, and the item ends in ERROR with no file left
            // behind.
            assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains(messages[i]));
            assertEquals(CacheItem.CacheState.ERROR, cache.getItem(uris[i]).state);
            assertFalse(new File(cache.getCachePath(uris[i])).exists());
            assertFalse(isForeground());
        }
        // Without a network nothing is queued, and the service does not enter the foreground.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // With no active network, download returns false and starts no service.
        assertFalse(cache.download(remote + "/audio/remote_tone.mp3"));
        assertNull(shadowApp.getNextStartedService());
        assertFalse(isForeground());
    }
}
