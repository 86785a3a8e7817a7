/*
 * Drives the four playlist manager IntentServices by calling onHandleIntent directly on the test
 * thread. The test then idles the main looper so LocalBroadcastManager delivers the results to one
 * receiver registered for every manager's result actions. run() turns each broadcast into its
 * action suffix plus its STATUS extra, so a whole job's outcome compares against a short list of
 * strings. Playlists go in and come back out through each manager's static holder. A server on
 * port 8642 is started before each test and stopped after it, so a test that stops it must start
 * it again for tearDown.
 */
package com.NorriRix.healty.chudev;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import content.ContentServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The playlist managers' LOAD, SAVE, EXPAND and CANCEL against the content stand-in, on all four
 * managers, and the refresh item of an expandable screen.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix of every extra key, used both for job inputs (FILENAME, MAX_AGE_MILLISECS) and for
     * result extras (STATUS, PLAYLIST_ID).
     */
    private static final String EXTRA = "com.NorriRix.healty.chudev.PlaylistManager.extra.";
    /**
     * Resolved through getFileStreamPath in the app's files folder and shared by all four
     * managers, so each loop round deletes or overwrites it first.
     */
    private static final String FILE = "test_playlist.json";
    /**
     * Same port as the ContentServer.start calls; expected track URIs are built from it.
     */
    private static final String SERVER = "http://127.0.0.1:8642";
    /**
     * 86,400,000 ms. It serves as the LOAD max age, and a file backdated by two of these is older
     * than it.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    /** One manager as the screens reach it: its class, prefix and static playlist holder. */
    private static final class Manager {
        final Class<? extends IntentService> type;
        final String prefix;
        final Consumer<Playlist> stage;
        final Supplier<Playlist> current;
        final Function<ContextWrapper, PlaylistStatus> status;
        /**
         * Runs the job synchronously on the caller's thread rather than on IntentService's worker,
         * so every broadcast is already sent when run() idles the looper.
         */
        final BiConsumer<IntentService, Intent> handle;

        Manager(Class<? extends IntentService> type, String prefix, Consumer<Playlist> stage,
                Supplier<Playlist> current, Function<ContextWrapper, PlaylistStatus> status,
                BiConsumer<IntentService, Intent> handle) {
            this.type = type;
            this.handle = handle;
            this.prefix = prefix;
            this.stage = stage;
            this.current = current;
            this.status = status;
        }
    }

    /**
     * The last two entries use the loaded-playlist accessors; index 3 is reused alone for the
     * server-down case.
     */
    private static final Manager[] MANAGERS = {
        new Manager(Audio503169_PlaylistManager.class, Audio503169_PlaylistManager.getActionPrefix(),
                Audio503169_PlaylistManager::setCurrentPlaylist, Audio503169_PlaylistManager::getCurrentPlaylist,
                Audio503169_PlaylistManager::readStatus, (s, i) -> ((Audio503169_PlaylistManager) s).onHandleIntent(i)),
        new Manager(Audio503177_PlaylistManager.class, Audio503177_PlaylistManager.getActionPrefix(),
                Audio503177_PlaylistManager::setCurrentPlaylist, Audio503177_PlaylistManager::getCurrentPlaylist,
                Audio503177_PlaylistManager::readStatus, (s, i) -> ((Audio503177_PlaylistManager) s).onHandleIntent(i)),
        new Manager(Audio503180_PlaylistManager.class, Audio503180_PlaylistManager.getActionPrefix(),
                Audio503180_PlaylistManager::setLoadedPlaylist, Audio503180_PlaylistManager::getLoadedPlaylist,
                Audio503180_PlaylistManager::readStatus, (s, i) -> ((Audio503180_PlaylistManager) s).onHandleIntent(i)),
        new Manager(Audio503182_PlaylistManager.class, Audio503182_PlaylistManager.getActionPrefix(),
                Audio503182_PlaylistManager::setLoadedPlaylist, Audio503182_PlaylistManager::getLoadedPlaylist,
                Audio503182_PlaylistManager::readStatus, (s, i) -> ((Audio503182_PlaylistManager) s).onHandleIntent(i)),
    };

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Collects intents in delivery order; run() clears the list before each job, so it holds only
     * that job's broadcasts.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private ContentServer server;

    @Before
    public void setUp() throws Exception {
        server = ContentServer.start(8642);
        IntentFilter filter = new IntentFilter();
        // With the default category in the filter, broadcasts that carry that category also match;
        // broadcasts without categories match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Four prefixes times five result names gives twenty actions in one filter.
        for (Manager m : MANAGERS)
            for (String b : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" })
                filter.addAction(m.prefix + "broadcast." + b);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.stop();
    }

    /** Runs one job on the manager the way its worker thread does and returns its broadcasts. */
    private List<String> run(IntentService manager, Manager m, String action, Intent extras) {
        broadcasts.clear();
        // The action is prefix + "action." + name, and all extras are copied from the builder
        // intent.
        Intent intent = new Intent(m.prefix + "action." + action).putExtras(extras);
        m.handle.accept(manager, intent);
        // LocalBroadcastManager hands broadcasts to a main-looper handler, so they reach the
        // receiver only when the looper is idled here.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> names = new ArrayList<>();
        for (Intent b : broadcasts) {
            String status = b.getStringExtra(EXTRA + "STATUS");
            // Strips prefix + "broadcast.". For example, PLAYLIST_NOT_LOADED with STATUS NOT_FOUND
            // becomes "PLAYLIST_NOT_LOADED NOT_FOUND", and a broadcast without STATUS gives the
            // bare name.
            names.add(b.getAction().substring(m.prefix.length() + "broadcast.".length()) + (status != null ? " " + status : ""));
        }
        return names;
    }

    private static Intent load(long maxAge) {
        return new Intent().putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    private static Intent expand() {
        // SAVE_AFTER_EXPANDING set to true is why a successful EXPAND also broadcasts
        // PLAYLIST_SAVED.
        return new Intent().putExtra(EXTRA + "FILES_RES_ID", R.array.Audio503177_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio503177_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio503177_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio503177_track_types)
                .putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /** The empty list a screen stages before EXPAND. */
    private Playlist staged() {
        // Adds no tracks, so the built list is empty and carries only folder, AUTOMATIC source and
        // owner.
        Playlist.PlaylistExpander e = new Playlist.PlaylistExpander(app);
        e.folder = "Audio503177/playlist_942553_798291_503177";
        e.source = Playlist.PlaylistSource.AUTOMATIC;
        e.ownerClassName = Audio503177.class.getName();
        return e.build();
    }

    @Test
    public void loadTellsFreshStaleMissingAndBrokenFilesApartAndGivesBackWhatSaveWrote() throws Exception {
        Playlist.PlaylistExpander e = new Playlist.PlaylistExpander(app);
        e.folder = "Audio503169/playlist_942553_798291_503169";
        e.ownerClassName = Audio503169.class.getName();
        // A filled playlist built from Audio503169's resource arrays, reused as the SAVE input for
        // every manager.
        Playlist saved = e.fromResources(app, R.array.Audio503169_track_files, R.array.Audio503169_track_titles,
                R.array.Audio503169_track_descriptions, R.array.Audio503169_track_types).build();
        File file = app.getFileStreamPath(FILE);
        for (Manager m : MANAGERS) {
            IntentService manager = Robolectric.buildService(m.type).create().get();
            // Deleting first makes the first LOAD report NOT_FOUND, whatever the previous manager
            // saved.
            file.delete();
            assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND"), run(manager, m, "LOAD", load(DAY)));

            m.stage.accept(saved);
            assertEquals(List.of("PLAYLIST_SAVED"), run(manager, m, "SAVE", new Intent().putExtra(EXTRA + "FILENAME", FILE)));
            assertEquals(PlaylistStatus.SAVED, m.status.apply(manager));
            // Clearing the holder proves that the following LOAD builds its list from the file.
            m.stage.accept(null);
            assertEquals(List.of("PLAYLIST_LOADED"), run(manager, m, "LOAD", load(DAY)));
            assertEquals(PlaylistStatus.FRESH, m.status.apply(manager));
            Playlist loaded = m.current.get();
            // Only the LOADED broadcast is collected, so index 0 is it, and it carries the saved
            // list's id.
            assertEquals(saved.id, broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
            assertTrue(saved.isEqualTo(loaded));
            assertEquals(saved.folder, loaded.folder);
            for (int i = 0; i < saved.size(); i++) {
                assertEquals(saved.getItem(i).title, loaded.getItem(i).title);
                assertEquals(saved.getItem(i).description, loaded.getItem(i).description);
                assertEquals(saved.getItem(i).trackType, loaded.getItem(i).trackType);
            }

            // The file is now two days old against a one-day max age, so LOAD reports STALE.
            assertTrue(file.setLastModified(System.currentTimeMillis() - 2 * DAY));
            assertEquals(List.of("PLAYLIST_NOT_LOADED STALE"), run(manager, m, "LOAD", load(DAY)));
            // A max age of 0 (createLoadIntent) takes any age.
            assertEquals(List.of("PLAYLIST_LOADED"), run(manager, m, "LOAD", load(0)));

            // Writes non-playlist bytes; the file is then fresh but unreadable, so the status is
            // ERROR_LOADING.
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write("<html>not a playlist</html>".getBytes("UTF-8"));
            }
            assertEquals(List.of("PLAYLIST_NOT_LOADED ERROR_LOADING"), run(manager, m, "LOAD", load(DAY)));
            // With no FILENAME extra at all, the job sends the general ERROR broadcast instead of
            // PLAYLIST_NOT_LOADED.
            assertEquals(List.of("ERROR ERROR_LOADING"), run(manager, m, "LOAD", new Intent()));
        }
    }

    @Test
    public void expandAddsTheTracksOfTheServersListAndSavesThem() throws Exception {
        for (Manager m : MANAGERS) {
            IntentService manager = Robolectric.buildService(m.type).create().get();
            app.getFileStreamPath(FILE).delete();
            Playlist staged = staged();
            m.stage.accept(staged);
            // The expansion is broadcast before the save, and each exactly once.
            assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(manager, m, "EXPAND", expand()));
            Playlist expanded = m.current.get();
            assertTrue(expanded.isSameAs(staged));
            assertEquals(staged.folder, expanded.folder);
            assertEquals(Audio503177.class.getName(), expanded.ownerClassName);
            // Six tracks in this order, mixing asset, remote, live and server-listed entries, as
            // the checks below pick out by index.
            String[] titles = { "Morning Tone", "Evening Tone", "Remote Tone", "Live Tone", "Listed Tone A", "Listed Tone B" };
            assertEquals(titles.length, expanded.size());
            for (int i = 0; i < titles.length; i++)
                assertEquals(titles[i], expanded.getItem(i).title);
            assertEquals("morning_tone.mp3", expanded.getItem(0).uri);
            assertTrue(expanded.getItem(0).isAsset());
            assertEquals(SERVER + "/audio/remote_tone.mp3", expanded.getItem(2).uri);
            assertTrue(expanded.getItem(3).trackType.isLiveStream());
            assertEquals(SERVER + "/audio/list_tone_b.mp3", expanded.getItem(5).uri);
            assertTrue(expanded.getItem(5).isCacheable());
            assertTrue(app.getFileStreamPath(FILE).isFile());
            assertEquals(PlaylistStatus.SAVED, m.status.apply(manager));
        }
        // Without the server the list can't be fetched: the staged list stays and nothing is saved.
        server.stop();
        // Only the last manager is checked with the server down.
        Manager m = MANAGERS[3];
        IntentService manager = Robolectric.buildService(m.type).create().get();
        app.getFileStreamPath(FILE).delete();
        Playlist staged = staged();
        m.stage.accept(staged);
        assertEquals(List.of("ERROR ERROR_EXPANDING"), run(manager, m, "EXPAND", expand()));
        // assertSame shows that the staged object itself is still held, not a copy.
        assertSame(staged, m.current.get());
        assertFalse(app.getFileStreamPath(FILE).exists());
        m.stage.accept(null);
        // With nothing staged, EXPAND still ends in ERROR_EXPANDING.
        assertEquals(List.of("ERROR ERROR_EXPANDING"), run(manager, m, "EXPAND", expand()));
        // Restarted and reassigned, so tearDown stops a running server.
        server = ContentServer.start(8642);
    }

    @Test
    public void cancelStopsTheJobsOfTheManager() throws Exception {
        for (Manager m : MANAGERS) {
            IntentService manager = Robolectric.buildService(m.type).create().get();
            Playlist staged = staged();
            m.stage.accept(staged);
            // CANCEL goes through onStartCommand with start id 1. Both later jobs on this instance
            // report cancelled, so the cancel outlasts a single job.
            manager.onStartCommand(new Intent(m.prefix + "action.CANCEL"), 0, 1);
            assertEquals(List.of("ERROR CANCELLED_EXPANDING"), run(manager, m, "EXPAND", expand()));
            assertEquals(PlaylistStatus.CANCELLED_EXPANDING, m.status.apply(manager));
            assertSame(staged, m.current.get());
            assertEquals(List.of("ERROR CANCELLED_LOADING"), run(manager, m, "LOAD", load(DAY)));
            assertEquals(PlaylistStatus.CANCELLED_LOADING, m.status.apply(manager));
        }
        // A cancel also ends a fetch in progress: here a "list" that never ends.
        Playlist.PlaylistExpander e = new Playlist.PlaylistExpander("id", "title");
        // Runs on its own thread because addTracks blocks while it reads the endless "/stream".
        Thread worker = new Thread(() -> e.addTracks(new String[] { SERVER + "/stream" },
                new String[] { "Live" }, new String[] { "" }, new String[] { "playlist" }));
        worker.start();
        // Half a second lets the fetch start, so isRunning shows a cancel that lands mid-read.
        Thread.sleep(500);
        assertTrue(e.isRunning());
        e.cancel();
        // The bounded join makes a fetch that ignores the cancel fail on assertFalse instead of
        // hanging the test.
        worker.join(5000);
        assertFalse(worker.isAlive());
        assertTrue(e.isCancelled());
        // A cancelled expander builds nothing.
        assertNull(e.build());
    }

    @Test
    public void refreshOnAnExpandableScreenShowsTheExpandedRows() throws Exception {
        // The first expansion fails with the server down, so the screen has no rows.
        server.stop();
        // Built before the activity, so the screen's bindService calls find the registered
        // binders.
        Host host = new Host();
        ActivityController<Audio503177> controller = Robolectric.buildActivity(Audio503177.class).setup();
        Audio503177 screen = controller.get();
        host.until(() -> Audio503177_PlaylistManager.readStatus(screen) == PlaylistStatus.ERROR_EXPANDING, 20000);
        RecyclerView rows = screen.findViewById(R.id.recycler);
        // A failed first expansion may leave no adapter or an empty one; both count as no rows.
        assertTrue(rows.getAdapter() == null || rows.getAdapter().getItemCount() == 0);

        server = ContentServer.start(8642);
        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        assertNotNull(refresh);
        screen.onOptionsItemSelected(refresh);
        // The refresh item shows an action view while the work runs, and the next wait expects it
        // to be removed when the work is done.
        assertNotNull(refresh.getActionView());
        host.until(() -> refresh.getActionView() == null, 20000);
        host.until(() -> Audio503177_PlaylistManager.readStatus(screen) == PlaylistStatus.SAVED, 20000);
        // Measure and layout make the RecyclerView bind view holders, which
        // findViewHolderForAdapterPosition needs.
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 2000);
        assertEquals(6, rows.getAdapter().getItemCount());
        assertEquals("Listed Tone A", ((TextView) rows.findViewHolderForAdapterPosition(4).itemView
                .findViewById(R.id.row_title)).getText().toString());
        // The screen saves to its own file name, not to FILE.
        assertTrue(app.getFileStreamPath("Audio503177_playlist.json").isFile());
        // Ends the screen's lifecycle before the test finishes.
        controller.pause().stop().destroy();
    }
}
