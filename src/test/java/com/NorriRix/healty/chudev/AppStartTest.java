/*
 * Checks that every launcher entry of the app opens on a filled track list. It starts
 * ContentServer on the port of the content_server resource, then asks the package manager for the
 * package's launcher activities. Each one is built with a launcher-style intent, and the test
 * waits for its recycler to hold rows. It then lays the window out at 480x800, prints the visible
 * texts, checks that the first title from that screen's "<SimpleName>_track_titles" array is among
 * them, and saves a PNG. The finally block stops the server even when an assertion fails.
 */
package com.NorriRix.healty.chudev;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import content.ContentServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The start: opens each launcher entry the way the launcher does, with the content stand-in
 * running, prints the texts on each screen and writes a PNG of it to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @Test
    public void eachLauncherEntryOpensWithItsPlaylist() throws Exception {
        android.content.Context app = RuntimeEnvironment.getApplication();
        // The port comes from the same URL the screens load from, so their requests reach this
        // server.
        ContentServer server = ContentServer.start(
                Uri.parse(app.getString(R.string.content_server)).getPort());
        try {
            List<ResolveInfo> entries = app.getPackageManager().queryIntentActivities(
                    new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                            .setPackage(app.getPackageName()), 0);
            // Exactly four entries are expected. Adding or removing a launcher activity fails
            // here, before any screen is opened.
            assertEquals(4, entries.size());
            File dir = new File("target/screens");
            dir.mkdirs();
            for (ResolveInfo entry : entries) {
                Host host = new Host();
                // Same action, category and flags as a launcher tap, so each screen sees the
                // intent it gets on a device.
                Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                        .setClassName(app, entry.activityInfo.name)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                // setup() drives the activity through create, start and resume before the test
                // reads its views.
                Activity screen = Robolectric.buildActivity(
                        Class.forName(entry.activityInfo.name).asSubclass(Activity.class), launch)
                        .setup().get();
                RecyclerView rows = screen.findViewById(R.id.recycler);
                // Rows arrive after the activity is resumed, so the test waits, with 20000 as the
                // limit, until the adapter is set and not empty.
                host.until(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() > 0, 20000);
                View decor = screen.getWindow().getDecorView();
                // Measures and lays out the decor at a fixed 480x800 so the views have sizes and
                // the drawing fills the bitmap of that size.
                decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
                decor.layout(0, 0, 480, 800);
                StringBuilder texts = new StringBuilder();
                collectTexts(decor, texts);
                System.out.println("== " + entry.activityInfo.name + "\n" + texts);
                // Keeps what follows the last dot, e.g. "com.NorriRix.healty.chudev.Audio503169"
                // gives "Audio503169". That name is used for the array lookup and the PNG file
                // name.
                String name = entry.activityInfo.name.replaceAll(".*\\.", "");
                // If no array has that name, getIdentifier returns 0 and getStringArray throws, so
                // every launcher screen needs a matching titles array.
                String[] titles = app.getResources().getStringArray(app.getResources()
                        .getIdentifier(name + "_track_titles", "array", app.getPackageName()));
                // Matches a collected text that ends with the first title, since collectTexts ends
                // every text with a newline. The assertion message is the whole dump.
                assertTrue(texts.toString(), texts.indexOf(titles[0] + "\n") >= 0);
                Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
                decor.draw(new Canvas(bitmap));
                try (FileOutputStream out = new FileOutputStream(
                        new File(dir, name + ".png"))) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                // Each screen is finished before the next entry is opened.
                screen.finish();
            }
        } finally {
            server.stop();
        }
    }

    /**
     * Walks the tree depth first. A view that is not VISIBLE is skipped together with all its
     * children, and empty TextViews add nothing. Buttons are TextViews, so their labels are
     * collected too.
     */
    private static void collectTexts(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
    }
}
