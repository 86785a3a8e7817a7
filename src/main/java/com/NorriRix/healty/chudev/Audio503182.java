/*
 * Shows one audio playlist and controls its playback through a bound AudioService, with a bound
 * AudioCacheService for downloads and saved positions. The list is either built directly from
 * resource arrays or loaded, expanded and saved by Audio503182_PlaylistManager;
 * PlaylistManagerReceiver turns that manager's broadcasts into a new playlist, which
 * attachPlaylist hands to the service. Service broadcasts, a once-a-second runnable and
 * updateControls keep the seek bar, times, title and buttons in step, but only while
 * isPlayingThisPlaylist holds. onStart binds and registers receivers; onStop saves, unbinds and
 * unregisters.
 */
package com.NorriRix.healty.chudev;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the transport buttons and mode indicators, and the
 * adapter reports row taps and row context menus back to it through the two PlaylistAdapter
 * interfaces.
 */
public class Audio503182 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextListener {

    /**
     * Ids of the managed dialogs passed to showDialog and removeDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    /**
     * Showing this id is what starts a fetch: onPrepareDialog launches the task for whatever item
     * gettingTrackInfo holds at that moment.
     */
    static final int DIALOG_TRACK_INFO_PROGRESS = 3;
    /**
     * Request code for the write-settings screen, checked in onActivityResult.
     */
    private static final int WRITE_SETTINGS_CODE = 50;

    private static boolean debugMode = true;
    /**
     * Shared by every instance of this screen and used here only for isParentReachable.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    /**
     * Set in onCreate. onStart registers the three receivers through it and onStop unregisters
     * them, so it must exist before onStart runs.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Last swatch color passed to onToolbarSwatchReady, used as the background of the music
     * controls.
     */
    private int toolbarColor;

    /**
     * Created in onCreate and read without a further check by playTrackAt, updateControls, onClick
     * and the receivers, so those paths assume onCreate has already run.
     */
    protected RecyclerView recyclerView;
    /**
     * Its first fully visible row is saved by savePlaylistState and scrolled back to by
     * refreshPlaylistAdapter.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * The list this screen shows. onServiceConnected can swap it for the service's own instance,
     * and PlaylistManagerReceiver for a freshly loaded one. Code therefore compares lists with
     * isSameAs rather than by reference.
     */
    Playlist playlist;

    /**
     * Refresh menu entry. It is null until onCreateOptionsMenu runs, or when refresh does not
     * apply; while it is null, beginRefreshSpinner only parks the request.
     */
    private MenuItem refreshItem;
    /**
     * progressWhenReady: a spinner was requested before refreshItem existed. needRefresh: the
     * refresh menu entry is shown. Both are kept in instance state.
     */
    private boolean progressWhenReady;
    private boolean needRefresh;

    /**
     * Inflated fresh each time onCreateDialog builds DIALOG_TRACK_INFO. onPrepareDialog fills its
     * views and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    /**
     * Contents of the track-info dialog. showTrackInfo writes them, onPrepareDialog reads them,
     * and they are saved and restored with instance state.
     */
    int trackInfoScrollY;
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * Item whose info is being fetched. It is non-null while the progress dialog's fetch runs, and
     * it is restored so the fetch can start again.
     */
    AudioItem gettingTrackInfo;
    /**
     * The running fetch for gettingTrackInfo: a MetadataLoadTask, ArtworkLoadTask or
     * LyricsLoadTask started in onPrepareDialog. The progress dialog's cancel listener and
     * onDestroy cancel it with interruption.
     */
    BaseFetchTask trackInfoTask;

    /**
     * True from when the info dialog is filled until OK or cancel closes it. onPrepareDialog fills
     * the views only while it is set, and onCreate uses it to choose a zero maximum age for the
     * playlist load.
     */
    boolean showingTrackInfo;

    /**
     * URL for which stream metadata is not fetched again. It is compared in isNewBadHtml and kept
     * across restarts under "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays need the manager service to build the list. It chooses between
     * the load, expand and save paths and the direct build in onCreate, and it gates the work in
     * onRestart and onStop.
     */
    private boolean playlistIsExpandable;

    /**
     * When set, the next service connection or adapter refresh starts track 0 if nothing else is
     * requested; both paths clear it once they have acted.
     */
    boolean autoPlayPending;
    private boolean configRetained;

    // Permission request codes, one per sound type.
    private static final int REQUEST_RINGTONE     = 1;
    /**
     * The code doubles as the request code of ActivityCompat.requestPermissions, so
     * onRequestPermissionsResult maps it straight back to a sound type.
     */
    private static final int REQUEST_NOTIFICATION = 2;
    private static final int REQUEST_ALARM        = 3;

    /**
     * -1 means no action is waiting for a permission result. pendingAction holds a playlist
     * position.
     */
    int pendingRequestCode = -1;
    /**
     * Both pending fields are plain fields and are not written to instance state, so after the
     * activity is recreated they read -1 again.
     */
    int pendingAction = -1;

    /**
     * Context-menu group ids. The item id of each entry holds the playlist position.
     */
    private static final int MENU_GROUP_SET_RINGTONE     = 1;
    /**
     * Every menu entry for a row uses the row's position as its item id, so one group id per
     * action is enough to dispatch.
     */
    private static final int MENU_GROUP_SET_NOTIFICATION = 2;
    private static final int MENU_GROUP_SET_ALARM        = 3;
    private static final int MENU_GROUP_SHARE_TRACK      = 4;
    private static final int MENU_GROUP_TRACK_INFO       = 6;

    /**
     * These groups appear only for rows that have an item; the four cache entries appear only when
     * that item is cacheable.
     */
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY   = 11;
    private static final int MENU_GROUP_DOWNLOAD            = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD     = 13;
    private static final int MENU_GROUP_PLAY                = 14;
    private static final int MENU_GROUP_PLAY_NOW            = 15;
    private static final int MENU_GROUP_PAUSE               = 16;
    private static final int MENU_GROUP_STOP                = 17;
    private static final int MENU_GROUP_RESET_POSITION      = 18;
    private static final int MENU_GROUP_DELETE_CACHED       = 19;

    /**
     * Set once in onCreate while it is still -1.
     */
    private int appNameId = -1;

    private PlayerType playbackMode = PlayerType.STREAM;

    /**
     * Created lazily by showToast and then reused for every later message.
     */
    private Toast toast = null;

    /**
     * Tint colors for the controls. Both start alike and are reset by applyThemeColors.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * serviceStarted is set as soon as a bind is requested; serviceBound is set only once
     * connected.
     */
    boolean serviceBound = false;
    private boolean serviceStarted = false;

    /**
     * Feature switches for the context-menu entries. Each is checked both when the menu is built
     * and again when the entry is chosen.
     */
    private boolean ringtoneEnabled     = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled        = true;
    private boolean shareEnabled        = true;

    /**
     * When false, onCreateOptionsMenu removes the share action from the options menu.
     */
    private boolean showShareAction     = true;
    /**
     * Visibility that the next blink tick applies to the time label; each tick applies it and then
     * flips it.
     */
    boolean blinkVisible = false;

    /**
     * Taken from the binder in onServiceConnected and cleared in onDestroy. Every use first tests
     * it for null or relies on isPlayingThisPlaylist, which does.
     */
    AudioService audioService;
    /**
     * Holds bindService's return value from onStart, so it is true from the moment the bind is
     * accepted, not only after the connection arrives. onStop unbinds whenever it is true.
     */
    boolean cacheServiceBound;
    /**
     * Null until the cache connection completes. Download and delete then fall back to sending an
     * intent to AudioCacheService, while cancel and reset-position do nothing without it.
     */
    AudioCacheService audioCacheService;
    /**
     * Also carries the error and refresh tasks posted from onPrepareDialog. prepareTrackInfo
     * empties it wholesale, so nothing unrelated to track info should be posted here.
     */
    private final Handler handler = new Handler();
    /**
     * Non-null from the start of a sync pass until onStop clears it. It is not cleared when a pass
     * finishes, so each start of the screen runs at most one pass.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * -1 until onCreate reads the display rotation.
     */
    private int displayRotation = -1;

    // Track index to play automatically once the playlist and the service are ready.
    int autoPlayTrack = -1;

    PendingTask pendingConnection;

    /**
     * Cached seek bar. Its maximum is the service's duration and its progress the current
     * position. onStop drops the reference and updateControls looks it up again.
     */
    SeekBar seekBar;
    /**
     * Label for the current time; it is also the view that blinks while the track is paused.
     */
    TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * A null value allows updateControls to rewrite the title from the service. playTrackAt and
     * onStop clear it for exactly that reason.
     */
    private TextView trackTitleView;
    /**
     * Looked up lazily by updatePlayPauseButtons and onCreate; at any time only one of the two is
     * visible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Last text passed to setTrackTitle. Comparing it with R.string.no_track tells whether a real
     * title is currently shown.
     */
    String statusText;

    /**
     * Each receiver field is non-null exactly while that receiver is registered with
     * localBroadcastManager.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    
    /**
     * Binding to the audio service. On connect the activity either adopts the service's playlist
     * or hands its own to the service. It then runs any auto-play that was waiting for the
     * service.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds only a reference, and get() can return null. That is why later
            // steps test audioService before use.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            // Set even when the reference came back null, so code that tests serviceBound alone
            // can still meet a null audioService.
            serviceBound = true;
            // This sync runs before the playlist handoff below, so it sees the service's list as
            // it was when the connection arrived.
            updateControls();
            // Reconnecting to a paused track of this list restarts the paused-state blink of the
            // time label.
            if( audioService != null && isPlayingThisPlaylist() ) {
                AudioService.PlaybackState state = audioService.getState();
                if( state == AudioService.PlaybackState.Paused ) {
                    if( blinkTimer != null ) blinkTimer.start();
                }
            }
            if( playlist != null && audioService != null ) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if( servicePlaylist != null && servicePlaylist.size() != 0 ) {
                    // When the service already holds a list that is the same as ours, the field
                    // switches to the service's instance. The index and state shown here are then
                    // the ones the service updates.
                    if( playlist.isSameAs(servicePlaylist) ) {
                        playlist = servicePlaylist;
                        // Every path in this class that gives the service a playlist also resets
                        // startPosition to 0 and turns off resume-on-load; keep these steps
                        // together.
                        audioService.startPosition = 0;
                        audioService.setResumeOnLoad(false);
                        // The adapter is pointed at the same instance, so rows show the index and
                        // state that the service updates.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if( adapter != null )
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else {
                    // The service has no list or an empty one, so it takes ours.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumeOnLoad(false);
                }
                // An explicit track from the launching intent wins over the generic pending flag.
                // Both are cleared, so a request auto-plays at most once.
                if( autoPlayTrack >= 0 ) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if( autoPlayPending ) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // The indicators are refreshed from the stored preferences, so they match what the
            // options menu shows.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
            startCacheSync();
        }
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag changes; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Binding to the cache service. On connect it is pointed at the shared cache file and at this
     * activity's own cache file.
     */
    private final ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            // onStart has already set this from bindService's return value; the connection sets it
            // again.
            cacheServiceBound = true;
            // The shared cache file is merged before this screen's own file becomes the current
            // one.
            audioCacheService.mergeCache("audio_cache.dat");
            audioCacheService.setCurrentFile("Audio503182_cache.dat");
            startCacheSync();
        }
        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // Losing the cache service also drops any queued work that needed it.
            pendingConnection = null;
        }
    };

    /**
     * Runs a CacheSyncTask pass once both services are connected, whichever connects last.
     */
    void startCacheSync() {
        // The null check on cacheSyncTask means a call made while a pass exists starts nothing,
        // even when the other connection arrives later.
        if( serviceBound && audioCacheService != null && cacheSyncTask == null ) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Each tick flips the current-time view between visible and invisible. blinkVisible is toggled
     * after use, so successive ticks alternate.
     */
    BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        public void run() {
            if( currentTimeView != null ) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Moves the seek bar once a second. It reposts itself only while the service is playing, so it
     * stops on its own after pause, stop or the end of a track.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if( audioService != null ) {
                if( seekBar != null ) {
                    // The position uses the same units as the seek bar's maximum, which
                    // updateControls sets from getDuration.
                    int progress = audioService.getCurrentPosition();
                    // A position of -1 means the service has none, and the label falls back to
                    // "0:00".
                    if( progress != -1 ) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormat.format(progress));
                    }
                    else {
                        // -1 is still handed to setProgress; ProgressBar clamps it to the bar's
                        // minimum of 0.
                        seekBar.setProgress(progress);
                        setCurrentTime("0:00");
                    }
                    if( audioService.isPlaying() )
                        seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Builds the share text for one item: the title, then whichever of album, artist and year are
     * non-empty, in that order, inside parentheses. Remote items get their URL appended after a
     * space. Example: a local item with title "Intro", artist "Band" and no album or year gives
     * "Intro (Band)". With no title the URL alone is used. The result is always wrapped in
     * R.string.listening_to, even when the inner text is empty.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if( item != null ) {
            String title = item.title;
            // Tags are joined with a comma and a space, in the order album, artist, year. Title
            // "Intro", album "A", artist "B" and year "2000" give "Intro (A, B, 2000)".
            if( title != null && title.length() > 0 ) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // With no tags at all, the text is the bare title, for example "Intro".
                if( hasAlbum || hasArtist || hasYear ) {
                    text = title + " (";
                    if( hasAlbum ) {
                        text += album;
                        if( hasArtist )
                            text += ", " + artist;
                        if( hasYear )
                            text += ", " + year;
                    }
                    else if( hasArtist ) {
                        text += artist;
                        if( hasYear )
                            text += ", " + year;
                    }
                    else if( hasYear ) {
                        text += year;
                    }
                    text += ")";
                }
                else {
                    text = title;
                }
                // Only items whose hasShareableUri is true get the URL. Title "Intro" and uri "u"
                // with no tags give "Intro u".
                if( item.hasShareableUri() ) {
                    if( text.length() > 0 ) text += " ";
                    text += item.uri;
                }
            }
            else {
                // Without a title the tags are ignored entirely, even when artist or album is set;
                // only the uri can be used.
                String url = item.uri;
                if( url != null && url.length() > 0 )
                    text = item.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Runs a ringtone-type action once write-external-storage is granted. requestCode must be
     * REQUEST_RINGTONE, REQUEST_NOTIFICATION or REQUEST_ALARM, and action is the playlist
     * position. Both are kept in the pending fields because the grant arrives later, in
     * onRequestPermissionsResult.
     */
    private void requestPermissionAndSet(int requestCode, int action) {
        // These are stored before any branch, so the dialog listener and the later result callback
        // both read the same values.
        pendingRequestCode = requestCode;
        pendingAction = action;
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int checkResult = android.support.v4.content.ContextCompat.checkSelfPermission(this, permission);
        // A missing grant takes one of two paths, with or without a rationale dialog, and both end
        // in onRequestPermissionsResult.
        if( checkResult != PackageManager.PERMISSION_GRANTED ) {
            // When the system advises showing a rationale, the user first sees a confirm dialog.
            // Only its positive button leads on to the system request.
            if( ActivityCompat.shouldShowRequestPermissionRationale(this, permission) ) {
                // This method is also re-entered from onActivityResult, so this dialog can follow
                // straight after the write-settings screen.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch( which ) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request reuses pendingRequestCode, which still holds
                                        // requestCode unless a cancel cleared it while the dialog
                                        // was open.
                                        ActivityCompat.requestPermissions(Audio503182.this,
                                           new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                           pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    // Negative, any other button, and cancel all drop the pending
                                    // action, so a later grant cannot apply an old position.
                                    default:
                                        pendingRequestCode = -1;
                                        pendingAction = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingAction = -1;
                            }
                        });
            }
            else {
                // The request code is the sound type's code, so onRequestPermissionsResult can
                // tell which type to set when the grant arrives.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            // Permission is already held: the action is applied at once and the pending state
            // cleared, since no result callback will follow.
            switch( requestCode ) {
                case REQUEST_RINGTONE:
                    setRingtoneOf(action, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION:
                    setRingtoneOf(action, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM:
                    setRingtoneOf(action, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // The pending fields are cleared after the action, so a stray result callback later
            // finds nothing to apply.
            pendingRequestCode = -1;
            pendingAction = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist. maxAge is in
     * milliseconds. Callers pass 0, or 24 * 60 * 60 * 1000 = 86,400,000 (one day).
     */
    private void startPlaylistLoad(long maxAge) {
        // The intent names the manager class explicitly, so the action string only selects the
        // operation.
        Intent intent = new Intent("com.NorriRix.healty.chudev.Audio503182.PlaylistManager.action.LOAD",
                null, this, Audio503182_PlaylistManager.class);
        intent.putExtra("com.NorriRix.healty.chudev.PlaylistManager.extra.FILENAME",
                "Audio503182_playlist.json");
        // A maxAge of 0 always loads afresh; callers use it when restoring track info.
        intent.putExtra("com.NorriRix.healty.chudev.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        // PlaylistManagerReceiver handles the loaded and not-loaded broadcasts, and a not-loaded
        // one leads on to startPlaylistExpand.
        startService(intent);
    }

    /**
     * Fills the track-info fields from a finished metadata lookup and shows the dialog. The task
     * and item references are cleared first, so a later cancel of the progress dialog finds
     * nothing to cancel. The rest is posted to the handler, which was created on the main thread
     * with the activity. Dialog calls therefore run on the UI thread, whichever thread calls this.
     */
    void showTrackInfo(final AudioItem item, final LoadResult loadResult) {
        // Clearing these first means a cancel of the progress dialog that races with this result
        // finds no task and tears nothing down.
        trackInfoTask = null;
        gettingTrackInfo = null;
        if( handler != null ) {
            handler.post(new Runnable() {
                public void run() {
                    // The progress dialog is removed, not just dismissed, so the next showDialog
                    // builds a fresh one and onPrepareDialog starts a new fetch.
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    String shoutcast = "";
                    // LoadResult.empty() is compared by reference. Only a real result adds the
                    // stream title and the listener figures.
                    if( loadResult != null && loadResult != LoadResult.empty() ) {
                        // line.separator is "\n" on Android, so each section of the extra info
                        // starts on its own line.
                        String separator = System.getProperty("line.separator");
                        String shoutcastTitle = loadResult.getSongTitle();
                        // A non-empty stream title goes under the item title after a blank line:
                        // "Radio" and "Song" give "Radio", then an empty line, then "Song".
                        if( shoutcastTitle.length() > 0 ) {
                            infoTitle = item.title + separator + separator + shoutcastTitle;
                        }
                        else {
                            infoTitle = item.title;
                        }
                        // A non-zero status counts as online.
                        shoutcast =
                                (loadResult.serverStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) +
                                separator +
                                getString(R.string.metadata_current_listeners, loadResult.currentListeners, loadResult.uniqueListeners) +
                                separator +
                                getString(R.string.metadata_peak_listeners, loadResult.peakListeners) +
                                separator +
                                getString(R.string.metadata_max_listeners, loadResult.maxListeners) +
                                separator +
                                getString(R.string.metadata_bitrate, loadResult.bitrate);
                    }
                    else {
                        infoTitle = item.title;
                    }
                    // The extra info holds five lines: online or offline status, current and
                    // unique listeners, peak, maximum and bitrate, each one a resource string with
                    // its numbers filled in.
                    infoShoutcast = shoutcast;
                    // Artist, album and year are blanked so values from an earlier track do not
                    // show. onPrepareDialog hides those sections when they are empty.
                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";
                    infoDescription = item.description;
                    // A new result always opens at the top, unlike a dialog restored from saved
                    // state.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // The fields above are written before showDialog, because onPrepareDialog
                    // reads them while the dialog is being shown.
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Ends the pending fetch as showTrackInfo does first, and drops track-info tasks still queued
     * on the handler, which carries only those.
     */
    void prepareTrackInfo() {
        trackInfoTask = null;
        gettingTrackInfo = null;
        // A null token removes every callback and message posted to this handler.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * The dialog opens at its top. onPrepareDialog copies the fields into its views.
     */
    void refreshTrackInfoViews() {
        // onPrepareDialog posts a scroll to this offset, so 0 opens the dialog at the top.
        trackInfoScrollY = 0;
    }

    /**
     * Nothing to do: showDialog(DIALOG_TRACK_INFO) follows and onPrepareDialog updates the dialog.
     */
    void updateTrackInfoDialog() {
    }

    /**
     * Applies a repeat mode everywhere it is kept: the service, the local playlist, the indicator
     * and the REPEAT_MODE preference. commit() writes synchronously, so getRepeatMode sees the new
     * value at once. A toast appears only for a non-empty message; menu paths pass null.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The service is updated first, so playback follows at once. The indicator and preference
        // are updated even when neither a service nor a list exists.
        if( audioService != null )
            audioService.setRepeatMode(mode);
        if( playlist != null )
            playlist.repeatMode = mode;
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();
            if( editor != null ) {
                // Stored by enum name, which getRepeatMode reads back with valueOf. Renaming a
                // constant would make old stored values throw there.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if( message != null && message.length() > 0 )
            showToast(message);
    }

    /**
     * SHUFFLE only recolors the button and keeps the drawable already set.
     */
    void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        // Looked up on every call rather than cached, so it works before and after the controls
        // are inflated.
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if( button != null ) {
            switch( mode ) {
                case SEQUENTIAL:
                    // SEQUENTIAL resets the icon and applies the dim inactive tint.
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to both the local list and the service's list, and stores it under
     * PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // Switching to SEQUENTIAL only changes the mode; nothing here restores an earlier order.
        if( playlist != null ) {
            playlist.shuffleMode = mode;
            if( mode == Playlist.ShuffleMode.SHUFFLE )
                playlist.shuffle();
        }
        // The service list is looked up independently, because it may be a different object from
        // playlist, or the same one.
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if( servicePlaylist != null ) {
            servicePlaylist.shuffleMode = mode;
            if( mode == Playlist.ShuffleMode.SHUFFLE ) {
                // The service list is reshuffled only when its order differs from the local one.
                // After onServiceConnected both fields can be the same object, and a second
                // shuffle would replace the order just set.
                if( playlist == null || !servicePlaylist.hasSameOrder(playlist) )
                    servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();
            if( editor != null ) {
                // Stored by enum name for getShuffleMode's valueOf, in the same file as the repeat
                // mode.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if( message != null && message.length() > 0 )
            showToast(message);
    }

    /**
     * Icon and tint show the mode: the plain repeat icon with the inactive tint for OFF, the
     * repeat-one icon with the active tint for ONE_TRACK, and the plain icon with the active tint
     * for ALL_TRACKS.
     */
    void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if( view != null ) {
            switch( mode ) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int colorPrimary = ThemeUtils.getAttributeColor(this, R.attr.colorPrimary);
                    view.setColorFilter(colorPrimary);
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Confirm dialog. The same listener receives both buttons and tells them apart by its which
     * argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // Dismissing without pressing a button, for example with back, calls cancelListener rather
        // than listener.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Exactly one of play and pause is visible. Passing false always shows play. Passing true
     * shows pause only while this activity's playlist is the one in the service.
     */
    void updatePlayPauseButtons(boolean playing) {
        // Passing the service's isPlaying still shows play when the service is busy with another
        // screen's list.
        boolean isPlaying = playing && isPlayingThisPlaylist();
        if( playButton == null )
            playButton = (ImageButton) findViewById(R.id.play);
        if( playButton != null ) {
            if( isPlaying )
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if( pauseButton == null )
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if( pauseButton != null ) {
            if( isPlaying )
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * False when the cache service is not connected or the path is null or empty. Otherwise it
     * checks for the file at the service's cache path.
     */
    boolean isCachedFilePresent(String path) {
        // The cache service maps a stored file name to a full path, and only that path is checked
        // on disk.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachePath(path)).exists();
    }

    /**
     * True for any non-null URL other than the one stored in lastBadHtml. A null lastBadHtml makes
     * every non-null URL count as new.
     */
    boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Named preference file that holds REPEAT_MODE and PLAYLIST_MODE.
     * Scroll position and player state go to getPreferences instead, which is private to this
     * activity.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences( "com.NorriRix.healty.chudev.AudioActivity", MODE_PRIVATE );
    }

    /**
     * The stored preference outranks the mode on the list or in the service. The indicators, the
     * options menu and each new list all take their mode from here.
     */
    Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = null;
        // A stored name that is not a RepeatMode constant makes valueOf throw
        // IllegalArgumentException. Because the default is OFF's name, mode stays null only when
        // there are no preferences.
        if( prefs != null )
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        if( mode == null )
            mode = playlist != null ? playlist.repeatMode : audioService != null ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
        return mode;
    }

    Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = null;
        // Same rule as getRepeatMode: an unknown stored name throws, and the fallback chain is
        // reached only without preferences.
        if( prefs != null )
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        if( mode == null )
            mode = playlist != null ? playlist.shuffleMode : audioService != null ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
        return mode;
    }

    /**
     * Starts playback at one position. The playlist index is set first. The item comes from the
     * adapter, so nothing plays for a position the adapter cannot supply, or while the service is
     * not connected.
     */
    void playTrackAt(int position) {
        // The index is set before the item lookup, so the list keeps the new position even when
        // nothing ends up playing.
        if( playlist != null )
            playlist.setCurrentIndex(position);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The adapter supplies the item only as a check; the service receives the position, not
        // the item.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if( item != null ) {
            if( audioService != null ) {
                // Our list replaces whatever the service held, including another screen's list.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setResumeOnLoad(false);
                // The play action string comes from the service itself, and the explicit component
                // is the service's own class.
                Intent svc = new Intent(audioService.getPlayAction(), null, Audio503182.this, audioService.getClass());
                svc.putExtra("com.NorriRix.healty.chudev.extra.TRACK_INDEX", position);
                // The track index extra tells the service which entry of the list just handed over
                // to start.
                startService(svc);
                // Dropping the cached title view makes updateControls look it up again and rewrite
                // the title from the service.
                trackTitleView = null;
                // When not yet bound, this binds now, and the connection callback then calls
                // updateControls.
                if( !serviceBound ) {
                    serviceStarted = true;
                    // BIND_AUTO_CREATE creates the service if it is not running; onStop later
                    // releases this binding.
                    bindService(svc, serviceConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updateControls();
                }
            }
        }
    }

    void setCurrentTime(String time) {
        if( currentTimeView == null )
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if( currentTimeView != null )
            currentTimeView.setText(time);
    }

    /**
     * Remembers the first fully visible row. -1 (no fully visible row) is stored as 0. Player
     * state and current index are added only when a playlist exists.
     */
    private void savePlaylistState() {
        // Nothing is saved before onCreate has created the layout manager.
        if( layoutManager != null  ) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if( listIndex == RecyclerView.NO_POSITION )
                listIndex = 0;
            // This preference file is private to the activity; refreshPlaylistAdapter reads
            // listIndex back from it.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if( prefs != null ) {
                SharedPreferences.Editor editor = prefs.edit();
                if( editor != null ) {
                    editor.putInt("listIndex", listIndex);
                    if( playlist != null ) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the value is on disk before onPause returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service's list is the same as ours. Most UI updates and all service
     * broadcasts depend on this.
     */
    boolean isPlayingThisPlaylist() {
        // isSameAs compares list identity rather than object reference, so a freshly loaded copy
        // of the same list still counts.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Throws IllegalArgumentException for anything other than the three RingtoneManager types.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch( ringtoneType ) {
            // Each type maps to the resource used in the set-ringtone error toasts.
            case RingtoneManager.TYPE_RINGTONE:     resId = R.string.ringtone;           break;
            case RingtoneManager.TYPE_NOTIFICATION: resId = R.string.notification_sound;  break;
            case RingtoneManager.TYPE_ALARM:        resId = R.string.alarm_sound;        break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * Before API 23 (M) there is no runtime write-settings grant, so this is always true there.
     */
    private boolean canWriteSettings() {
        // Settings.System.canWrite reports the write-settings grant the user gave on the system
        // settings page.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * Sends the user to the system write-settings screen. The pending code and position are kept
     * until onActivityResult with WRITE_SETTINGS_CODE, which re-enters requestPermissionAndSet.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int action) {
        pendingRequestCode = requestCode;
        pendingAction = action;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch( which ) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // ACTION_MANAGE_WRITE_SETTINGS with a package uri opens the
                                // write-settings page for this package only.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                Uri uri = Uri.parse("package:com.NorriRix.healty.chudev");
                                intent.setData(uri);
                                // The result returns under WRITE_SETTINGS_CODE whatever the user
                                // chose there; onActivityResult checks canWrite again instead of
                                // trusting the result code.
                                startActivityForResult(intent, WRITE_SETTINGS_CODE);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingAction = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingAction = -1;
                    }
                });
    }

    /**
     * A missing TelephonyManager is treated as having phone service. Only PHONE_TYPE_NONE counts
     * as none.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // PHONE_TYPE_NONE is the value reported by devices without a telephony radio.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * position is a playlist index. The checks run in order: external storage mounted, playlist
     * present, index valid, not a live stream, and, for TYPE_RINGTONE, phone service. Each failure
     * shows a long toast. On success the item, folder and type go to SetRingtoneService.
     */
    private void setRingtoneOf(int position, int ringtoneType) {
        String externalStorageState = Environment.getExternalStorageState();
        // Storage is checked first, so without mounted storage none of the other checks run.
        if( Environment.MEDIA_MOUNTED.equals(externalStorageState) ) {
            if( playlist != null ) {
                // isValidIndex guards getItem. A position that no longer exists, for example after
                // a shorter list was loaded, gives the could-not-get-item toast.
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if( item != null ) {
                    // Live streams are refused for every sound type, before the phone check.
                    if( item.trackType.isLiveStream() ) {
                        String notOnlineStream = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, notOnlineStream, Toast.LENGTH_LONG).show();
                    }
                    else if( !hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE ) {
                        // Only the ringtone type needs phone service; notification and alarm
                        // sounds are set on any device.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent svc = new Intent(this, SetRingtoneService.class);
                        svc.putExtra("com.NorriRix.healty.chudev.SetRingtoneService.AUDIO_ITEM", item);
                        svc.putExtra("com.NorriRix.healty.chudev.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        svc.putExtra("com.NorriRix.healty.chudev.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        // SetRingtoneService does the work; its RINGTONE_SET and ERROR broadcasts
                        // match the filter of SetRingtoneReceiver.
                        startService(svc);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String msg = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The playlist is staged in the manager's static holder before the service starts, because the
     * intent carries only the file name.
     */
    void savePlaylist() {
        Intent intent = new Intent("com.NorriRix.healty.chudev.Audio503182.PlaylistManager.action.SAVE",
                null, this, Audio503182_PlaylistManager.class);
        intent.putExtra("com.NorriRix.healty.chudev.PlaylistManager.extra.FILENAME",
                "Audio503182_playlist.json");
        // The static holder is filled before startService, so the playlist is already in place
        // when the intent is handled.
        Audio503182_PlaylistManager.setLoadedPlaylist(playlist);
        // onStop calls this only when no save or expand is already running.
        startService(intent);
    }

    /**
     * Rebuilds the playlist from the resource arrays. A playlist with the current path, modes and
     * owner is staged first. The service receives the resource ids, saves the result itself
     * (SAVE_AFTER_EXPANDING), and later broadcasts PLAYLIST_EXPANDED.
     */
    void startPlaylistExpand() {
        Intent intent = new Intent("com.NorriRix.healty.chudev.Audio503182.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio503182_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // Same asset folder as the direct build in onCreate and the fallback in onPrepareDialog,
        // so relative asset paths resolve alike.
        expander.folder = "Audio503182/playlist_942553_798291_503182";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        // Modes come from the stored preferences, so a rebuilt list keeps the user's shuffle and
        // repeat choice.
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Playlist staged = expander.build();
        Audio503182_PlaylistManager.setLoadedPlaylist(staged);
        intent.putExtra("com.NorriRix.healty.chudev.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio503182_track_files);
        intent.putExtra("com.NorriRix.healty.chudev.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio503182_track_titles);
        intent.putExtra("com.NorriRix.healty.chudev.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio503182_track_descriptions);
        intent.putExtra("com.NorriRix.healty.chudev.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio503182_track_types);
        intent.putExtra("com.NorriRix.healty.chudev.PlaylistManager.extra.FILENAME",
                "Audio503182_playlist.json");
        // Because the service saves on its own, the PLAYLIST_EXPANDED handler does not call
        // savePlaylist.
        intent.putExtra("com.NorriRix.healty.chudev.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner stays until PLAYLIST_EXPANDED, an ERROR_EXPANDING status or onStop stops it.
        beginRefreshSpinner();
    }

    /**
     * Stops the blink timer and leaves the time view visible, so a steady label replaces the
     * paused-state blink.
     */
    void stopTimeBlink() {
        if( blinkTimer != null && currentTimeView != null ) {
            // Stopping the timer alone could leave the label on its invisible phase, so visibility
            // is restored as well.
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets progress 0 and the label "0:00"; the maximum and the enabled state are left for
     * updateControls.
     */
    void resetSeekBar() {
        if( seekBar == null )
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if( seekBar != null )
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist. Auto-play runs only
     * when the service is stopped, or paused on a different list, so playback of this list is not
     * restarted.
     */
    void refreshPlaylistAdapter() {
        // Before onCreate has created the RecyclerView nothing happens, and no auto-play runs
        // either.
        if( recyclerView == null ) return;
        if( recyclerView.getAdapter() == null ) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio503182));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if( adapter != null )
                adapter.setPlaylist(playlist);
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if( prefs != null ) {
            // Defaults to the first row when nothing has been saved yet.
            int listIndex = prefs.getInt("listIndex", 0);
            if( layoutManager != null )
                layoutManager.scrollToPosition(listIndex);
        }
        if( playlist != null && audioService != null ) {
            if( autoPlayTrack >= 0 ) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                // A service that is paused on this same list does not restart, so a paused track
                // stays paused; a service paused on another list, or stopped, does play the
                // request.
                if( audioService.isStopped() || ( audioService.isPaused() && !sameList ))
                    playTrackAt(autoPlayTrack);
                // The requested track is cleared whether or not it played, so it is never retried.
                autoPlayTrack = -1;
            }
            else {
                // With no explicit track, playback starts from 0 only when auto-play is pending.
                // Otherwise this returns and leaves the flag as it is.
                if( !autoPlayPending )
                    return;
                // Same rule as above, but for track 0.
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if( audioService.isStopped() || ( audioService.isPaused() && !sameList ))
                    playTrackAt(0);
            }
            autoPlayPending = false;
        }
    }

    /**
     * Syncs the seek bar, times, title and buttons with the service. The seek bar is looked up
     * again on each call because onStop drops the reference.
     */
    void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if( seekBar != null ) {
            if( audioService != null && isPlayingThisPlaylist() ) {
                seekBar.setEnabled(true);
                // Before the service has prepared a track there is no duration, so only the bar is
                // reset.
                if( audioService.isPrepared() ) {
                    int duration = audioService.getDuration();
                    // The bar's range is the track length, so positions from the service and from
                    // the POSITION_CHANGED broadcast map onto it directly.
                    seekBar.setMax(duration);
                    // The title is taken from the service only when no title view is cached or the
                    // status still says no_track. An error message set by a broadcast is therefore
                    // not overwritten here.
                    if( trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)) )
                        setTrackTitle(audioService.getNowPlayingText());
                    // -1 means the service has no position.
                    int progress = audioService.getCurrentPosition();
                    String current;
                    if( progress != -1 ) {
                        seekBar.setProgress(progress);
                        current = TimeFormat.format(progress);
                    }
                    else {
                        seekBar.setProgress(0);
                        current = "0:00";
                    }
                    setCurrentTime(current);
                    // Duration is read again; -1 means unknown and shows "0:00".
                    duration = audioService.getDuration();
                    String total = duration != -1 ? TimeFormat.format(duration) : "0:00";
                    setTotalTime(total);
                    // Starts the once-a-second progress loop only while the service is actually
                    // playing.
                    if( audioService.isPlaying() )
                        seekBar.postDelayed(progressRunnable, 1000);
                }
                else {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on every call. Only user drags seek, and only while
                // this list is in the service.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if( fromUser && audioService != null ) {
                            if( isPlayingThisPlaylist() )
                                audioService.seekTo(progress);
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }
                    public void onStartTrackingTouch(SeekBar seekBar) { }
                    public void onStopTrackingTouch(SeekBar seekBar) { }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                // Service missing or playing another list: the controls go to an idle no_track
                // state, and the list is redrawn to clear any playing marker.
                seekBar.setEnabled(false);
                // The bar is disabled and reset, so drags cannot seek another screen's track.
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();
                // The redraw clears any playing marker left on the rows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if( adapter != null)  {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * A toolbarColor of -1 means no swatch. The active color then comes from the toolbar theme's
     * primary text color, or stays as it was when no toolbar theme is set. The inactive color
     * starts equal to active and is replaced by the theme's secondary color when a toolbar theme
     * exists.
     */
    private void applyThemeColors(int toolbarColor) {
        // Called from onCreate with -1 and from onToolbarSwatchReady with the default color.
        if( toolbarColor != -1 ) {
            activeColor = toolbarColor;
        }
        else {
            int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if( toolbarTheme != 0 ) {
                toolbarColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemeContext(this, toolbarTheme));
                activeColor = toolbarColor;
            }
        }
        // The inactive color falls back to the active color when no toolbar theme exists, so both
        // then look alike.
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if( toolbarTheme != 0 ) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeContext(this, toolbarTheme), activeColor);
        }
        // The transport buttons, title and times take the active color. The shuffle and repeat
        // indicators start with the inactive tint, and their update methods retint them by mode
        // later.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if( imageView != null ) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if( imageView != null ) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if( textView != null ) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if( textView != null ) {
            textView.setTextColor(activeColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if( imageView != null ) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if( imageView != null ) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if( imageView != null ) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if( imageView != null ) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if( textView != null ) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * One Toast is reused, so a new message replaces the previous one instead of queuing behind
     * it.
     */
    private void showToast(String message) {
        if( message != null && message.length() > 0 ) {
            // LENGTH_SHORT is fixed when the Toast is first made and applies to every later
            // message.
            if( toast == null )
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if( toast != null ) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTotalTime(String time) {
        // Looked up lazily and cached; onStop does not drop this one.
        if( totalTimeView == null )
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if( totalTimeView != null )
            totalTimeView.setText(time);
    }

    /**
     * statusText is kept even when the view is missing. It is saved in instance state and compared
     * against no_track elsewhere.
     */
    void setTrackTitle(String title) {
        // setTrackTitle("") blanks the title while keeping statusText in step.
        statusText = title;
        if( trackTitleView == null )
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if( trackTitleView != null )
            trackTitleView.setText(title);
    }

    /**
     * Keeps the service's current track when a freshly loaded list replaces ours. Callers assign
     * this.playlist before calling, so the field and the parameter are the same object here.
     */
    void attachPlaylist(Playlist playlist) {
        // Nothing happens without a service, so a list loaded before the connection is handed over
        // later, in onServiceConnected.
        if( audioService != null && playlist != null ) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if( servicePlaylist != null ) {
                Playlist.syncState();
                // Find the track that is playing now in the new playlist.
                if( !servicePlaylist.isEqualTo(this.playlist) ) {
                    // A service list unrelated to the new one is left untouched, and the new list
                    // is not handed over.
                    if( !servicePlaylist.isSameAs(playlist) )
                        return;
                    // Example: the service's index is 3, but item 3 is no longer the current item.
                    // The current item is then searched for and found at, say, 5, and 5 becomes
                    // the new list's index.
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only when it points at the item actually
                    // playing. Otherwise the item is searched by identity, then by URL. -1 means
                    // no match, and an invalid index leaves the new list's index unchanged.
                    if( index == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()) ) {
                        AudioItem item = audioService.getCurrentItem();
                        if( item != null ) {
                            // indexOf matches the same item; indexOfUri then falls back to the
                            // URL.
                            index = playlist.indexOf(item);
                            if( index == -1 )
                                index = playlist.indexOfUri(item.uri);
                        }
                        else {
                            index = -1;
                        }
                    }
                    if( playlist.isValidIndex(index) )
                        playlist.setCurrentIndex(index);
                }
                // The player state is copied whenever the service has a list, including when the
                // two lists are equal.
                playlist.playerState = audioService.getState();
            }
            // Reached whenever the service exists, including when it has no list yet.
            audioService.setPlaylist(playlist);
            // startPosition 0 makes the next start of a track begin at its start.
            audioService.startPosition = 0;
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored; RecyclerView reports -1 for no position.
        if( position < 0 ) {
            return;
        }
        // A tap always goes through playTrackAt, which hands this whole list to the service before
        // playing.
        playTrackAt(position);
        getEventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * The menu item id carries the playlist position and the group id carries the action;
     * onContextItemSelected reads them back that way. The set-ringtone entry appears only on
     * devices with phone service.
     */
    @Override
    public void onCreateRowContextMenu(ContextMenu menu, int position) {
        // An invalid position produces no menu at all.
        if( playlist != null && playlist.isValidIndex(position) ) {
            final AudioItem item = playlist.getItem(position);
            if( item != null ) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the row has an item; ringtone, notification,
                // alarm and share entries do not need one here, and their handlers check for the
                // item later.
                menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if( ringtoneEnabled && hasPhoneService() )
                menu.add(MENU_GROUP_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            if( notificationEnabled )
                menu.add(MENU_GROUP_SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            if( alarmEnabled )
                menu.add(MENU_GROUP_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            if( shareEnabled )
                menu.add(MENU_GROUP_SHARE_TRACK, position, 0, R.string.audio_context_menu_share);
            // Download entries require isCacheable here; their handlers additionally refuse live
            // streams.
            if( item != null && item.isCacheable() ) {
                menu.add(MENU_GROUP_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(MENU_GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                menu.add(MENU_GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
                menu.add(MENU_GROUP_DELETE_CACHED, position, 0, R.string.audio_context_menu_delete_cached);
            }
            // Playback entries are shown for every row with an item, whatever the service is
            // doing; their handlers decide whether anything happens.
            if( item != null ) {
                menu.add(MENU_GROUP_PLAY, position, 0, R.string.audio_context_menu_play);
                menu.add(MENU_GROUP_PLAY_NOW, position, 0, R.string.audio_context_menu_play_now);
                menu.add(MENU_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
                menu.add(MENU_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
                menu.add(MENU_GROUP_RESET_POSITION, position, 0, R.string.audio_context_menu_reset_position);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio503182_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The theme name decides how the helper judges whether a parent screen can be reached.
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Only the write-settings screen is handled here. If the grant arrived, the stored code and
     * position resume through requestPermissionAndSet; otherwise they are dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch( requestCode ) {
            case WRITE_SETTINGS_CODE:
                if( canWriteSettings() ) {
                    // Both fields must be set. After the activity has been recreated they read -1,
                    // since they are not saved, and nothing runs.
                    if( pendingRequestCode != -1 && pendingAction != -1 )
                        requestPermissionAndSet(pendingRequestCode, pendingAction);
                }
                else {
                    pendingRequestCode = -1;
                    pendingAction = -1;
                }
                break;
        }
        // The superclass still receives every result, WRITE_SETTINGS_CODE included.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Transport buttons and mode indicators. Prev and next go through the service only while this
     * list is playing. Otherwise they move the local index and redraw the list.
     */
    @Override
    public void onClick(View v) {
        if( v != null ) {
            final int id = v.getId();
            if( id == R.id.play ) {
                if( audioService != null ) {
                    // Play hands our list to the service first, so the request always targets this
                    // list at its current index.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent svc = new Intent(audioService.getPlayAction(), null, Audio503182.this, audioService.getClass());
                    // With no playlist, the service is asked for track 0.
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    svc.putExtra("com.NorriRix.healty.chudev.extra.TRACK_INDEX", trackIndex);
                    // Player type 0 is also what onStart and the download-and-play intent send.
                    svc.putExtra("com.NorriRix.healty.chudev.extra.PLAYER_TYPE", 0);
                    startService(svc);
                    getEventKey();
                    getActivityTitleForAnalytics();
                }
            }
            else if( id == R.id.pause ) {
                if( audioService != null ) {
                    // Pause and stop are sent whatever list the service holds, unlike prev and
                    // next.
                    Intent svc = new Intent(audioService.getPauseAction(), null, Audio503182.this, audioService.getClass());
                    startService(svc);
                }
            }
            else if( id == R.id.stop ) {
                if( audioService != null ) {
                    Intent svc = new Intent(audioService.getStopAction(), null, Audio503182.this, audioService.getClass());
                    startService(svc);
                }
            }
            else if( id == R.id.prev ) {
                if( isPlayingThisPlaylist() ) {
                    Intent svc = new Intent(audioService.getPreviousAction(), null, Audio503182.this, audioService.getClass());
                    startService(svc);
                }
                else {
                    if( playlist != null ) {
                        // Only the local index moves and the rows redraw; no playback starts from
                        // here.
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if( id == R.id.next ) {
                if( isPlayingThisPlaylist() ) {
                    Intent svc = new Intent(audioService.getNextAction(), null, Audio503182.this, audioService.getClass());
                    startService(svc);
                }
                else {
                    if( playlist != null ) {
                        // Same as prev, moving forward with the MANUAL reason.
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if( id == R.id.indicator_shuffle ) {
                // The toggle reads the stored mode, not the list's mode, so it flips what the
                // indicator shows.
                Playlist.ShuffleMode mode = getShuffleMode();
                if( mode == Playlist.ShuffleMode.SEQUENTIAL )
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if( id == R.id.indicator_repeat ) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
                Playlist.RepeatMode mode = getRepeatMode();
                // A mode outside the three cases is left unchanged.
                switch( mode ) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * The item id is the playlist position and the group id is the action, as set in
     * onCreateRowContextMenu. Position -1 and unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
            // The item id is the row position from onCreateRowContextMenu; menu items with an id
            // of -1 fall through to the superclass.
            int position = item.getItemId();
            if( position != -1) {
                switch( item.getGroupId() ) {
                    case MENU_GROUP_TRACK_INFO:
                        if( playlist != null ) {
                            AudioItem audioItem = playlist.getItem(position);
                            if( audioItem != null ) {
                                audioItem.trackType.isLiveStream();
                                // Storing the item and showing the progress dialog is enough,
                                // because onPrepareDialog starts the fetch for gettingTrackInfo.
                                gettingTrackInfo = audioItem;
                                showDialog(DIALOG_TRACK_INFO_PROGRESS);
                            }
                        }
                        break;
                    case MENU_GROUP_SET_RINGTONE:
                        // Write-settings is checked first. The storage permission is asked for
                        // afterwards, inside requestPermissionAndSet.
                        if( ringtoneEnabled ) {
                            if( canWriteSettings() )
                                requestPermissionAndSet(REQUEST_RINGTONE, position);
                            else
                                requestWriteSettingsPermission(REQUEST_RINGTONE, position);
                        }
                        break;
                    case MENU_GROUP_SET_NOTIFICATION:
                        if( notificationEnabled ) {
                            if( canWriteSettings() )
                                requestPermissionAndSet(REQUEST_NOTIFICATION, position);
                            else
                                requestWriteSettingsPermission(REQUEST_NOTIFICATION, position);
                        }
                        break;
                    case MENU_GROUP_SET_ALARM:
                        if( alarmEnabled ) {
                            if( canWriteSettings() )
                                requestPermissionAndSet(REQUEST_ALARM, position);
                            else
                                requestWriteSettingsPermission(REQUEST_ALARM, position);
                        }
                        break;
                    // Share is handled entirely here and does not need the service.
                    case MENU_GROUP_SHARE_TRACK:
                        if( shareEnabled ) {
                            Intent shareIntent = null;
                            if( playlist != null ) {
                                AudioItem audioItem = playlist.getItem(position);
                                if( audioItem != null ) {
                                    String text = buildNowPlayingText(audioItem);
                                    if( text.length() == 0 ) {
                                        text = getString(R.string.listening_to,
                                                AppInfo.getName(this, appNameId));
                                    }
                                    // ACTION_SEND with text/plain lets the system offer any app
                                    // that accepts shared text.
                                    shareIntent = new Intent(Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                                }
                                else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            }
                            else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if( shareIntent != null ) {
                                startActivity(shareIntent);
                            }
                        }
                        break;
                    case MENU_GROUP_DOWNLOAD_AND_PLAY:
                        if( playlist != null ) {
                            AudioItem audioItem = playlist.getItem(position);
                            if( audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream() ) {
                                // Two ids come from IdGenerator: one for the play PendingIntent
                                // and one for the nested load PendingIntent. Distinct request
                                // codes keep the system from treating the two as the same
                                // PendingIntent.
                                int requestCode = IdGenerator.next();
                                // The list is captured so that its id travels with the play
                                // request.
                                Playlist currentPlaylist = playlist;
                                String playTitle = audioItem.title;
                                // A literal play action and the AudioService class are used, so
                                // building the request needs no connected service.
                                Intent playIntent = new Intent("com.NorriRix.healty.chudev.audio.action.PLAY",
                                        null, Audio503182.this, AudioService.class);
                                playIntent.putExtra("com.NorriRix.healty.chudev.extra.TRACK_INDEX", position);
                                playIntent.putExtra("com.NorriRix.healty.chudev.extra.PLAYER_TYPE", 0);
                                if( currentPlaylist != null )
                                    playIntent.putExtra("com.NorriRix.healty.chudev.extra.PLAYLIST_ID",
                                            currentPlaylist.id);
                                playIntent.putExtra("com.NorriRix.healty.chudev.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio503182_PlaylistManager.getActionPrefix());
                                if( playTitle != null && !playTitle.isEmpty() )
                                    playIntent.putExtra("com.NorriRix.healty.chudev.extra.TITLE", playTitle);
                                // The play intent carries a PendingIntent for loading this
                                // activity's playlist file, along with the playlist id and the
                                // manager prefix.
                                Intent loadIntent = Audio503182_PlaylistManager.createLoadIntent(Audio503182.this, "Audio503182_playlist.json");
                                playIntent.putExtra("com.NorriRix.healty.chudev.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(Audio503182.this, IdGenerator.next(), loadIntent, 0));
                                // With flags 0, a matching existing PendingIntent would come back
                                // with its old extras; the fresh request code prevents that match.
                                PendingIntent pendingIntent = PendingIntent.getService(Audio503182.this, requestCode, playIntent, 0);
                                if( pendingIntent != null ) {
                                    // A connected cache service is called directly. Otherwise the
                                    // same request goes out as a DOWNLOAD intent with AUTOPLAY and
                                    // the play PendingIntent.
                                    if( audioCacheService != null ) {
                                        audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                                    }
                                    else {
                                        Intent serviceIntent = new Intent("com.NorriRix.healty.chudev.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        serviceIntent.putExtra("com.NorriRix.healty.chudev.extra.FROM_URI", audioItem.uri);
                                        serviceIntent.putExtra("com.NorriRix.healty.chudev.extra.AUTOPLAY", true);
                                        serviceIntent.putExtra("com.NorriRix.healty.chudev.extra.AUTOPLAY_INTENT", pendingIntent);
                                        startService(serviceIntent);
                                    }
                                    getEventKey();
                                    getActivityTitleForAnalytics();
                                }
                                else {
                                    Toast.makeText(Audio503182.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    case MENU_GROUP_DOWNLOAD:
                        if( playlist != null ) {
                            AudioItem audioItem = playlist.getItem(position);
                            // Same filters as download-and-play: the item must be cacheable and
                            // must not be a live stream.
                            if( audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream() ) {
                                if( audioCacheService != null ) {
                                    audioCacheService.download(audioItem.uri);
                                }
                                else {
                                    Intent intent = new Intent("com.NorriRix.healty.chudev.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.NorriRix.healty.chudev.extra.FROM_URI", audioItem.uri);
                                    // AUTOPLAY is false and no play PendingIntent is attached,
                                    // unlike download-and-play.
                                    intent.putExtra("com.NorriRix.healty.chudev.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                        break;
                    case MENU_GROUP_CANCEL_DOWNLOAD:
                        // Cancelling needs the connected cache service; without it nothing is
                        // sent.
                        if( playlist != null && audioCacheService != null ) {
                            AudioItem audioItem = playlist.getItem(position);
                            if( audioItem != null )
                                audioCacheService.cancelDownload(audioItem.uri);
                        }
                        break;
                    case MENU_GROUP_PLAY:
                    case MENU_GROUP_PLAY_NOW:
                        // Both entries go through playTrackAt, the same path as a row tap.
                        playTrackAt(position);
                        getEventKey();
                        getActivityTitleForAnalytics();
                        break;
                    case MENU_GROUP_PAUSE:
                        // Pause and stop act only on the current track of this list, and only
                        // while the service holds that list.
                        if( audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position) ) {
                            // Resetting these before the pause matches every other handoff to the
                            // service.
                            audioService.startPosition = 0;
                            audioService.setResumeOnLoad(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, Audio503182.this, audioService.getClass());
                            startService(intent);
                        }
                        break;
                    case MENU_GROUP_STOP:
                        if( audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position) ) {
                            audioService.startPosition = 0;
                            audioService.setResumeOnLoad(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, Audio503182.this, audioService.getClass());
                            startService(intent);
                        }
                        break;
                    // The saved position under the item's cache key is cleared. A live seek to 0
                    // happens only for the track the service is playing now.
                    case MENU_GROUP_RESET_POSITION:
                        if( audioService != null && playlist != null ) {
                            boolean reset = false;
                            if( playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position) ) {
                                audioService.startPosition = 0;
                                audioService.setResumeOnLoad(false);
                                audioService.seekTo(0);
                                if( audioCacheService != null )
                                    audioCacheService.setSavedPosition(playlist.getCacheKey(position), 0);
                                reset = true;
                            }
                            else if( audioCacheService != null ) {
                                // Any other row only has its saved position cleared, and only
                                // while the cache service is connected.
                                audioCacheService.setSavedPosition(playlist.getCacheKey(position), 0);
                                reset = true;
                            }
                            if( reset ) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if( adapter != null )
                                    adapter.notifyDataSetChanged();
                            }
                        }
                        break;
                    case MENU_GROUP_DELETE_CACHED:
                        if( playlist != null ) {
                            AudioItem audioItem = playlist.getItem(position);
                            if( audioItem != null ) {
                                if( audioCacheService != null ) {
                                    // Delete has both a direct call and an intent fallback, like
                                    // download.
                                    audioCacheService.deleteCache(audioItem.uri);
                                }
                                else {
                                    Intent intent = new Intent("com.NorriRix.healty.chudev.AudioCache.action.DELETE",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.NorriRix.healty.chudev.extra.FROM_URI", audioItem.uri);
                                    startService(intent);
                                }
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(item);
                }
                // Every known group returns true, even when its checks let nothing happen.
                return true;
            }
        // Reached only for position -1.
        return super.onContextItemSelected(item);
    }

    /**
     * Order matters here. The controls are inflated before their buttons are looked up. The
     * RecyclerView and layout manager exist before any path that calls refreshPlaylistAdapter.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio503182_activity_title);

        // On first inflate the stub is replaced by the music_controls layout.
        ViewStub vs = (ViewStub) findViewById( R.id.music_controls );
        if( vs != null ) {
            vs.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the ids from the music_controls layout rather than overwriting the
            // root's id with one from the stub.
            vs.setInflatedId(View.NO_ID);
            View inflated = vs.inflate();
            if( inflated == null )
                vs.setVisibility( View.GONE );
        }
        // Every transport button and indicator is routed to onClick, which tells them apart by
        // view id.
        if( playButton == null )
            playButton = (ImageButton) findViewById(R.id.play);
        if( playButton != null )
            playButton.setOnClickListener(this);
        if( pauseButton == null )
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if( pauseButton != null )
            pauseButton.setOnClickListener(this);
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if( prev != null )
            prev.setOnClickListener(this);
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if( next != null )
            next.setOnClickListener(this);
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if( shuffle != null )
            shuffle.setOnClickListener(this);
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if( repeat != null )
            repeat.setOnClickListener(this);

        // The layout manager is attached before any adapter exists, so refreshPlaylistAdapter can
        // scroll straight away.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells the RecyclerView that adapter changes do not change its own size, so those changes
        // do not trigger a relayout of the view itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks appNameId as not yet set.
        if( appNameId == -1 )
            appNameId = AppInfo.getNameId( this );

        boolean startProgress = false;
        // Restores the dialog state and UI flags that onSaveInstanceState wrote under the same
        // keys.
        if( savedInstanceState != null ) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A track-info fetch that was running when the state was saved is resumed. It also
            // forces a fresh playlist load below.
            startProgress = gettingTrackInfo != null;
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored title is written to the view at once, before the service connects.
            if( statusText != null )
                setTrackTitle(statusText);
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if( intent != null ) {
            // AutoPlayTrack is -1 when absent, which means no auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Pending auto-play is cleared on every create; only autoPlayTrack from the intent can ask
        // for playback.
        autoPlayPending = false;

        // When the manager is already loading, no second load starts. Otherwise an expandable list
        // loads from its JSON file, and a fixed list is built directly from the resources.
        if( !Audio503182_PlaylistManager.isLoading(this) ) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio503182_track_types, R.array.Audio503182_track_files);
            if( playlistIsExpandable ) {
                // Refresh applies only to expandable lists, so only they get the refresh menu
                // entry.
                needRefresh = true;
                // 0 when restoring track info, otherwise one day: 24 * 60 * 60 * 1000 = 86,400,000
                // ms.
                startPlaylistLoad(showingTrackInfo || startProgress ? 0 : 24 * 60 * 60 * 1000);
            }
            else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.folder = "Audio503182/playlist_942553_798291_503182";
                Playlist.PlaylistExpander expander = builder.fromResources(this, R.array.Audio503182_track_files,
                                    R.array.Audio503182_track_titles,
                                    R.array.Audio503182_track_descriptions,
                                    R.array.Audio503182_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                // Built synchronously, so the list shows at once without going through the
                // manager; onStop saves only expandable lists, so this one is never saved.
                playlist = expander.build();
                refreshPlaylistAdapter();
            }
        }
        else {
            // Instance state has already restored playlistIsExpandable and needRefresh, so only a
            // fresh start computes them.
            if( savedInstanceState == null ) {
                // needRefresh follows expandability exactly, the same rule as the branch above.
                playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio503182_track_types, R.array.Audio503182_track_files);
                needRefresh = playlistIsExpandable;
            }
            // An expand already running in the manager gets its spinner shown again.
            if( Audio503182_PlaylistManager.isExpanding(this) )
                beginRefreshSpinner();
        }

        // Hardware volume keys then adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get the current rotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if( display != null )
            displayRotation = display.getRotation();

        // -1 means no swatch yet: colors come from the toolbar theme until onToolbarSwatchReady
        // supplies one.
        applyThemeColors(-1);

    }

    /**
     * Dialogs created here are kept by the activity and reused. removeDialog forces a new one on
     * the next showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Each new dialog replaces trackInfoView, which onPrepareDialog and
                // onSaveInstanceState read.
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Both closing paths clear showingTrackInfo, so the dialog is not
                            // brought back after a configuration change.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        // Cancelling with back or an outside touch has the same effect as OK.
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            case DIALOG_TRACK_INFO_PROGRESS:
                // Indeterminate, because the fetch tasks report no progress.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch. With no task running,
                // nothing is torn down here.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if( trackInfoTask != null ) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                // The message and listener are set once here; each showDialog reuses this dialog
                // until removeDialog drops it.
                return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * refreshItem is kept only when refresh applies. A spinner requested before the menu existed
     * (progressWhenReady) starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        // The inflated menu holds every action; the ones that do not apply are removed below.
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Hide the share option if it is turned off.
        if( showShareAction ) {
            MenuItem shareMenu = menu.findItem(R.id.share);
            if( shareMenu != null ) {
                shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenu != null) {
                    shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenu.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if( needRefresh ) {
            // The entry is kept so beginRefreshSpinner and stopRefreshSpinner can swap its action
            // view later.
            this.refreshItem = menu.findItem(R.id.refresh);
            if(progressWhenReady)
                beginRefreshSpinner();
        }
        else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops any running fetch and drops the item, so no later callback finds one. The service
     * reference is dropped as well; onStop has already released the binding.
     */
    @Override
    protected void onDestroy() {
        // Cancelling here stops a fetch whose callback would otherwise reach a destroyed activity.
        if( trackInfoTask != null ) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled stays false for the shuffle items, so the superclass is offered them too. Repeat
        // items count as handled only when a playlist exists.
        boolean handled = false;
        // Shuffle items update state but leave handled false.
        switch (item.getItemId()) {
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if( playlist != null ) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if( playlist != null ) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if( playlist != null ) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.refresh:
                // The scroll position is saved first, so the rebuilt list can scroll back to it.
                savePlaylistState();
                startPlaylistExpand();
                getEventKey();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                String text = "";
                // The share text comes from the service only when it has a prepared track;
                // otherwise it comes from the list's current item. The app name is the last
                // fallback.
                if( audioService != null && audioService.isPrepared() ) {
                    // This local shadows the field, which stays unchanged.
                    String statusText = audioService.getNowPlayingText();
                    // The no_track placeholder is never shared as if it were a title.
                    if( statusText != null && statusText.length() > 0 && !statusText.equals(getString(R.string.no_track)) ) {
                        text = getString(R.string.listening_to, statusText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if( currentItem != null && currentItem.hasShareableUri() ) {
                        if( text.length() > 0 ) text += " ";
                        text += currentItem.uri;
                    }
                }
                else if( playlist != null ) {
                    // -1 means no current track and leaves only the app-name fallback.
                    int position = playlist.getCurrentIndex();
                    if( position != -1 ) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        text = buildNowPlayingText(currentItem);
                    }
                }
                if( text.length() == 0 ) {
                    text = getString(R.string.listening_to,
                            AppInfo.getName(this, appNameId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                if( shareIntent != null ) {
                    startActivity(shareIntent);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                // This entry only shows a no-current-track message and scrolls nowhere.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if( audioService != null ) {
                    Intent stop = new Intent(audioService.getStopAction(), null, Audio503182.this, audioService.getClass());
                    startService(stop);
                }
                // Stop counts as handled even when no service is connected.
                handled = true;
                break;
        }
        if( !handled ) {
            if( super.onOptionsItemSelected(item) )
                handled = true;
        }
        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saved on every pause, so the scroll position survives leaving the screen for any reason.
        savePlaylistState();

        // Cleared here and set again only in onRetainCustomNonConfigurationInstance.
        configRetained = false;
    }

    /**
     * Runs each time a managed dialog is shown. For track info it fills each section and hides the
     * heading, line and text when a value is empty. For the progress dialog it starts the fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if( id == DIALOG_TRACK_INFO ) {
            if( showingTrackInfo && trackInfoView != null ) {
                // An empty title shows track_has_no_title. The title is the only section that is
                // never hidden.
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if( titleText != null )
                    titleText.setText(infoTitle != null && infoTitle.length() > 0 ? infoTitle : getString(R.string.track_has_no_title));
                // Artist, album, year, extra stream info and description all follow one pattern:
                // heading, divider line and text are shown together or hidden together.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if( infoArtist != null && infoArtist.length() > 0 ) {
                    if( heading != null )
                        heading.setVisibility(View.VISIBLE);
                    if( line != null )
                        line.setVisibility(View.VISIBLE);
                    if( text != null ) {
                        text.setText(infoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if( heading != null )
                        heading.setVisibility(View.GONE);
                    if( line != null )
                        line.setVisibility(View.GONE);
                    if( text != null )
                        text.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if( infoAlbum != null && infoAlbum.length() > 0 ) {
                    if( heading != null )
                        heading.setVisibility(View.VISIBLE);
                    if( line != null )
                        line.setVisibility(View.VISIBLE);
                    if( text != null ) {
                        text.setText(infoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if( heading != null )
                        heading.setVisibility(View.GONE);
                    if( line != null )
                        line.setVisibility(View.GONE);
                    if( text != null )
                        text.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if( infoYear != null && infoYear.length() > 0 ) {
                    if( heading != null )
                        heading.setVisibility(View.VISIBLE);
                    if( line != null )
                        line.setVisibility(View.VISIBLE);
                    if( text != null ) {
                        text.setText(infoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if( heading != null )
                        heading.setVisibility(View.GONE);
                    if( line != null )
                        line.setVisibility(View.GONE);
                    if( text != null )
                        text.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if( infoShoutcast != null && infoShoutcast.length() > 0 ) {
                    if( heading != null )
                        heading.setVisibility(View.VISIBLE);
                    if( line != null )
                        line.setVisibility(View.VISIBLE);
                    if( text != null ) {
                        text.setText(infoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if( heading != null )
                        heading.setVisibility(View.GONE);
                    if( line != null )
                        line.setVisibility(View.GONE);
                    if( text != null )
                        text.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if( infoDescription != null && infoDescription.length() > 0 ) {
                    if( heading != null )
                        heading.setVisibility(View.VISIBLE);
                    if( line != null )
                        line.setVisibility(View.VISIBLE);
                    if( text != null ) {
                        text.setText(infoDescription);
                        text.setVisibility(View.VISIBLE);
                    }
                    else {
                        // A missing description text view also skips the scroll restore below.
                        return;
                    }
                    // Posted so the saved offset is applied after the dialog has been laid out.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if( scrollView != null ) {
                        scrollView.post(new Runnable() {
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
                else {
                    if( heading != null )
                        heading.setVisibility(View.GONE);
                    if( line != null )
                        line.setVisibility(View.GONE);
                    if( text != null )
                        text.setVisibility(View.GONE);
                }
            }
        }
        else if( id == DIALOG_TRACK_INFO_PROGRESS ) {
            // Set by onContextItemSelected before showDialog, or restored from saved state in
            // onCreate.
            AudioItem audioItem = gettingTrackInfo;
            if( audioItem != null ) {
                // Live streams fetch stream metadata unless the URL is the one in lastBadHtml. In
                // that case the dialog opens with an empty result.
                if( audioItem.trackType.isLiveStream() ) {
                    if( isNewBadHtml(audioItem.uri) ) {
                        gettingTrackInfo = audioItem;
                        // The callback keeps the item, so the result is paired with the row that
                        // asked for it.
                        Audio503182LoadCallback callback = new Audio503182LoadCallback(this, audioItem);
                        MetadataLoadTask task = new MetadataLoadTask(callback);
                        trackInfoTask = task;
                        task.execute(audioItem.uri);
                    }
                    else {
                        // A URL whose status page already failed skips the network; the dialog
                        // opens with only the item's title and description.
                        showTrackInfo(audioItem, LoadResult.empty());
                    }
                }
                else {
                    gettingTrackInfo = audioItem;
                    Audio503182TrackInfoCallback callback = new Audio503182TrackInfoCallback(this, audioItem);
                    // Asset items are read through an AssetFileDescriptor by ArtworkLoadTask;
                    // every other item goes to LyricsLoadTask by its uri.
                    if( audioItem.isAsset() ) {
                        ArtworkLoadTask task = new ArtworkLoadTask(callback);
                        trackInfoTask = task;
                        try {
                            String url = audioItem.uri;
                            // Asset paths are relative to the playlist's folder when one is set:
                            // folder "audio" and url "a.mp3" open "audio/a.mp3". A restored dialog
                            // can come before the list has loaded; the folder is then the screen's.
                            String folder = playlist != null ? playlist.folder : "Audio503182/playlist_942553_798291_503182";
                            if( folder != null && !"".equals(folder) )
                                url = folder + "/" + url;
                            // openFd throws for a missing asset, and also for one stored
                            // compressed in the package.
                            AssetFileDescriptor afd = getAssets().openFd(url);
                            task.execute(afd);
                        }
                        catch( IOException e ) {
                            // Opening the asset failed: the fetch state is cleared and a refresh
                            // task is posted.
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            if( handler != null )
                                handler.post(new Audio503182RefreshTask(this, audioItem));
                        }
                    }
                    else {
                        LyricsLoadTask task = new LyricsLoadTask(callback);
                        trackInfoTask = task;
                        task.execute(audioItem.uri);
                    }
                }
            }
            else {
                // With no item to fetch for, an error task is posted.
                if( handler != null )
                    handler.post(new Audio503182ErrorTask(this));
            }
        }
    }

    /**
     * Checks the radio item that matches the stored shuffle and repeat modes. Any mode other than
     * ONE_TRACK or ALL_TRACKS checks repeat-off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if( shuffleMenu != null ) {
            SubMenu shuffleSubmenu = shuffleMenu.getSubMenu();
            if( shuffleSubmenu != null ) {
                Playlist.ShuffleMode mode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the shuffle-on item.
                int id = R.id.shuffle_mode_on;
                if( mode == Playlist.ShuffleMode.SEQUENTIAL )
                    id = R.id.shuffle_mode_off;
                MenuItem shuffleItem = shuffleSubmenu.findItem(id);
                if( shuffleItem != null )
                    shuffleItem.setChecked(true);
            }
        }
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if( repeatMenu != null ) {
            SubMenu repeatSubmenu = repeatMenu.getSubMenu();
            if( repeatSubmenu != null ) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch( mode ) {
                    case ONE_TRACK:  id = R.id.repeat_mode_single;  break;
                    case ALL_TRACKS: id = R.id.repeat_mode_all;     break;
                }
                MenuItem repeatItem = repeatSubmenu.findItem(id);
                if( repeatItem != null )
                    repeatItem.setChecked(true);
            }
        }
        // The superclass decides the final visibility of the menu.
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * pendingAction holds the playlist position stored by requestPermissionAndSet. The pending
     * state is cleared whatever the outcome, including a denied or empty result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch( requestCode ) {
            case REQUEST_RINGTONE:
                // Only the first result is read, because one permission is requested at a time.
                if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
                    setRingtoneOf(pendingAction, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_NOTIFICATION:
                if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
                    setRingtoneOf(pendingAction, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_ALARM:
                if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
                    setRingtoneOf(pendingAction, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared after every code, including ones this class does not own.
        pendingRequestCode = -1;
        pendingAction = -1;
    }

    /**
     * On return, an expanded playlist is rebuilt and a saved one is reloaded with a one-day
     * maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Lists that are not expandable are built in onCreate and need nothing here.
        if( playlistIsExpandable ) {
            AdHelper.reset();
            // The manager's last recorded status picks the action; any other status starts
            // nothing.
            PlaylistStatus status = Audio503182_PlaylistManager.readStatus(this);
            if( status == PlaylistStatus.EXPANDED ) {
                startPlaylistExpand();
            }
            else if( status == PlaylistStatus.SAVED ) {
                // 24 * 60 * 60 * 1000 = 86,400,000 ms.
                startPlaylistLoad(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is going through a configuration change; onPause resets the
        // flag.
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // A null item is left out, so a restore reads null and no fetch resumes.
        if( gettingTrackInfo != null )
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing. Otherwise
        // the last stored value is saved.
        if( showingTrackInfo && trackInfoView != null ) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if( view != null ) {
                // The live offset is also kept in the field, so a later save without the view
                // still has it.
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", infoTitle);
        savedInstanceState.putString("TrackInfoAlbum", infoAlbum);
        savedInstanceState.putString("TrackInfoArtist", infoArtist);
        savedInstanceState.putString("TrackInfoYear", infoYear);
        savedInstanceState.putString("TrackInfoShoutcast", infoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", infoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        // Restored in onCreate and written straight back to the title view.
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds to the audio service, starts and binds the cache service and registers the three local
     * receivers. The start keeps the cache service alive for a running download after onStop
     * unbinds. serviceStarted prevents a second bind while the first connection is still pending.
     * onStop resets both flags.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playbackMode = PodcastPreferences.getPlayerType(this);

        if( !serviceBound && !serviceStarted ) {
            serviceStarted = true;
            // The START action with player type 0 is only the bind intent; the service is not
            // asked to start explicitly.
            Intent svc = new Intent("com.NorriRix.healty.chudev.audio.action.START", null,
                    this, AudioService.class);
            svc.putExtra("com.NorriRix.healty.chudev.extra.PLAYER_TYPE", 0);
            bindService(svc, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if( !cacheServiceBound ) {
            Intent cache = new Intent("com.NorriRix.healty.chudev.AudioCache.action.START", null, this, AudioCacheService.class);
            startService(cache);
            // bindService returns false when the service cannot be bound; the flag then stays
            // false and onStop does not unbind.
            cacheServiceBound = bindService(cache, cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null. onStop unregisters it and nulls
        // the field, so start and stop stay paired.
        if( audioServiceReceiver == null ) {
            // State, title text, position, track and error events from the audio service are all
            // received here; AudioServiceReceiver drops them unless this list is playing.
            IntentFilter filter = new IntentFilter("com.NorriRix.healty.chudev.broadcast.STATE_CHANGED");
            filter.addAction("com.NorriRix.healty.chudev.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.NorriRix.healty.chudev.broadcast.POSITION_CHANGED");
            filter.addAction("com.NorriRix.healty.chudev.broadcast.TRACK_CHANGED");
            filter.addAction("com.NorriRix.healty.chudev.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if( audioServiceReceiver != null )
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if( ringtoneReceiver == null ) {
            // Both ringtone results reach SetRingtoneReceiver.
            IntentFilter filter = new IntentFilter("com.NorriRix.healty.chudev.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.NorriRix.healty.chudev.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if( ringtoneReceiver != null )
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if( playlistManagerReceiver == null ) {
            // All five manager outcomes go to PlaylistManagerReceiver, which acts on loaded,
            // not-loaded, expanded and error.
            IntentFilter filter = new IntentFilter("com.NorriRix.healty.chudev.Audio503182.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.NorriRix.healty.chudev.Audio503182.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.NorriRix.healty.chudev.Audio503182.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.NorriRix.healty.chudev.Audio503182.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.NorriRix.healty.chudev.Audio503182.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if( playlistManagerReceiver != null )
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // The controls are synced now, and onServiceConnected syncs them again once the service
        // arrives.
        updateControls();

    }

    /**
     * Undoes onStart: save, cancel the cache sync, unbind, unregister, drop cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved only when it is expandable and no save is already running.
        if( playlistIsExpandable && !Audio503182_PlaylistManager.isSavingOrExpanding(this) ) {
            savePlaylist();
        }

        if( cacheSyncTask != null ) {
            // cancel(true) also interrupts the worker, and the loop's isCancelled check ends the
            // pass.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind still in flight, or one whose service disconnected, is released too.
        if( serviceBound || serviceStarted ) {
            // Both flags are reset, so the next onStart binds afresh.
            unbindService(serviceConnection);
            serviceBound = false;
            serviceStarted = false;
        }
        if( cacheServiceBound ) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        if( audioServiceReceiver != null ) {
            // Unregistering stops all UI updates from broadcasts while the screen is hidden;
            // updateControls in onStart catches up.
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if( ringtoneReceiver != null ) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if( playlistManagerReceiver != null ) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so the next updateControls or setTrackTitle looks them up
        // again.
        trackTitleView = null;
        // The next onStart's updateControls looks the seek bar up again.
        seekBar = null;

        // Clears a shown spinner and any parked request. An expand that finishes later no longer
        // finds the receiver registered.
        stopRefreshSpinner();

    }

    /**
     * A swatch of -1 leaves the controls' background unchanged. Theme colors are applied either
     * way, with defaultColor as the toolbar color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int defaultColor) {
        // A swatch of -1 leaves toolbarColor unchanged as well.
        if( swatchColor != -1 ) {
            toolbarColor = swatchColor;
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if( musicControlsLayout != null )
                musicControlsLayout.setBackgroundColor(toolbarColor);
        }
        // defaultColor, not the swatch, decides the control colors.
        applyThemeColors(defaultColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Service broadcasts are ignored while the service plays another list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Checked before the action is read, so with no service, or with another list playing,
            // all five events are dropped.
            if( !isPlayingThisPlaylist() ) return;
            if( "com.NorriRix.healty.chudev.broadcast.STATE_CHANGED".equals(action) ) {
                String stateStr = intent.getStringExtra("com.NorriRix.healty.chudev.extra.STATE");
                intent.getIntExtra("com.NorriRix.healty.chudev.extra.PLAYER_TYPE", 0);
                // Throws if the state extra is missing or names no PlaybackState.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state) {
                    case Preparing:
                        if( audioService != null )
                            setTrackTitle(audioService.getNowPlayingText());
                        // Shows pause as soon as preparing starts; isPlayingThisPlaylist already
                        // holds here, so pause does appear.
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if( seekBar != null )
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        // On stop, a real title is blanked and the no_track text is kept.
                        if( statusText != null && !statusText.equals(getString(R.string.no_track)) )
                            setTrackTitle("");
                        break;
                    case Playing:
                        // Playing runs the full sync, which also restarts the progress loop.
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    case Paused:
                        // Paused shows play and starts the blink; the seek bar keeps its last
                        // position.
                        updatePlayPauseButtons(false);
                        if( blinkTimer != null )
                            blinkTimer.start();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn on every state change so the playing marker follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // The redraw happens after every state, including ones the switch ignores.
                if( adapter != null )
                    adapter.notifyDataSetChanged();
            }
            else if( "com.NorriRix.healty.chudev.broadcast.POSITION_CHANGED".equals(action) ) {
                if( seekBar != null ) {
                    // A missing extra reads as 0, which moves the bar to the start.
                    int seekPosition = intent.getIntExtra("com.NorriRix.healty.chudev.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormat.format(seekPosition));
                }
            }
            else if( "com.NorriRix.healty.chudev.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) ) {
                // The field is updated only through setTrackTitle below.
                String statusText = intent.getStringExtra("com.NorriRix.healty.chudev.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A text that arrives while the service is stopped
                // blanks a real title instead of showing it.
                if( statusText == null || statusText.length() == 0 ) {
                    statusText = getString(R.string.no_track);
                }
                else if( audioService != null ) {
                    AudioService.PlaybackState audioState = audioService.getState();
                    // Example: the service is stopped and the title shows "Song": new text blanks
                    // it to "". If the title shows no_track, the new text is shown.
                    if( audioState == AudioService.PlaybackState.Stopped) {
                        if (Audio503182.this.statusText != null && !Audio503182.this.statusText.equals(getString(R.string.no_track)) )
                            statusText = "";
                    }
                }
                setTrackTitle(statusText);
            }
            else if( "com.NorriRix.healty.chudev.broadcast.TRACK_CHANGED".equals(action) ) {
            }
            else if( "com.NorriRix.healty.chudev.broadcast.ERROR".equals(action) ) {
                String error = intent.getStringExtra("com.NorriRix.healty.chudev.extra.ERROR_MESSAGE");
                if( error != null ) {
                    // The error text stays until updateControls rewrites the title.
                    setTrackTitle(error);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if( !"com.NorriRix.healty.chudev.SetRingtoneService.RINGTONE_SET".equals(action) ) {
                "com.NorriRix.healty.chudev.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles results from the playlist manager service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if( "com.NorriRix.healty.chudev.Audio503182.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) ) {
                // Computed before playlist is replaced, so it refers to the old list. It is true
                // when the service has no list or holds the same list as ours.
                boolean isPlaying = audioService != null &&
                                    ( audioService.getPlaylist() == null ||
                                      audioService.getPlaylist().isSameAs(playlist) );
                // Both modes are read before the new list is installed, so they can be applied to
                // it.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The static holder the manager fills; a null holder leaves everything unchanged.
                Playlist loadedPlaylist = Audio503182_PlaylistManager.getLoadedPlaylist();
                if( loadedPlaylist != null ) {
                    // The loaded list takes the stored repeat and shuffle modes, not the ones it
                    // was saved with.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // attachPlaylist runs before the adapter refresh, so the rows show the
                    // service's current index.
                    attachPlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The list is saved right after loading.
                    savePlaylist();
                    // isPlaying was computed for the old list, so a service that held the old
                    // list, or none, now gets the new one.
                    if( isPlaying ) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // Controls are synced after the handoff, so they reflect the new list.
                    updateControls();
                    // A paused track of the new list restarts the blink, just as on connection.
                    if( audioService != null && isPlayingThisPlaylist() ) {
                        AudioService.PlaybackState state = audioService.getState();
                        if( state == AudioService.PlaybackState.Paused ) {
                            if( blinkTimer != null ) blinkTimer.start();
                        }
                    }
                }
            }
            else if( "com.NorriRix.healty.chudev.Audio503182.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) ) {
                // No saved list could be loaded, so it is rebuilt from the resources.
                startPlaylistExpand();
            }
            else if( "com.NorriRix.healty.chudev.Audio503182.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) ) {
                // Same as PLAYLIST_LOADED but without the save, since the expand request already
                // asked the service to save.
                boolean isPlaying = audioService != null &&
                                    ( audioService.getPlaylist() == null ||
                                      audioService.getPlaylist().isSameAs(playlist) );
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio503182_PlaylistManager.getLoadedPlaylist();
                if( loadedPlaylist != null ) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if( isPlaying ) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops even when nothing was staged.
                stopRefreshSpinner();
            }
            else if( "com.NorriRix.healty.chudev.Audio503182.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) ) {
            }
            else if( "com.NorriRix.healty.chudev.Audio503182.PlaylistManager.broadcast.ERROR".equals(action) ) {
                String statusStr = intent.getStringExtra("com.NorriRix.healty.chudev.PlaylistManager.extra.STATUS");
                if( statusStr != null ) {
                    // valueOf throws for an unknown status name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch( status ) {
                        // Only an expand error stops the refresh spinner. Load and save errors
                        // leave the UI as it is.
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * If the menu is not built yet, the request is parked in progressWhenReady and
     * onCreateOptionsMenu starts the spinner.
     */
    private void beginRefreshSpinner() {
        if( refreshItem != null ) {
            // The refresh entry's action view is replaced by the refresh_progress layout until
            // stopRefreshSpinner removes it.
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            progressWhenReady = false;
        }
        else
            progressWhenReady = true;
    }

    /**
     * Also clears a parked request, so a later menu build does not start a spinner.
     */
    void stopRefreshSpinner() {
        if( refreshItem != null )
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        progressWhenReady = false;
    }

    /**
     * Background pass that checks each playlist entry's cache record against the files on disk and
     * against what the service is playing. It reads the activity's fields from a worker thread, so
     * activity must be assigned before execute(). The result is a Boolean that tells onPostExecute
     * whether the list needs redrawing.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio503182 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean dataSetChanged = false;
            if( activity.playlist != null && activity.audioCacheService != null ) {
                // Network state is read once per pass, not once per entry.
                boolean connected = NetworkUtils.isConnected();
                // Queuing is decided once for the whole pass.
                boolean queuing = NetworkUtils.isQueuingAllowed();
                if( activity.audioService != null ) {
                    boolean isPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When another playlist is playing, AudioItem.none() stands in for the current
                    // item, so no entry here should match it.
                    AudioItem currentItem = isPlaying ?
                            activity.audioService.getCurrentItem() : AudioItem.none();
                    int listLength = activity.playlist.size();
                    // isCancelled() is checked on every entry, so the cancel(true) in onStop ends
                    // the pass early instead of walking the whole list.
                    for( int i=0; i<listLength && !isCancelled(); i++ ) {
                        AudioItem item = activity.playlist.getItem(i);
                        if( item == null )
                            continue;
                        String cachedUrl = item.uri;
                        boolean isCurrentItem = item.isSameAs(currentItem);
                        // Entries the cache service has not loaded skip the cache checks, but
                        // still reach the live-state write-back below.
                        if( activity.audioCacheService.isLoaded(cachedUrl) ) {
                            CacheItem cache = activity.audioCacheService.getItem(cachedUrl);
                            // An entry marked downloaded keeps that mark only while the device is
                            // connected and the cached file exists. Otherwise the flag is cleared
                            // and the row is redrawn.
                            if( cache.downloaded ) {
                                // Example: the downloaded flag is set and the device is offline.
                                // The flag is cleared even if the file exists, because a
                                // connection is also required.
                                if( !(connected && activity.isCachedFilePresent(cache.fileName)) ) {
                                    activity.audioCacheService.setStored(cachedUrl, false);
                                    dataSetChanged = true;
                                }
                            }
                            else if( cache.state == CacheItem.CacheState.DOWNLOADED ) {
                                // DOWNLOADED state without the flag: a present file sets the flag,
                                // anything else resets the state to NONE, and both count as a
                                // change.
                                if( connected && activity.isCachedFilePresent(cache.fileName) ) {
                                    activity.audioCacheService.setStored(cachedUrl, true);
                                }
                                else {
                                    activity.audioCacheService.setState(cachedUrl, CacheItem.CacheState.NONE);
                                }
                                dataSetChanged = true;
                            }
                            CacheItem.CacheState state = cache.state;
                            // Queued downloads start only when queuing is allowed, and never for
                            // live streams or for items that cannot be cached.
                            if( queuing && state == CacheItem.CacheState.QUEUED ) {
                                if( item.isCacheable() && !item.trackType.isLiveStream() ) {
                                    activity.audioCacheService.download(item.uri);
                                }
                            }
                            else if( (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) && (!isPlaying || !isCurrentItem) ) {
                                // A PLAYING or STREAMING state on an entry that is not the
                                // service's current item of this list is stale, so it becomes
                                // STOPPED.
                                activity.audioCacheService.setState(cachedUrl, CacheItem.CacheState.STOPPED);
                                dataSetChanged = true;
                            }
                        }
                        // The service's current item gets its live state written back: STREAMING
                        // or PLAYING while playing, PAUSED while paused. A stopped item is left as
                        // it is.
                        if( isPlaying && isCurrentItem ) {
                            AudioService service = activity.audioService;
                            if( service.isPlaying() ) {
                                if( service.isStreaming() )
                                    activity.audioCacheService.setState(cachedUrl, CacheItem.CacheState.STREAMING);
                                else
                                    activity.audioCacheService.setState(cachedUrl, CacheItem.CacheState.PLAYING);
                                // Written on every pass for the current item, so the list always
                                // redraws while a track of this list is playing or paused.
                                dataSetChanged = true;
                            }
                            else if( service.isPaused() ) {
                                activity.audioCacheService.setState(cachedUrl, CacheItem.CacheState.PAUSED);
                                dataSetChanged = true;
                            }
                        }
                    }
                }
                else {
                    // Without a connected audio service, only the downloaded flag and the
                    // DOWNLOADED state are checked. Playback states are not touched.
                    int listLength = activity.playlist.size();
                    for (int i = 0; i < listLength && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if( item == null )
                            continue;
                        String cachedUrl = item.uri;
                        if (activity.audioCacheService.isLoaded(cachedUrl)) {
                            CacheItem cache = activity.audioCacheService.getItem(cachedUrl);
                            if (cache.downloaded) {
                                // A connected device with the file present keeps the flag, and the
                                // entry counts as unchanged.
                                if (connected && activity.isCachedFilePresent(cache.fileName))
                                    continue;
                                activity.audioCacheService.setStored(cachedUrl, false);
                            } else {
                                if (cache.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;
                                if (connected && activity.isCachedFilePresent(cache.fileName)) {
                                    activity.audioCacheService.setStored(cachedUrl, true);
                                } else {
                                    activity.audioCacheService.setState(cachedUrl, CacheItem.CacheState.NONE);
                                }
                            }
                            // Reached only after a write, since unchanged entries continue above.
                            dataSetChanged = true;
                        }
                    }
                }
            }
            else if( activity.playlist != null ) {
                AudioCacheService service = activity.audioCacheService;
            }
            return Boolean.valueOf(dataSetChanged);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // onPostExecute runs on the main thread, where the adapter may be touched.
            boolean dataSetChanged = ((Boolean) result).booleanValue();
            // No redraw when the task was cancelled, nothing changed, or the list view is gone.
            if( !isCancelled() && dataSetChanged && activity.recyclerView != null ) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if( adapter != null )
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
