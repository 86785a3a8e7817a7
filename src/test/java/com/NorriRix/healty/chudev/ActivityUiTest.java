/*
 * Each test opens a screen through open(), which creates a Host before building the activity. It
 * then drives the screen with Robolectric: menu clicks for Up and sharing, view lookups for
 * colors, and the row context menu for per-track sharing. The assertions check the started intent,
 * the finishing state, toolbar and control colors, and the latest toast. The sharing tests rely on
 * the first three rows of Audio503169's playlist: Morning Tone, Evening Tone and a remote track.
 */
package com.NorriRix.healty.chudev;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * AndromoActivity's part in the screens: title, Up, toolbar colours on the controls, sharing.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityUiTest {

    /** A screen whose only parent is a class that does not exist. */
    public static class Orphan extends Audio503180 {
        @Override
        public String[] getParentClassNamesArray() {
            // No class has this name, so the screen has no parent to offer Up for.
            return new String[] { "com.NorriRix.healty.chudev.NoSuchScreen" };
        }
    }

    /** Opens a screen with the app's services bindable, as on a device. */
    static <T extends AndromoActivity> T open(Class<T> screen) {
        // The Host object is dropped at once, so only what its construction does matters here.
        new Host();
        // setup() runs the activity through creation to a resumed, visible state, so the toolbar,
        // menu and bound views exist.
        return Robolectric.buildActivity(screen).setup().get();
    }

    private static boolean showsUp(AndromoActivity screen) {
        // Only the Up bit is tested, because other display options may be set as well.
        return (screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
    }

    @Test
    public void toolbarShowsTheTitleAndUpLeadsToTheParent() {
        Audio503180 screen = open(Audio503180.class);
        assertEquals(screen.getString(R.string.Audio503180_activity_title),
                ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
        assertTrue(showsUp(screen));
        // android.R.id.home is the id the toolbar's Up button reports as a menu item.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(Audio503169.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // Going Up both starts the parent and finishes this screen.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void noUpWithoutAReachableParent() {
        // activity_000_classes names Audio503169 alone, which is no parent of itself.
        assertEquals(false, showsUp(open(Audio503169.class)));
        assertEquals(false, showsUp(open(Orphan.class)));
    }

    @Test
    public void controlsTakeTheToolbarColours() {
        Audio503169 screen = open(Audio503169.class);
        assertEquals(0xFF3F51B5, ((ColorDrawable) screen.findViewById(R.id.music_controls).getBackground()).getColor());
        // The dark toolbar overlay: white text, secondary text at 70 % alpha.
        assertEquals(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN),
                ((ImageView) screen.findViewById(R.id.play)).getColorFilter());
        assertEquals(Color.WHITE, ((TextView) screen.findViewById(R.id.track_title)).getCurrentTextColor());
        // White passed through getSecondaryColor with the overlay's secondary alpha of 179 keeps
        // white RGB under alpha 0xB3.
        assertEquals(new PorterDuffColorFilter(0xB3FFFFFF, PorterDuff.Mode.SRC_IN),
                ((ImageView) screen.findViewById(R.id.indicator_shuffle)).getColorFilter());
    }

    @Test
    public void sharedTrackTextHasTitleTagsAndTheUrlOfARemoteTrack() {
        Audio503169 screen = open(Audio503169.class);
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        // getItem returns Object, hence the cast. The tags are set on the very item the adapter
        // shows, so the share text picks them up without a reload.
        AudioItem tagged = (AudioItem) adapter.getItem(1);
        tagged.album = "Tones";
        tagged.year = "2026";
        assertEquals("Listening to Morning Tone", shareTrack(screen, 0));
        // Tags are added as "(album, year)" after the title; row 0 has none, so its text is the
        // title alone.
        assertEquals("Listening to Evening Tone (Tones, 2026)", shareTrack(screen, 1));
        // A remote track's text ends with its full URL, built here from the content_server string.
        assertEquals("Listening to Remote Tone " + screen.getString(R.string.content_server)
                + "/audio/remote_tone.mp3", shareTrack(screen, 2));
    }

    @Test
    public void shareItemSharesTheCurrentTrack() {
        Audio503169 screen = open(Audio503169.class);
        // The toolbar share item sends the current track, not a chosen row.
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The bound service puts the list at its first track.
        assertEquals("Listening to Morning Tone", sent.getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    private static String shareTrack(Audio503169 screen, int position) {
        // ContextMenuBuilder gives a real menu that the screen fills just as it would for a long
        // press on the row.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        screen.onCreateRowContextMenu(menu, position);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // The item is matched by title so the test needs no menu ids; each match goes to the
            // screen's own handler, as a real selection would.
            if (item.getTitle().toString().equals(screen.getString(R.string.audio_context_menu_share)))
                screen.onContextItemSelected(item);
        }
        // getNextStartedActivity removes the intent it returns, so each call of shareTrack sees
        // only the share it just caused.
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }
}
