/*
 * Checks the cache side of each of the four screens. A helper builds a row's context menu and
 * collects its group ids; TrackInfoTest.choose picks an entry. The Host's single AudioCacheService
 * and AudioService instances are then polled until each action shows. The menu groups are compared
 * for a cacheable row and a live row. A cacheable track is downloaded and played, paused, stopped
 * and deleted, then cached again, its file removed behind the cache's back, and the screen
 * restarted so the sync pass clears the stored mark.
 */
package com.NorriRix.healty.chudev;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import content.ContentServer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The screens' side of the offline cache on the four screens: the cache service bound
 * beside the audio service, the row context menu's groups 11-19 and the cache sync pass.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenCacheTest {
    private static ContentServer server;

    @BeforeClass
    public static void startServer() throws IOException {
        server = ContentServer.start(8642);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * A set collapses duplicate group ids, so only which groups appear is compared.
     */
    private static Set<Integer> groups(Activity screen, int position) {
        RecyclerView rows = screen.findViewById(R.id.recycler);
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // createContextMenu fills the builder as a long press would, through the row's
        // context-menu listener.
        rows.findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        Set<Integer> groups = new HashSet<>();
        for (int i = 0; i < menu.size(); i++)
            groups.add(menu.getItem(i).getGroupId());
        return groups;
    }

    @Test
    public void cacheEntriesDownloadPlayPauseDeleteAndSync() {
        // Every media source reports a 60000 ms duration and no preparation delay, so playback can
        // reach the playing state.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        for (Class<? extends Activity> type : Arrays.asList(Audio503169.class, Audio503177.class,
                Audio503180.class, Audio503182.class)) {
            // A fresh Host per screen type, built before the activity so the binders are
            // registered.
            Host host = new Host();
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type).setup();
            Activity screen = controller.get();
            RecyclerView rows = screen.findViewById(R.id.recycler);
            // Waits for more than three rows, so that the cacheable row and the live row are both
            // in the list.
            host.until(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() > 3, 20000);
            View decor = screen.getWindow().getDecorView();
            // Lays out the whole window so the rows have view holders for the menu helpers.
            decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, 480, 1600);
            int remote = TrackInfoTest.find(screen, AudioItem::isCacheable);
            int stream = TrackInfoTest.find(screen, i -> i.trackType.isLiveStream());
            String uri = TrackInfoTest.item(screen, remote).uri;

            assertTrue(groups(screen, remote).containsAll(Arrays.asList(11, 12, 13, 14, 15, 16, 17, 18, 19)));
            Set<Integer> live = groups(screen, stream);
            // A live row keeps groups 14 to 18 but gets none of 11, 12, 13 and 19, the groups the
            // checks below tie to downloading and deleting.
            assertTrue(live.containsAll(Arrays.asList(14, 15, 16, 17, 18)));
            assertFalse(live.contains(11) || live.contains(12) || live.contains(13) || live.contains(19));

            // Download and play: stored in the screen's bound cache, then played from there.
            AudioCacheService cache = host.service(AudioCacheService.class);
            AudioService audio = host.service(AudioService.class);
            // Group 11 both stores and plays, so the wait needs the cache mark, playback and the
            // current item's URI all at once.
            TrackInfoTest.choose(screen, remote, 11);
            host.until(() -> cache.isCached(uri) && audio.isPlaying()
                    && uri.equals(audio.getCurrentItem().uri), 20000);
            File file = new File(cache.getCachePath(uri));
            assertTrue(file.length() > 0);

            // Groups 16 and 17 act on the same AudioService instance the Host created, so its
            // state can be polled directly.
            TrackInfoTest.choose(screen, remote, 16);
            host.until(audio::isPaused, 20000);
            TrackInfoTest.choose(screen, remote, 17);
            host.until(audio::isStopped, 20000);

            // Group 19 clears both the mark and the file.
            TrackInfoTest.choose(screen, remote, 19);
            host.until(() -> !cache.isCached(uri) && !file.exists(), 20000);

            // A stored mark whose file went missing is cleared by the sync pass of the next start.
            TrackInfoTest.choose(screen, remote, 12);
            host.until(() -> cache.isCached(uri), 20000);
            // The file is removed while the cache still marks the track as stored.
            assertTrue(new File(cache.getCachePath(uri)).delete());
            controller.pause().stop();
            // Stopping and restarting the screen triggers the sync pass of the next start.
            controller.restart().resume();
            // The entry stays known to the cache, but its downloaded flag is cleared.
            host.until(() -> !cache.getItem(uri).downloaded, 20000);
            controller.pause().stop().destroy();
        }
    }
}
