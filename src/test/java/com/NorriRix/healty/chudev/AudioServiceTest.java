/*
 * Plays tracks through the app's screens and AudioService, with ShadowMediaPlayer playing each
 * source for TRACK_MILLIS, unless one test schedules an error instead. open builds a screen and
 * waits for its rows. tapRow lays the list out so the row's view holder exists, then clicks it.
 * playFor moves the main looper's clock forward, which drives the player's scheduled events such
 * as completion. The tests check the service's state, playlist index, modes and notification
 * against the screen's views, its toasts and the cache map.
 */
package com.NorriRix.healty.chudev;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.time.Duration;

import content.ContentServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Playback through the screens and AudioService as the app joins them. ShadowMediaPlayer stands in
 * for the device's player: every data source lasts three seconds.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Tests advance TRACK_MILLIS + 100 to get past a track's end, e.g. 3100 ms for a 3000 ms
     * track.
     */
    private static final int TRACK_MILLIS = 3000;
    private static ContentServer server;
    private final Host host = new Host();
    /**
     * The screens' actions are checked on this instance through the whole test.
     */
    private final AudioService service = host.service(AudioService.class);

    @BeforeClass
    public static void startServer() throws IOException {
        server = ContentServer.start(8642);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void player() {
        // Set before each test, because playerErrorReachesTheTitle replaces the provider with one
        // that schedules an error.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
    }

    private <T extends Activity> T open(ActivityController<T> controller) {
        T screen = controller.setup().get();
        RecyclerView rows = screen.findViewById(R.id.recycler);
        host.until(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() > 0, 20000);
        return screen;
    }

    private void tapRow(Activity screen, int position) {
        RecyclerView rows = screen.findViewById(R.id.recycler);
        // Without scrolling, measuring and laying out, no view holder would exist for the
        // position, findViewHolderForAdapterPosition would return null, and the click line would
        // throw.
        rows.scrollToPosition(position);
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 800);
        rows.findViewHolderForAdapterPosition(position).itemView.performClick();
        host.until(service::isPlaying, 5000);
    }

    private void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        host.pump();
    }

    /** Lets the player run for a while. */
    private void playFor(int millis) {
        // Advances the clock by millis and runs everything due in that time, e.g. the completion
        // 3000 ms into a track.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.pump();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static boolean shown(Activity screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void tappedRowPlaysItsAssetAndPauses() {
        Audio503169 screen = open(Robolectric.buildActivity(Audio503169.class));
        tapRow(screen, 0);
        assertEquals("Morning Tone", text(screen, R.id.track_title));
        assertTrue(shown(screen, R.id.pause));
        assertFalse(shown(screen, R.id.play));
        assertFalse(service.isStreaming());
        assertEquals("Morning Tone", shadowOf(service).getLastForegroundNotification()
                .extras.getString(Notification.EXTRA_TITLE));

        playFor(1000);
        click(screen, R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertTrue(shown(screen, R.id.play));
        // Pausing leaves the foreground state while the notification's earlier title stays checked
        // above.
        assertTrue(shadowOf(service).isForegroundStopped());
        int position = service.getCurrentPosition();
        playFor(600);
        // 600 ms after the pause the current-time view is hidden. Earlier or later it may be
        // showing.
        assertFalse("the time blinks while paused", shown(screen, R.id.time_current));
        assertTrue(position >= 1000);

        click(screen, R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertTrue(service.getCurrentPosition() >= position);

        click(screen, R.id.next);
        host.until(service::isPlaying, 5000);
        assertEquals("Evening Tone", text(screen, R.id.track_title));
        assertEquals(1, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void endOfListStopsWithRepeatOffAndWrapsWithRepeatAll() {
        Audio503169 screen = open(Robolectric.buildActivity(Audio503169.class));
        // Row 3 is the last track: with repeat off, playback stops there and the index stays 3.
        tapRow(screen, 3);
        playFor(TRACK_MILLIS + 100);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertTrue(shown(screen, R.id.play));
        assertEquals(3, service.getPlaylist().getCurrentIndex());

        click(screen, R.id.indicator_repeat);
        // Two clicks here reach ALL_TRACKS, so the end of row 3 wraps to index 0.
        click(screen, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        tapRow(screen, 3);
        playFor(TRACK_MILLIS + 100);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertEquals("Morning Tone", text(screen, R.id.track_title));

        // One track repeats the track that ended.
        click(screen, R.id.indicator_repeat);
        click(screen, R.id.indicator_repeat);
        // With the mode after two more clicks, the track that ended starts again: the index stays
        // 0 and playback goes on.
        playFor(TRACK_MILLIS + 100);
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void shuffleAndRepeatAreStoredAndRestored() {
        ActivityController<Audio503169> first = Robolectric.buildActivity(Audio503169.class);
        Audio503169 screen = open(first);
        click(screen, R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(screen, R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        // The first screen is torn down fully before the new service and screen are built, so the
        // modes can only come from what was stored.
        first.pause().stop().destroy();

        // A new screen and a new service: the screen's list brings the stored modes along.
        Host next = new Host();
        AudioService restarted = next.service(AudioService.class);
        // Built with setup() instead of open, so the test waits for the service's playlist rather
        // than for rows.
        Audio503169 again = Robolectric.buildActivity(Audio503169.class).setup().get();
        next.until(() -> restarted.getPlaylist() != null, 20000);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, restarted.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, restarted.getRepeatMode());
        // The options menu shows the restored modes as checked items.
        assertTrue(shadowOf(again).getOptionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(shadowOf(again).getOptionsMenu().findItem(R.id.repeat_mode_single).isChecked());
    }

    /**
     * "Download & play" on one screen while another screen's list plays: the download's play
     * intent names a list the service does not hold, so the service has its manager load it and
     * then plays the downloaded file from the cache.
     */
    @Test
    public void downloadAndPlayLoadsTheListTheServiceDoesNotHold() {
        Audio503180 other = open(Robolectric.buildActivity(Audio503180.class));
        tapRow(other, 0);
        Playlist otherList = service.getPlaylist();

        ActivityController<Audio503182> controller = Robolectric.buildActivity(Audio503182.class);
        Audio503182 screen = open(controller);
        // The item is passed straight to onContextItemSelected, with no menu shown, so the test
        // sets its id and group by hand.
        RoboMenuItem downloadAndPlay = new RoboMenuItem(2);
        downloadAndPlay.setGroupId(11);
        screen.onContextItemSelected(downloadAndPlay);
        // Pausing and stopping the screen means the load and playback below do not rely on that
        // screen staying in front.
        controller.pause().stop();

        // Waits until playback has moved off the first screen's list, with 20000 as the limit.
        host.until(() -> service.isPlaying() && !service.getPlaylist().isSameAs(otherList), 20000);
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        assertEquals("Remote Tone", service.getNowPlayingText());
        assertFalse(service.isStreaming());
        // The loaded list is the download screen's, not the list that was playing.
        assertEquals("Audio503182/playlist_942553_798291_503182", service.getPlaylist().folder);

        // A cached track keeps where it stopped and starts there again.
        playFor(1000);
        Application app = RuntimeEnvironment.getApplication();
        // Stop and play go to the service through app.startService. host.pump delivers them.
        app.startService(new Intent(service.getStopAction(), null, app, AudioService.class));
        host.pump();
        assertTrue(service.isStopped());
        app.startService(new Intent(service.getPlayAction(), null, app, AudioService.class)
                .putExtra("com.NorriRix.healty.chudev.extra.TRACK_INDEX", 2));
        host.until(service::isPlaying, 5000);
        // After about 1000 ms of play, the track resumes at or beyond that point.
        assertTrue(service.getCurrentPosition() >= 1000);
        // Played to its end, it starts from the beginning next time.
        String uri = service.getCurrentItem().uri;
        // From at least 1000 ms, another TRACK_MILLIS passes the 3000 ms end, and the map then
        // stores position 0 for the track.
        playFor(TRACK_MILLIS);
        assertEquals(0, AudioCacheService.getCacheMap("Audio503182_cache.dat").getItem(uri).savedPosition);
    }

    @Test
    public void playerErrorReachesTheTitle() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0);
            // The error fires 500 ms into any source, so playFor(600) passes it while the track is
            // still running.
            info.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
            return info;
        });
        Audio503169 screen = open(Robolectric.buildActivity(Audio503169.class));
        tapRow(screen, 1);
        playFor(600);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        // The title shows the resource text formatted with the track name and the error code.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.audio_service_error,
                "Evening Tone", MediaPlayer.MEDIA_ERROR_SERVER_DIED), text(screen, R.id.track_title));
        assertTrue(shown(screen, R.id.play));
    }
}
