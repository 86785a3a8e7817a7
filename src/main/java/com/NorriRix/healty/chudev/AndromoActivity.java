/*
 * Gives every screen one lifecycle skeleton: subclasses supply the layout, the toolbar switch, the
 * parent class names and the window-colour choice through abstract hooks, and onCreate and
 * onPostCreate call them in a fixed order. The nested ActivityHelper turns the parent names into a
 * startable activity by asking the package manager, and both the visibility of the Up arrow and
 * what Up does rest on that one lookup.
 */
package com.NorriRix.healty.chudev;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the screens. onCreate sets the content view through the setContentView() hook, makes the
 * layout's toolbar the action bar and shows Up when a parent screen can be started. After the
 * screen's own onCreate it hands the toolbar color to onToolbarSwatchReady and posts
 * onDelayedAdLoad.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Bound to the main looper, so the Runnable posted from onPostCreate runs on the UI thread
     * only after the current lifecycle callback has returned.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subclass hook must install the layout here, before any findViewById call, or the
        // toolbar lookup below finds nothing.
        setContentView();
        if( isToolbarEnabled() ) {
            // The layout themes the toolbar with ?attr/toolbar_theme.
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if( toolbar != null )
                setSupportActionBar(toolbar);
        }
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar is null when the theme has no action bar and no toolbar was
        // installed; Up is then never shown.
        if( actionBar != null && isParentReachable() )
            actionBar.setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Runs after the screen's onCreate, once its controls are inflated. Without a palette the
     * swatch is the theme's colorPrimary, which the toolbar shows, and -1 leaves the default to
     * the screen. A screen that handles the window color gets the status bar in the same color;
     * otherwise the window keeps the colors of the theme.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int toolbarColor = ThemeUtils.getAttributeColor(this, R.attr.colorPrimary);
        if( getHandleCustomWindowColor() )
            getWindow().setStatusBarColor(toolbarColor);
        onToolbarSwatchReady(toolbarColor, -1);
        handler.post(new Runnable() {
            @Override
            public void run() {
                // finish() may have been called during creation; the check keeps the ad hook from
                // running for a screen that is closing.
                if( !isFinishing() )
                    onDelayedAdLoad();
            }
        });
    }

    public void setToolbarTitle(int stringRes) {
        setTitle(stringRes);
    }

    /**
     * The screens inflate their menu themselves. The flag is not used.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Up starts the first parent screen that can be started, or finishes this one.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if( item.getItemId() == android.R.id.home ) {
            String parent = ActivityHelper.findParentClassName(this);
            if( parent != null ) {
                Intent intent = new Intent().setClassName(this, parent);
                // With CLEAR_TOP, a parent already on the back stack is brought forward and the
                // screens above it are closed instead of a second copy being stacked.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
            // The screen finishes even when no parent resolves, so Up without a parent behaves
            // like leaving.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Empty hook; onPostCreate posts it once creation has finished, and it runs only if the screen
     * is not finishing.
     */
    public void onDelayedAdLoad() {
    }

    protected void onToolbarSwatchReady(int toolbarColor, int swatchColor) {
    }

    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public static class ActivityHelper {

        /**
         * True when one of the screen's parent classes, other than the screen itself, is an
         * activity of this app that can be started. Only the material toolbar style exists.
         */
        public boolean isParentReachable(Activity activity, String style) {
            return findParentClassName(activity) != null;
        }

        static String findParentClassName(Activity activity) {
            if( !(activity instanceof AndromoActivity) )
                return null;
            String[] names = ((AndromoActivity) activity).getParentClassNamesArray();
            if( names == null )
                return null;
            for( String name : names ) {
                // Null entries and the screen's own class are skipped, so Up never restarts the
                // current screen.
                if( name == null || name.equals(activity.getClass().getName()) )
                    continue;
                Intent intent = new Intent().setClassName(activity, name);
                // resolveActivity returns null when no component matches the explicit class name,
                // for example one not declared in the manifest. Example: entries {null, own class,
                // X} give X when X resolves and null otherwise.
                if( activity.getPackageManager().resolveActivity(intent, 0) != null )
                    return name;
            }
            return null;
        }
    }
}
