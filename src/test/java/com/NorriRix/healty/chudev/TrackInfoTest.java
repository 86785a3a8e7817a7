/*
 * Opens each screen through a Host and asks for a row's track info with context-menu group 6, then
 * waits for the info dialog and reads its text fields. The static helpers open, item, find and
 * choose are shared with the ringtone and cache tests. Metadata is fed to Robolectric's
 * MediaMetadataRetriever shadow: keyed by URL for remote tracks, and by asset offset for assets. A
 * live stream's status is fetched from the same server to build the expected text. Other tests
 * send lookups to a local HttpServer, remove an asset, or recreate the screen while the lookup is
 * held.
 */
package com.NorriRix.healty.chudev;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import content.ContentServer;

import static org.junit.Assert.assertEquals;

/**
 * Track info from a row's context menu: the live stream's status page, an asset's tags and a
 * remote file's tags filling the dialog, on all four screens.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    static final List<Class<? extends Activity>> SCREENS =
            Arrays.asList(Audio503169.class, Audio503177.class, Audio503180.class, Audio503182.class);
    private static ContentServer server;

    @BeforeClass
    public static void startServer() throws IOException {
        server = ContentServer.start(8642);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @After
    public void resetDescriptorKeys() {
        // Clears the file-descriptor transform that eachLookupFillsTheDialog installs, so later
        // tests use default data-source keys.
        DataSource.reset();
    }

    /** Opens a screen as the launcher does and waits for its rows. */
    static Activity open(Host host, Class<? extends Activity> type) {
        // setup() takes the activity through create, start and resume.
        Activity screen = Robolectric.buildActivity(type).setup().get();
        RecyclerView rows = screen.findViewById(R.id.recycler);
        host.until(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() > 0, 20000);
        View decor = screen.getWindow().getDecorView();
        // Laying out the window gives the rows view holders, which choose() needs.
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 1600);
        return screen;
    }

    static AudioItem item(Activity screen, int position) {
        RecyclerView rows = screen.findViewById(R.id.recycler);
        // Returns the adapter's own object, so a test that changes its uri redirects the screen's
        // next lookup.
        return (AudioItem) ((PlaylistAdapter) rows.getAdapter()).getItem(position);
    }

    /**
     * Returns the first matching position and fails the test if no row matches.
     */
    static int find(Activity screen, Predicate<AudioItem> kind) {
        RecyclerView rows = screen.findViewById(R.id.recycler);
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++)
            if (kind.test(item(screen, i))) return i;
        throw new AssertionError("no such item");
    }

    /** Long-presses a row and picks the entry of the given group from its context menu. */
    static void choose(Activity screen, int position, int group) {
        RecyclerView rows = screen.findViewById(R.id.recycler);
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        rows.findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem entry = menu.getItem(i);
            if (entry.getGroupId() == group) {
                // Only the first entry of the group is selected.
                screen.onContextItemSelected(entry);
                return;
            }
        }
        throw new AssertionError("no menu entry of group " + group);
    }

    /** Asks for a row's track info and waits for the dialog. */
    private static Dialog trackInfo(Host host, Activity screen, int position) {
        // Closes a dialog left from an earlier lookup before asking again.
        Dialog shown = ShadowDialog.getLatestDialog();
        if (shown != null && shown.isShowing()) {
            ((AlertDialog) shown).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            host.pump();
            // Robolectric prepares a managed dialog only when it creates it; a device prepares it
            // on every showDialog.
            screen.removeDialog(2);
        }
        choose(screen, position, 6);
        host.until(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            // Requiring title_text tells the info dialog apart from any other dialog that shows
            // first.
            return d != null && d.isShowing() && d.findViewById(R.id.title_text) != null;
        }, 20000);
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // A hidden field gives null, so the tests assert null for absent tags.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void eachLookupFillsTheDialog() throws Exception {
        for (Class<? extends Activity> type : SCREENS) {
            Host host = new Host();
            Activity screen = open(host, type);

            int asset = find(screen, AudioItem::isAsset);
            // For Audio503169, substring(5) drops "Audio", which gives
            // "Audio503169/playlist_942553_798291_503169".
            String folder = type.getSimpleName() + "/playlist_942553_798291_" + type.getSimpleName().substring(5);
            // Tags are registered under the asset's place in the package, which tells it from others.
            AssetFileDescriptor afd = screen.getAssets().openFd(folder + "/" + item(screen, asset).uri);
            // Turns a file-descriptor data source into "asset@" plus its offset, so setDataSource
            // on the asset finds the metadata registered just below.
            DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
            ShadowMediaMetadataRetriever.addMetadata("asset@" + afd.getStartOffset(),
                    MediaMetadataRetriever.METADATA_KEY_ARTIST, "Asset Artist");
            ShadowMediaMetadataRetriever.addMetadata("asset@" + afd.getStartOffset(),
                    MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
            Dialog dialog = trackInfo(host, screen, asset);
            // The offset was read before the descriptor is closed.
            afd.close();
            assertEquals(item(screen, asset).title, text(dialog, R.id.title_text));
            assertEquals("Asset Artist", text(dialog, R.id.artist_text));
            assertEquals("2001", text(dialog, R.id.year_text));
            assertEquals(null, text(dialog, R.id.album_text));
            assertEquals(null, text(dialog, R.id.shoutcast_text));

            int remote = find(screen, AudioItem::isCacheable);
            // A remote track's metadata is keyed by its URL string.
            ShadowMediaMetadataRetriever.addMetadata(item(screen, remote).uri,
                    MediaMetadataRetriever.METADATA_KEY_ALBUM, "Remote Album");
            dialog = trackInfo(host, screen, remote);
            assertEquals("Remote Album", text(dialog, R.id.album_text));
            assertEquals(null, text(dialog, R.id.artist_text));
            assertEquals(item(screen, remote).description, text(dialog, R.id.description_text));

            int stream = find(screen, i -> i.trackType.isLiveStream());
            String[] status;
            // A leading-slash relative URL keeps the stream's host and port and replaces the path
            // with /7.html.
            try (InputStream in = new URL(new URL(item(screen, stream).uri), "/7.html").openStream()) {
                String page = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
                // Keeps the body and splits it into at most seven fields, so commas in the last
                // field stay in status[6]. For example, "1,2,3,4,5,6,A, B" leaves "A, B" as
                // status[6].
                status = page.replaceAll("(?s).*<body>(.*)</body>.*", "$1").split(",", 7);
            }
            dialog = trackInfo(host, screen, stream);
            // The dialog joins its lines with the platform line separator, so the expected text
            // does too.
            String nl = System.getProperty("line.separator");
            // Fields 0 and 4, 2, 3 and 5 fill the listener and bitrate lines, and field 6 follows
            // the title after a blank line.
            assertEquals(item(screen, stream).title + nl + nl + status[6], text(dialog, R.id.title_text));
            assertEquals(screen.getString(R.string.metadata_status_online) + nl
                    + screen.getString(R.string.metadata_current_listeners, Integer.parseInt(status[0]), Integer.parseInt(status[4])) + nl
                    + screen.getString(R.string.metadata_peak_listeners, Integer.parseInt(status[2])) + nl
                    + screen.getString(R.string.metadata_max_listeners, Integer.parseInt(status[3])) + nl
                    + screen.getString(R.string.metadata_bitrate, Integer.parseInt(status[5])),
                    text(dialog, R.id.shoutcast_text));
            // Ends this screen before the next type opens.
            screen.finish();
        }
    }

    @Test
    public void unusableStatusPagesAreNotAskedForAgain() throws Exception {
        // Counts requests to /7.html, so a second lookup that makes no request shows up.
        AtomicInteger asked = new AtomicInteger();
        // A one-element array, so the handler sees the page each case sets.
        String[] page = { null };
        // Port 0 lets the system pick a free port; the base URL reads it back.
        HttpServer bad = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        bad.createContext("/7.html", exchange -> {
            asked.incrementAndGet();
            byte[] body = page[0] == null ? new byte[0] : page[0].getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            // A null page gives a 404, and a length of -1 sends no body.
            exchange.sendResponseHeaders(page[0] == null ? 404 : 200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        bad.start();
        try {
            Host host = new Host();
            Audio503169 screen = (Audio503169) open(host, Audio503169.class);
            int stream = find(screen, i -> i.trackType.isLiveStream());
            AudioItem item = item(screen, stream);
            String base = "http://127.0.0.1:" + bad.getAddress().getPort();

            // -3: an HTML page that is not the status format; -1: no status page at all.
            String[][] cases = { { "/stream", "<html><body>welcome</body></html>" }, { "/other", null } };
            for (String[] c : cases) {
                // Points the adapter's item at the bad server, so the screen looks up there.
                item.uri = base + c[0];
                page[0] = c[1];
                int before = asked.get();
                Dialog dialog = trackInfo(host, screen, stream);
                // The first lookup makes exactly one request.
                assertEquals(before + 1, asked.get());
                // The screen records the URI whose status page was unusable.
                assertEquals(item.uri, screen.lastBadHtml);
                assertEquals(item.title, text(dialog, R.id.title_text));
                assertEquals(null, text(dialog, R.id.shoutcast_text));
                // The second lookup makes no new request.
                trackInfo(host, screen, stream);
                assertEquals(before + 1, asked.get());
            }

            // An unreachable server may answer later, so it is asked again.
            String lastBad = screen.lastBadHtml;
            // Stopped, so the next lookup cannot connect at all.
            bad.stop(0);
            item.uri = base + "/gone";
            assertEquals(item.title, text(trackInfo(host, screen, stream), R.id.title_text));
            // An unreachable server leaves the record unchanged, so its URI is not marked as
            // unusable.
            assertEquals(lastBad, screen.lastBadHtml);
        } finally {
            // Stops the server also when an assertion failed earlier.
            bad.stop(0);
        }
    }

    @Test
    public void missingAssetShowsTheItemsOwnData() {
        Host host = new Host();
        Activity screen = open(host, Audio503169.class);
        int asset = find(screen, AudioItem::isAsset);
        // Changes the adapter's item, so the lookup opens an asset that does not exist.
        item(screen, asset).uri = "missing.mp3";
        Dialog dialog = trackInfo(host, screen, asset);
        assertEquals(item(screen, asset).title, text(dialog, R.id.title_text));
        // With no tags read, no artist is shown.
        assertEquals(null, text(dialog, R.id.artist_text));
    }

    @Test
    public void assetLookupSurvivesRotationWhileTheListLoads() {
        Host host = new Host();
        ActivityController<Audio503177> controller = Robolectric.buildActivity(Audio503177.class).setup();
        Activity screen = controller.get();
        RecyclerView rows = screen.findViewById(R.id.recycler);
        host.until(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() > 0, 20000);
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 1600);
        int asset = find(screen, AudioItem::isAsset);
        String title = item(screen, asset).title;
        // The lookup is held while the screen turns, so the new screen's list is still loading.
        PausedExecutorService lookups = new PausedExecutorService();
        // AsyncTasks now queue on this executor and run only at runAll, which holds the lookup
        // across the recreate.
        ShadowPausedAsyncTask.overrideExecutor(lookups);
        choose(screen, asset, 6);
        controller.recreate();
        // Robolectric keeps its dialogs out of the saved state. A device restores the progress
        // dialog here and prepares it again, before the new screen's list has loaded.
        controller.get().showDialog(3);
        // Releases the held lookup, which finishes into the recreated screen's dialog.
        lookups.runAll();
        host.until(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && d.findViewById(R.id.title_text) != null;
        }, 20000);
        // The dialog still shows the title of the row chosen before the screen turned.
        assertEquals(title, text(ShadowDialog.getLatestDialog(), R.id.title_text));
    }
}
