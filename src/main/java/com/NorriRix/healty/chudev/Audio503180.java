/*
 * Besides playback, the screen runs three side flows on the same fields. A row's track-info entry
 * sets pendingItem and shows the progress dialog, whose preparation starts a background fetch; its
 * callback fills the trackInfo fields for the result dialog. The sound entries pass through the
 * write-settings and storage grants, with pendingRequestCode and pendingTrackIndex carrying the
 * row across prompts. Cache entries go to AudioCacheService, and once both services are bound
 * CacheSyncTask reconciles every row's cache state. Shuffle and repeat modes live in a named
 * preferences file and are pushed into both the local and the service playlist.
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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
 * Playlist screen for one set of tracks. Playback runs in AudioService, which is bound in onStart
 * and unbound in onStop; the UI follows it through local broadcasts. The playlist is either built
 * at once from resource arrays or, when Playlist.isExpandable says so, loaded or expanded by
 * Audio503180_PlaylistManager. The manager hands results back through a static holder and a
 * broadcast.
 */
public class Audio503180 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextListener
{
    //--------------------------------------------------------------------------
    // Static fields
    //--------------------------------------------------------------------------

    // Context menu groups
    private static final int MENU_ID_SET_RINGTONE = 1;
    /**
     * Like MENU_ID_SET_RINGTONE above, these values are context-menu group ids, runtime-permission
     * request codes sent from setSoundWithPermission and the switch keys of
     * onRequestPermissionsResult. They must stay distinct from each other, from
     * REQUEST_CODE_MANAGE_WRITE_SETTINGS and from the literal groups 11 to 19 handled in
     * onContextItemSelected.
     */
    private static final int MENU_ID_SET_NOTIFICATION_SOUND = 2;
    private static final int MENU_ID_SET_ALARM = 3;
    /**
     * Share and info are menu groups only; unlike the three sound ids they are never used as
     * permission request codes.
     */
    private static final int MENU_ID_SHARE = 4;
    /**
     * Selecting this group sets pendingItem and shows DIALOG_TRACK_INFO_PROGRESS, whose
     * preparation starts the fetch.
     */
    private static final int MENU_ID_INFO = 6;

    /**
     * Managed dialog ids. Showing the progress dialog is what starts the metadata fetch, from
     * onPrepareDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    /**
     * Package-private, like the id above, so other classes in this package can name these dialogs
     * when removing or showing them.
     */
    static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    /**
     * Request code for the system write-settings screen, checked only in onActivityResult. It must
     * not equal a MENU_ID value, since those are used as permission request codes.
     */
    private static final int REQUEST_CODE_MANAGE_WRITE_SETTINGS = 50;

    /**
     * Keys in the getAppPreferences file. Values are stored with the enum's name() and read back
     * with valueOf, so renaming a ShuffleMode or RepeatMode constant makes an old stored value
     * throw IllegalArgumentException on read.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     * ActivityHelper has no fields, so one static instance serves every instance of this screen.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    //--------------------------------------------------------------------------
    // Static methods
    //--------------------------------------------------------------------------

    private static String getEventName()
    {
        // Yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    //--------------------------------------------------------------------------
    // Member fields
    //--------------------------------------------------------------------------

    private AudioService audioService;
    /**
     * Assigned when the cache service connects. While it is null, the download and delete actions
     * fall back to start commands, and cancel does nothing.
     */
    private AudioCacheService audioCacheService;
    /**
     * serviceBinding is set before bindService and cleared in onStop together with serviceBound.
     * onStart binds only when both are false, so a bind already in flight is not repeated.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Holds the return value of bindService, so it turns true as soon as the bind is accepted,
     * before the connection arrives; serviceBound instead waits for onServiceConnected.
     */
    private boolean cacheBound;
    /**
     * Cleared in onStop and looked up again by refreshControls on every call and by resetSeekBar
     * when null; while it is null the progress loop and position broadcasts leave the bar alone.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Last text given to setTrackTitle. It is saved across recreation, and comparing it with the
     * no_track string tells whether a real title is showing.
     */
    private String statusText;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * -1 means not resolved yet. onCreate fills it once, and it is later passed to AppInfo.getName
     * for the fallback share text.
     */
    int appNameId = -1;
    /**
     * Toolbar colour last passed to onToolbarSwatchReady and applied as the controls bar
     * background.
     */
    private int musicControlsColor;
    /**
     * Single toast reused by showToast and created on first use.
     */
    private Toast toast = null;
    /**
     * Decides in onCreateOptionsMenu whether the refresh entry stays; set for expandable playlists
     * and kept across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True when a spinner was asked for before the refresh menu item existed; onCreateOptionsMenu
     * then starts it, and stopRefreshAnimation clears the request.
     */
    private boolean startProgressWhenReady;
    /**
     * The menu's refresh entry, or null while the menu is not built yet or has no refresh entry.
     */
    private MenuItem refreshMenuItem;

    /**
     * Kept across recreation. onStop saves only expandable playlists, and onRestart reloads or
     * re-expands only those.
     */
    private boolean playlistExpandable;
    /**
     * Null until built in onCreate or delivered by the playlist manager. onServiceConnected may
     * swap in the service's own instance so both share one current index.
     */
    private Playlist playlist;
    private PendingTask pendingConnection;
    /**
     * These hold the sound action and row while a permission prompt is open; -1 means nothing is
     * pending. Every answer or cancel of the prompts resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra; -1 means no autoplay. It is
     * used by whichever comes first with a playlist and a service: onServiceConnected or
     * refreshPlaylistView.
     */
    private int autoPlayTrack = -1;
    /**
     * When true, track 0 starts once a playlist and the service are both available; onCreate sets
     * it to false.
     */
    private boolean resumeFromStart;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * Each receiver field is non-null exactly while that receiver is registered with
     * localBroadcastManager; onStart registers and onStop unregisters and clears.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Set by the fetch callbacks and cleared by the result dialog's OK and cancel listeners. It
     * gates onPrepareDialog's filling of the result views and decides whether onSaveInstanceState
     * records the scroll offset.
     */
    boolean showingTrackInfo;
    /**
     * Root of the result dialog's layout, inflated in onCreateDialog and kept so its views can be
     * found later.
     */
    private View trackInfoView;
    /**
     * The trackInfo strings are what the result dialog shows. An empty or null value hides that
     * field's heading, line and text, and all of them are saved and restored with the instance
     * state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical offset of the dialog's scroll view. It is re-applied only when a description is
     * shown and reset to 0 whenever new info arrives.
     */
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched; non-null marks a request in flight. It is saved under
     * GettingTrackInfo, and after recreation onCreate then loads the playlist with a zero age
     * limit.
     */
    AudioItem pendingItem;
    /**
     * The running fetch, kept so that cancelling the progress dialog or onDestroy can cancel it;
     * cleared when a result or failure arrives.
     */
    BaseFetchTask metadataTask;
    /**
     * A uri for which hasNewHtml refuses a Shoutcast fetch. Kept across recreation under
     * "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * White with alpha 0xdf, 223 of 255, about 87 percent opaque. applyThemeColors overwrites both
     * values.
     */
    private int activeIndicatorColor = 0xdfffffff;
    private int inactiveIndicatorColor = 0xdfffffff;

    /**
     * At most one sync task exists: startCacheSync creates it only while this is null, and onStop
     * cancels and clears it, so the next pair of connections starts a new one.
     */
    private CacheSyncTask cacheTask;
    /**
     * Feature switches read by onCreateRowContextMenu and onContextItemSelected. They start true
     * and no method here changes them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * True puts the share item in the toolbar with its own icon; false removes it from the menu.
     */
    private boolean showShareAction = true;
    /**
     * Blink phase of the current-time view: each blinker tick applies it and then flips it.
     */
    private boolean timeVisible = false;

    /**
     * Built on the main thread with the activity, so posted Runnables run where views and dialogs
     * may be touched.
     */
    private final Handler handler = new Handler();
    /**
     * Obtained in onCreate and used by onStart and onStop, so it exists before any receiver is
     * registered. Only broadcasts sent within this process through the same manager reach the
     * receivers.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * -1 until onCreate reads the current rotation.
     */
    private int displayRotation = -1;

    /**
     * ServiceConnection callbacks run on the main thread, so this code may touch fields and views
     * directly.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // We've bound to AudioService, cast the IBinder and get AudioService instance
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            // Set before refreshControls and before the checks below, which may call playTrack.
            // playTrack binds again when serviceBound is false.
            serviceBound = true;
            refreshControls();
            // A paused service on our playlist makes the time blink. Broadcasts sent while this
            // activity was stopped were not received, so the state is read here.
            if (audioService != null && isPlayingPlaylist())
            {
                if (audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    if (blinker != null)
                    {
                        blinker.start();
                    }
                }
            }

            // Is AudioService showing the correct playlist?
            if (playlist != null && audioService != null)
            {
                // Three cases. If the service has no tracks, it takes ours. If it holds a matching
                // playlist, this activity adopts the service's instance so both share one current
                // index and order. Otherwise the service keeps its own list and nothing is changed
                // here.
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0)
                {
                    // From here on the service holds this very instance, so index and order
                    // changes made on either side are shared.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumeOnLoad(false);
                }
                else if (playlist.isSameAs(serviceList))
                {
                    playlist = serviceList;
                    audioService.startPosition = 0;
                    audioService.setResumeOnLoad(false);
                    // The adapter is pointed at the adopted instance too, so the rows show the
                    // service's current index.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(serviceList);
                    }
                }

                // Autoplay wins over resumeFromStart. Both are cleared so a later reconnect does
                // not start the track again. This only runs when the playlist already exists;
                // otherwise refreshPlaylistView handles it once the playlist arrives.
                if (autoPlayTrack >= 0)
                {
                    // Start playing the track that was sent in the intent
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    resumeFromStart = false;
                }
                else if (resumeFromStart)
                {
                    playTrack(0);
                    resumeFromStart = false;
                }
            }

            // The icons show the stored modes, not the service's.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy or
            // the next connection.
            serviceBound = false;
        }
    };

    /**
     * Bound in onStart whenever cacheBound is false and unbound in onStop.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The cache service is told its index and playlist file names as soon as it connects.
            // The playlist file name is specific to this screen; the index file name is not.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.mergeCache("audio_cache.dat");
            audioCacheService.setCurrentFile("Audio503180_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            pendingConnection = null;
        }
    };

    /**
     * Started when the service is paused on this playlist: from onServiceConnected, from the
     * manager receiver and from the Paused broadcast. stopTimeBlink stops it and leaves the time
     * visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // Each tick flips the time view's visibility and toggles timeVisible for the next
            // tick. Nothing happens until setTimeCurrent has looked up the view.
            if (timeCurrentView != null)
            {
                timeCurrentView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Posted through seekBar.postDelayed, so it runs on the UI thread.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // Polls the service once a second and re-posts itself only while isPlaying, so the
            // loop ends by itself on pause or stop. refreshControls arms it again.
            if (audioService != null)
            {
                // seekBar is null after onStop; the loop then ends at its next tick, since nothing
                // re-posts it.
                if (seekBar != null)
                {
                    int position = audioService.getCurrentPosition();
                    // -1 means the service has no position. ProgressBar clamps the negative
                    // progress to 0, and the time shows "0:00".
                    if (position == -1)
                    {
                        seekBar.setProgress(position);
                        setTimeCurrent("0:00");
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        // TimeFormat.format receives the same position value the seek bar gets.
                        setTimeCurrent(TimeFormat.format(position));
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    //--------------------------------------------------------------------------
    // Event processing methods that override Activity methods
    //--------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The base onCreate installs audio_main and the toolbar, so the lookups below can find the
        // controls stub and the buttons.
        super.onCreate(savedInstanceState);
        // Needed before onStart, which registers the three receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // The base class made the toolbar the action bar, so the title shows there.
        setToolbarTitle(R.string.Audio503180_activity_title);

        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        // Without the stub the controls are looked up directly below and may simply be missing;
        // every lookup tolerates null.
        if (controlsStub != null)
        {
            // With NO_ID the inflated layout keeps its own root id instead of taking one from the
            // stub.
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(ViewStub.NO_ID);
            View view = controlsStub.inflate();
            if (view == null)
            {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Both fields are null on a new instance. updatePlayPauseButtons fills them lazily in the
        // same way if this lookup finds nothing.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            // This activity's onClick tells the buttons apart by view id.
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null)
        {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null)
        {
            next.setOnClickListener(this);
        }
        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null)
        {
            // The shuffle indicator toggles its mode and the repeat indicator cycles its mode,
            // both in onClick.
            indicatorShuffle.setOnClickListener(this);
        }
        ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null)
        {
            indicatorRepeat.setOnClickListener(this);
        }

        // audio_main must contain the recycler view; the calls below would throw otherwise.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Declares that adapter changes never resize the RecyclerView itself, which lets it skip a
        // full layout on item changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        // The same layoutManager is used by savePlaybackState and refreshPlaylistView to record
        // and restore the top row.
        recyclerView.setLayoutManager(layoutManager);

        // Always true on a new instance, so the label resource is looked up once per creation.
        if (appNameId == -1)
        {
            appNameId = AppInfo.getNameId(this);
        }

        // True when a fetch was in flight before recreation. It makes the saved playlist load
        // below use a zero age limit.
        boolean gettingTrackInfo = false;
        // These keys must match onSaveInstanceState exactly, including "LastBad7Html".
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A track-info request was pending when the activity was torn down. The restored
            // pendingItem is what onPrepareDialog fetches for.
            gettingTrackInfo = pendingItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // setTrackTitle also writes statusText back, so the restored title shows before the
            // service connects.
            if (statusText != null)
                setTrackTitle(statusText);
            // These three flags restore the menu state: spinner wanted, refresh entry present, and
            // whether the playlist is expandable.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        resumeFromStart = false;

        // While the manager is loading, its broadcast delivers the playlist, so none is built
        // here.
        if (!Audio503180_PlaylistManager.isLoading(this))
        {
            // Playlist.isExpandable decides from the screen's track type and file arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio503180_track_types, R.array.Audio503180_track_files);
            if (playlistExpandable)
            {
                // Expandable lists get the refresh entry in the options menu.
                needRefreshAction = true;

                // The playlist can be expanded from the list of remote files.
                // We need to load a saved playlist.
                long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                // While track info is showing or being fetched, 0 is passed instead.
                if (showingTrackInfo || gettingTrackInfo)
                {
                    maxAgeMillis = 0;
                }

                // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which
                // makes the receiver call expandPlaylist.
                startPlaylistLoad(maxAgeMillis);
            }
            else
            {
                // Create the playlist from the static lists of files and titles.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // Asset folder for the tracks. onPrepareDialog joins it with an item's uri as
                // folder + "/" + uri.
                builder.folder = "Audio503180/playlist_942553_798291_503180";
                Playlist.PlaylistExpander tracks = builder.fromResources(this,
                    R.array.Audio503180_track_files,
                    R.array.Audio503180_track_titles,
                    R.array.Audio503180_track_descriptions,
                    R.array.Audio503180_track_types);
                // AUTOMATIC is the same source that expandPlaylist gives its list.
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                // The stored modes are used, so a rebuilt list keeps the shuffle and repeat
                // choice.
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();

                // Use the playlist to refresh the UI.
                refreshPlaylistView();
            }
        }
        else
        {
            // On a fresh start the flags are computed; after recreation the restored values are
            // kept.
            if (savedInstanceState == null)
            {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio503180_track_types, R.array.Audio503180_track_files);
            }
            // The manager is still expanding, so the spinner resumes. If the menu does not exist
            // yet, the start is deferred through startProgressWhenReady.
            if (Audio503180_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The ad container is filled here and again in onDelayedAdLoad, which the base class posts
        // after creation.
        AdHelper.loadContentAd(this,
            (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get the display rotation parameter so we can detect when the
        // rotation is changed.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // Apply the colors from the toolbar theme; called again once the toolbar swatch is ready.
        applyThemeColors(0xffffffff);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // super stores the view hierarchy and the managed dialogs before the fields below are
        // added.
        super.onSaveInstanceState(outState);
        // Written only when present, so a restore without it yields null and gettingTrackInfo
        // stays false.
        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        // Stored even when null; a null value restores as null, and hasNewHtml then accepts any
        // non-null uri.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing. Otherwise the
        // key is left out and onCreate falls back to 0.
        if (showingTrackInfo)
        {
            if (trackInfoView != null)
            {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null)
                {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        // The text fields are saved unconditionally, so a restored result dialog is refilled with
        // the same values by onPrepareDialog.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Stores the top visible row and the current track on every pause; refreshPlaylistView
        // scrolls back to that row.
        savePlaybackState();
        // onRetainCustomNonConfigurationInstance sets this during a configuration change, after
        // onStop. The next pause clears it here.
        retainingInstance = false;
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Re-read on every start so a changed preference applies. The bind intent below still
        // passes PLAYER_TYPE 0.
        streamType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            // The START action together with the explicit class forms the binding intent;
            // BIND_AUTO_CREATE creates the service if it is not running.
            Intent intent = new Intent("com.NorriRix.healty.chudev.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.NorriRix.healty.chudev.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
        {
            Intent cacheIntent = new Intent("com.NorriRix.healty.chudev.AudioCache.action.START", null, this, AudioCacheService.class);
            // Started as well as bound, so a running download outlives the unbind in onStop.
            startService(cacheIntent);
            cacheBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, and onStop nulls the field when
        // unregistering. Registrations therefore stay paired across start and stop cycles.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.NorriRix.healty.chudev.broadcast.STATE_CHANGED");
            filter.addAction("com.NorriRix.healty.chudev.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.NorriRix.healty.chudev.broadcast.POSITION_CHANGED");
            filter.addAction("com.NorriRix.healty.chudev.broadcast.TRACK_CHANGED");
            filter.addAction("com.NorriRix.healty.chudev.broadcast.ERROR");
            // An intent without categories still matches a filter that lists CATEGORY_DEFAULT, so
            // plain local broadcasts are received.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.NorriRix.healty.chudev.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.NorriRix.healty.chudev.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.NorriRix.healty.chudev.Audio503180.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.NorriRix.healty.chudev.Audio503180.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.NorriRix.healty.chudev.Audio503180.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.NorriRix.healty.chudev.Audio503180.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.NorriRix.healty.chudev.Audio503180.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Binding is asynchronous, so this usually shows the idle "no track" state.
        // onServiceConnected refreshes again.
        refreshControls();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Only expandable playlists are written, and a save already running is not repeated.
        if (playlistExpandable)
        {
            // Write the expanded playlist to a file.
            if (!Audio503180_PlaylistManager.isSaving(this))
            {
                savePlaylist();
            }
        }

        if (cacheTask != null)
        {
            // A cancelled AsyncTask calls onCancelled instead of onPostExecute, so no row redraw
            // follows the cancel.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A bind still in flight, or one whose service disconnected, is released too.
        if (serviceBound || serviceBinding)
        {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound)
        {
            // cacheBound held bindService's return value, so unbind runs only for a bind that was
            // accepted.
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are forgotten so setTrackTitle and refreshControls look them up again after
        // a restart.
        trackTitleView = null;
        // With seekBar null the progress loop stops at its next tick and position broadcasts leave
        // the bar alone.
        seekBar = null;
        // Stops the spinner and also clears a deferred start.
        stopRefreshAnimation();
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // Loads the content ad again, after the base class has posted this hook.
        AdHelper.loadContentAd(this,
            (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy()
    {
        if (metadataTask != null)
        {
            // Any running track-info fetch is cancelled before the activity goes away.
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        // Only the reference is dropped; onStop has already unbound.
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        // onOptionsItemSelected handles the ids from this menu; missing entries are tolerated by
        // the null checks below.
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is forced into the toolbar with its own icon; when disabled it is removed.
        if (showShareAction)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // Refresh exists only for expandable playlists. A spinner request made before the menu
        // existed is started now.
        if (needRefreshAction)
        {
            // findItem returns null when the menu has no refresh entry; startRefreshAnimation then
            // keeps the request deferred.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            // Cleared so later spinner requests are only deferred and never touch a removed item.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base overload ignores the inflater and the flag and returns the platform result for
        // this menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Runs before each display of the menu, so the checked entries follow the stored modes
        // even after indicator taps.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu shuffleSubMenu = item.getSubMenu();
            if (shuffleSubMenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the "on" entry.
                int id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                         ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleItem = shuffleSubMenu.findItem(id);
                if (shuffleItem != null)
                {
                    shuffleItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu repeatSubMenu = item.getSubMenu();
            if (repeatSubMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF and any other mode keep the off entry checked.
                int id = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                case ONE_TRACK:
                    id = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    id = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }
                MenuItem repeatItem = repeatSubMenu.findItem(id);
                if (repeatItem != null)
                {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handled items return true. The shuffle entries, and repeat entries without a playlist,
        // return false so the base class also sees the selection.
        boolean result = true;
        switch (item.getItemId())
        {
        case R.id.refresh:
            {
                // Save the current playback position before refreshing the playlist,
                // which could change the position of the current track.
                savePlaybackState();
                // Starts the manager's expand and the spinner; PLAYLIST_EXPANDED later swaps in
                // the new list and stops the spinner.
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
            }
            break;
        case R.id.share:
            {
                String shareText = "";
                // Share text priority: the service's now-playing text plus a shareable uri, then
                // the current playlist item, then the app name. The no_track placeholder never
                // counts as a title.
                if (audioService != null && audioService.isPrepared())
                {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                    {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri())
                    {
                        if (shareText.length() > 0)
                        {
                            shareText += " ";
                        }
                        // Example: now-playing text "Song" and a shareable uri u give the
                        // listening_to text for "Song", a space, then u; the uri is appended after
                        // the formatted string.
                        shareText += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // buildListeningText returns text already formatted with listening_to.
                    shareText = buildListeningText(playlist.getCurrentItem());
                }

                if (shareText.length() == 0)
                {
                    // Also reached when the service is prepared but gives neither a usable title
                    // nor a shareable uri.
                    shareText = getString(R.string.listening_to, AppInfo.getName(this, appNameId));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
            }
            break;
        case R.id.stop:
            if (audioService != null)
            {
                // Stop goes to the service as a start command with its own stop action;
                // audioService supplies only the action name and the class.
                Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            result = false;
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            result = false;
            break;
        case R.id.repeat_mode_off:
            if (playlist != null)
            {
                // The repeat entries need a playlist; without one the base class handles the item.
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            }
            else
            {
                result = false;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }
            else
            {
                result = false;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }
            else
            {
                result = false;
            }
            break;
        case R.id.goto_current_track:
            // Not implemented.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
        default:
            result = false;
            break;
        }

        if (!result)
        {
            // The base class handles Up, android.R.id.home, and any id not listed above.
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int viewId = view.getId();
            if (viewId == R.id.play)
            {
                if (audioService != null)
                {
                    // Play always hands this playlist to the service, replacing whatever it held,
                    // and starts at the current index (0 without a playlist).
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Example: a current index of 4 asks the service to play track 4.
                    serviceIntent.putExtra("com.NorriRix.healty.chudev.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    // Every PLAYER_TYPE extra this screen sends is 0.
                    serviceIntent.putExtra("com.NorriRix.healty.chudev.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    // Pause and stop need audioService only for its action names and class.
                    startService(serviceIntent);
                }
            }
            else if (viewId == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            }
            else if (viewId == R.id.prev)
            {
                // When the service is not on this playlist, prev and next only move the local
                // cursor and redraw the rows. Nothing starts playing.
                if (isPlayingPlaylist())
                {
                    // isPlayingPlaylist being true guarantees audioService is non-null here.
                    Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        // Rows are redrawn so they reflect the new current index.
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.next)
            {
                if (isPlayingPlaylist())
                {
                    Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                else if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.indicator_shuffle)
            {
                // Only SEQUENTIAL switches shuffle on; any other mode switches it off.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat)
            {
                // Tapping cycles OFF → ONE_TRACK → ALL_TRACKS → OFF.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id carries the playlist row (set in onCreateRowContextMenu) and the group id
        // selects the action. An id of -1 means no row.
        int playlistIndex = item.getItemId();
        if (playlistIndex == -1)
        {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId())
        {
        case MENU_ID_SET_RINGTONE:
            if (ringtoneEnabled)
            {
                // Write-settings is checked first; setSoundWithPermission then checks the storage
                // permission.
                if (canWriteSettings())
                {
                    setSoundWithPermission(MENU_ID_SET_RINGTONE, playlistIndex);
                }
                else
                {
                    // The write-settings prompt stores the request so onActivityResult can resume
                    // it.
                    requestWriteSettingsPermission(MENU_ID_SET_RINGTONE, playlistIndex);
                }
            }
            break;
        case MENU_ID_SET_NOTIFICATION_SOUND:
            if (notificationEnabled)
            {
                if (canWriteSettings())
                {
                    setSoundWithPermission(MENU_ID_SET_NOTIFICATION_SOUND, playlistIndex);
                }
                else
                {
                    requestWriteSettingsPermission(MENU_ID_SET_NOTIFICATION_SOUND, playlistIndex);
                }
            }
            break;
        case MENU_ID_SET_ALARM:
            if (alarmEnabled)
            {
                if (canWriteSettings())
                {
                    setSoundWithPermission(MENU_ID_SET_ALARM, playlistIndex);
                }
                else
                {
                    requestWriteSettingsPermission(MENU_ID_SET_ALARM, playlistIndex);
                }
            }
            break;
        case MENU_ID_SHARE:
            if (shareEnabled)
            {
                Intent sendIntent = null;
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(playlistIndex);
                    // A null item gives an error toast instead of a share.
                    if (selectedItem != null)
                    {
                        String shareText = buildListeningText(selectedItem);
                        if (shareText.length() == 0)
                        {
                            // Same app-name fallback as the toolbar share.
                            shareText = getString(R.string.listening_to, AppInfo.getName(this, appNameId));
                        }
                        sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (sendIntent != null)
                {
                    startActivity(sendIntent);
                }
            }
            break;
        case MENU_ID_INFO:
            if (playlist != null)
            {
                AudioItem selectedItem = playlist.getItem(playlistIndex);
                if (selectedItem != null)
                {
                    selectedItem.trackType.isLiveStream();
                    // onPrepareDialog reads pendingItem to start the fetch, so it must be set
                    // before showDialog.
                    pendingItem = selectedItem;
                    showDialog(DIALOG_TRACK_INFO_PROGRESS);
                }
            }
            break;
        case 11:
            // Download the item into the cache and play it when the download is done.
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(playlistIndex);
                // Live streams and non-cacheable items are skipped without feedback.
                if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream())
                {
                    // Each PendingIntent gets its own request code. With flags 0, a PendingIntent
                    // for an equal intent (extras are not compared) and the same code would be
                    // handed back with its old extras, so a reused code could play an earlier
                    // track.
                    int requestId = IdGenerator.next();
                    Playlist currentPlaylist = playlist;
                    String title = audioItem.title;
                    Intent playIntent = new Intent("com.NorriRix.healty.chudev.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.NorriRix.healty.chudev.extra.TRACK_INDEX", playlistIndex);
                    playIntent.putExtra("com.NorriRix.healty.chudev.extra.PLAYER_TYPE", 0);
                    if (currentPlaylist != null)
                    {
                        playIntent.putExtra("com.NorriRix.healty.chudev.extra.PLAYLIST_ID", currentPlaylist.id);
                    }
                    playIntent.putExtra("com.NorriRix.healty.chudev.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio503180_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty())
                    {
                        playIntent.putExtra("com.NorriRix.healty.chudev.extra.TITLE", title);
                    }

                    // The play intent carries a PendingIntent for loading the saved playlist file.
                    Intent loadIntent = Audio503180_PlaylistManager.createLoadIntent(this, "Audio503180_playlist.json");
                    playIntent.putExtra("com.NorriRix.healty.chudev.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                    PendingIntent pendingIntent = PendingIntent.getService(this, requestId, playIntent, 0);
                    if (pendingIntent != null)
                    {
                        // When the cache service is not bound, the same request is sent to it as a
                        // start command.
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                        }
                        else
                        {
                            Intent downloadIntent = new Intent("com.NorriRix.healty.chudev.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.NorriRix.healty.chudev.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.NorriRix.healty.chudev.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.NorriRix.healty.chudev.extra.AUTOPLAY_INTENT", pendingIntent);
                            // The fallback start command carries the uri, AUTOPLAY true and the
                            // play PendingIntent.
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;
        case 12:
            // Download the item into the cache.
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(playlistIndex);
                if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream())
                {
                    if (audioCacheService != null)
                    {
                        // Download only; unlike group 11 nothing plays afterwards and no
                        // PendingIntent is passed.
                        audioCacheService.download(audioItem.uri);
                    }
                    else
                    {
                        Intent downloadIntent = new Intent("com.NorriRix.healty.chudev.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.NorriRix.healty.chudev.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.NorriRix.healty.chudev.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    }
                }
            }
            break;
        case 13:
            // Cancelling needs the bound cache service; there is no start-command fallback here.
            if (playlist != null && audioCacheService != null)
            {
                AudioItem audioItem = playlist.getItem(playlistIndex);
                if (audioItem != null)
                {
                    // Cancels by uri; unlike the download groups, no cacheable or live-stream
                    // check is made.
                    audioCacheService.cancelDownload(audioItem.uri);
                }
            }
            break;
        case 14:
        case 15:
            // Play and Play now both go through playTrack and differ only in their menu text.
            playTrack(playlistIndex);
            getEventName();
            getActivityTitleForAnalytics();
            break;
        case 16:
            // Pause and stop act only when the row is the current track of the playlist the
            // service holds. Otherwise the selection is consumed without effect.
            if (audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistIndex))
            {
                // startPosition and resume-on-load are set as in playTrack before the command is
                // sent.
                audioService.startPosition = 0;
                audioService.setResumeOnLoad(false);
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            break;
        case 17:
            if (audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistIndex))
            {
                audioService.startPosition = 0;
                audioService.setResumeOnLoad(false);
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            break;
        case 18:
            // Restart the item from the beginning.
            if (audioService != null && playlist != null)
            {
                // The service's current track is rewound in the player and its saved cache
                // position is reset. Any other row only has its saved position reset, and only
                // when the cache service is bound.
                boolean changed = false;
                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistIndex))
                {
                    audioService.startPosition = 0;
                    audioService.setResumeOnLoad(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null)
                    {
                        audioCacheService.setSavedPosition(playlist.getCacheKey(playlistIndex), 0);
                    }
                    changed = true;
                }
                else if (audioCacheService != null)
                {
                    audioCacheService.setSavedPosition(playlist.getCacheKey(playlistIndex), 0);
                    changed = true;
                }
                if (changed)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        // Rows are redrawn only when a saved position was actually reset.
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
        case 19:
            // Delete the item from the cache.
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(playlistIndex);
                if (audioItem != null)
                {
                    if (audioCacheService != null)
                    {
                        // Delete goes to the bound service, else to a start command carrying the
                        // same uri.
                        audioCacheService.deleteCache(audioItem.uri);
                    }
                    else
                    {
                        Intent deleteIntent = new Intent("com.NorriRix.healty.chudev.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.NorriRix.healty.chudev.extra.FROM_URI", audioItem.uri);
                        startService(deleteIntent);
                    }
                }
            }
            break;
        default:
            // Unknown groups go to the base class.
            return super.onContextItemSelected(item);
        }
        // Every handled group reports true, even when nothing was done.
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Called once per id until removeDialog; later showDialog calls reuse the dialog and only
        // onPrepareDialog runs again.
        switch (id)
        {
        case DIALOG_TRACK_INFO:
            // Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach the
            // dialog's views.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            // The result dialog has only an OK button; back cancels it, and both paths clear the
            // flag.
            return new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // Cleared on dismissal so saved state does not mark the dialog as showing.
                    showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    showingTrackInfo = false;
                }
            }).create();
        case DIALOG_TRACK_INFO_PROGRESS:
            {
                // Indeterminate spinner without buttons; back cancels it through the listener
                // below.
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // The fetch is cancelled and the dialog removed, so the next showDialog
                        // creates a fresh one and onPrepareDialog starts a new fetch. Nothing
                        // happens when no fetch is running.
                        if (metadataTask != null)
                        {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                return dialog;
            }
        default:
            return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        // Runs on every showDialog, so the fields are refilled from the trackInfo values each
        // time.
        if (id == DIALOG_TRACK_INFO)
        {
            // When showingTrackInfo is false the views keep what they last showed.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null)
                {
                    String titleText;
                    if (trackInfoTitle == null || trackInfoTitle.length() == 0)
                    {
                        // A null or empty title shows the track_has_no_title string instead.
                        titleText = getString(R.string.track_has_no_title);
                    }
                    else
                    {
                        titleText = trackInfoTitle;
                    }
                    titleView.setText(titleText);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each optional field hides its heading, divider line and text together when it is
                // empty.
                if (trackInfoArtist == null || trackInfoArtist.length() == 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistView != null)
                    {
                        artistView.setVisibility(View.GONE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null)
                    {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                }

                // Album, year, status and description below follow the same show-or-hide pattern
                // as artist.
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() == 0)
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumView != null)
                    {
                        albumView.setVisibility(View.GONE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null)
                    {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() == 0)
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearView != null)
                    {
                        yearView.setVisibility(View.GONE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null)
                    {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                }

                // The status text is the multi-line block built by showTrackInfo; the other paths
                // set it empty, which hides this section.
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0)
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null)
                    {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null)
                    {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() == 0)
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionView != null)
                    {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null)
                    {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        // The saved offset is applied only in this description branch. Without a
                        // description the dialog opens at the top.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Restore the scroll position once the layout is done.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // trackInfoScrollY is read when the post runs, after layout;
                                    // ScrollView clamps an offset larger than its content allows.
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        }
        else if (id == DIALOG_TRACK_INFO_PROGRESS)
        {
            // Preparing the progress dialog starts the fetch. Live streams get Shoutcast metadata,
            // assets get an artwork load and everything else goes to LyricsLoadTask. Stream results
            // end in showTrackInfo, asset and remote results in Audio503180TrackInfoCallback (a failed
            // asset open in Audio503180RefreshTask), and a missing item in Audio503180ErrorTask.
            final AudioItem item = pendingItem;
            // pendingItem was set by the context menu or restored from saved state.
            if (item != null)
            {
                if (item.trackType.isLiveStream())
                {
                    // A live stream whose uri equals lastBadHtml skips the network and is shown
                    // from the item's own data with LoadResult.empty().
                    if (hasNewHtml(item.uri))
                    {
                        pendingItem = item;
                        MetadataLoadTask task = new MetadataLoadTask(new Audio503180LoadCallback(this, item));
                        // Stored so cancelling the progress dialog or onDestroy can stop the
                        // fetch.
                        metadataTask = task;
                        task.execute(new String[] { item.uri });
                        return;
                    }
                    showTrackInfo(item, LoadResult.empty());
                    return;
                }

                pendingItem = item;
                Audio503180TrackInfoCallback callback = new Audio503180TrackInfoCallback(this, item);
                if (item.isAsset())
                {
                    // ArtworkLoadTask reads the asset's tags with MediaMetadataRetriever and
                    // closes the descriptor itself.
                    ArtworkLoadTask task = new ArtworkLoadTask(callback);
                    metadataTask = task;
                    try
                    {
                        String base = item.uri;
                        // A restored dialog can come before the list has loaded; the folder is then
                        // the screen's.
                        String folder = playlist != null ? playlist.folder : "Audio503180/playlist_942553_798291_503180";
                        // Example: folder "Audio503180/playlist_942553_798291_503180" and uri
                        // "a.mp3" give "Audio503180/playlist_942553_798291_503180/a.mp3". A null
                        // or empty folder leaves the uri as it is.
                        String filename = folder != null && !"".equals(folder) ? folder + "/" + base : base;
                        // openFd throws for a missing asset or one stored compressed in the
                        // package; the catch below handles both.
                        task.execute(new AssetFileDescriptor[] { getAssets().openFd(filename) });
                        return;
                    }
                    catch (IOException e)
                    {
                        // On failure the dialog still appears from the item's own data. The work
                        // is posted so it runs after this onPrepareDialog call returns.
                        e.printStackTrace();
                        metadataTask = null;
                        pendingItem = null;
                        if (handler != null)
                        {
                            handler.post(new Audio503180RefreshTask(this, item));
                        }
                        return;
                    }
                }
                LyricsLoadTask task = new LyricsLoadTask(callback);
                metadataTask = task;
                task.execute(new String[] { item.uri });
                return;
            }
            // With no item to fetch for, the spinner is removed. This is posted because the dialog
            // is being shown at this moment.
            if (handler != null)
            {
                handler.post(new Audio503180ErrorTask(this));
            }
        }
    }

    boolean hasNewHtml(String uri)
    {
        // True only for a non-null uri that differs from lastBadHtml; null never triggers a fetch.
        boolean result = false;
        if (uri != null)
        {
            // Example: with lastBadHtml "u1", uri "u2" gives true and "u1" gives false.
            if (!uri.equals(lastBadHtml))
            {
                result = true;
            }
        }
        return result;
    }

    void showTrackInfo(final AudioItem item, final LoadResult result)
    {
        // Fetch callbacks call this. The fields are cleared at once so a state save before the
        // post runs does not record the request again. All UI work is posted to the main handler.
        metadataTask = null;
        pendingItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Remove the Getting Track Info progress dialog.
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);

                    // This is an identity comparison: only the very instance returned by
                    // LoadResult.empty() counts as empty here.
                    if (result == null || result == LoadResult.empty())
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else
                    {
                        String newline = System.getProperty("line.separator");
                        String songTitle = result.getSongTitle();
                        if (songTitle.length() > 0)
                        {
                            // Example: title "Radio" and song "Live Set" give "Radio", a blank
                            // line, then "Live Set".
                            trackInfoTitle = item.title + newline + newline + result.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero serverStatus reads as online. Each statistic goes on its own
                        // line.
                        trackInfoShoutcast = getString(result.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + newline + getString(R.string.metadata_current_listeners,
                                        result.currentListeners, result.uniqueListeners)
                                + newline + getString(R.string.metadata_peak_listeners, result.peakListeners)
                                + newline + getString(R.string.metadata_max_listeners, result.maxListeners)
                                + newline + getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    // Fields this dialog does not fill are cleared so values from an earlier track
                    // do not show.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // New info opens scrolled to the top.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // showDialog creates the result dialog on first use and otherwise reuses it,
                    // running onPrepareDialog either way.
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    void prepareTrackInfo()
    {
        // The fetch has answered, so it is no longer pending and a state save does not restart
        // it; track-info work still queued on the handler is dropped.
        metadataTask = null;
        pendingItem = null;
        // In this class the handler carries only track-info posts, so clearing all of its messages
        // drops exactly that work.
        handler.removeCallbacksAndMessages(null);
    }

    void refreshTrackInfoViews()
    {
        // New info opens scrolled to the top; onPrepareDialog copies the fields into the views.
        trackInfoScrollY = 0;
    }

    void updateTrackInfoDialog()
    {
        // Nothing to do: showDialog(DIALOG_TRACK_INFO) refreshes a dialog that already exists.
    }

    private String buildListeningText(AudioItem item)
    {
        // Examples: title "Song" with artist "Band" and publisher "Label" but no album gives "Song
        // (Band, Label)". A title alone gives "Song". A shareable uri is appended after a space.
        // Without a title only the uri is used. The result always goes through the listening_to
        // string.
        String text = "";
        if (item != null)
        {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String publisher = item.publisher;
                // An attribute counts only when it is non-null and non-empty.
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean havePublisher = publisher != null && publisher.length() > 0;
                if (!haveAlbum && !haveArtist && !havePublisher)
                {
                    text = trackTitle;
                }
                else
                {
                    // Example: album "A", artist "B" and publisher "C" give "Song (A, B, C)";
                    // artist and publisher alone give "Song (B, C)".
                    text = trackTitle + " (";
                    if (haveAlbum)
                    {
                        text += album;
                        if (haveArtist)
                        {
                            text += ", " + artist;
                        }
                        if (havePublisher)
                        {
                            text += ", " + publisher;
                        }
                    }
                    else if (haveArtist)
                    {
                        text += artist;
                        if (havePublisher)
                        {
                            text += ", " + publisher;
                        }
                    }
                    else if (havePublisher)
                    {
                        text += publisher;
                    }
                    text += ")";
                }

                if (item.hasShareableUri())
                {
                    if (text.length() > 0)
                    {
                        text += " ";
                    }
                    text += item.uri;
                }
            }
            else
            {
                String url = item.uri;
                if (url != null && url.length() > 0)
                {
                    text = item.uri;
                }
            }
        }
        // Even empty text is formatted, so an item with neither title nor uri still yields the
        // listening_to string with an empty argument.
        return getString(R.string.listening_to, text);
    }

    /**
     * Called from the context menu once write-settings is granted, and from onActivityResult after
     * the settings screen returns.
     */
    private void setSoundWithPermission(int requestCode, int trackIndex)
    {
        // The pending values are stored first because the system prompt answers later in
        // onRequestPermissionsResult, which reads pendingTrackIndex. requestCode doubles as the
        // permission request code.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        // Storage is the second grant, checked after write-settings.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // When the system asks for a rationale, an explanation is shown first. A positive
            // answer then requests the permission with the stored code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                        case DialogInterface.BUTTON_POSITIVE:
                            // pendingRequestCode is read rather than the parameter because the
                            // click arrives later.
                            ActivityCompat.requestPermissions(
                                    Audio503180.this, new String[]
                                            {
                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                                            },
                                    pendingRequestCode);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        // Any other answer, like cancelling, drops the pending request.
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                // OK and Cancel both reach clickListener, told apart by which; back reaches
                // cancelListener.
                showChoiceDialog(message, clickListener, cancelListener);
            }
            else
            {
                // No rationale needed: the system prompt opens at once and answers in
                // onRequestPermissionsResult with this code.
                ActivityCompat.requestPermissions(
                        this, new String[]
                                {
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                },
                        requestCode);
            }
        }
        else
        {
            // Already granted, so the sound is set now and the pending request cleared.
            switch (requestCode)
            {
            case MENU_ID_SET_RINGTONE:
                setItemAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            // Example: requestCode 2, MENU_ID_SET_NOTIFICATION_SOUND, maps to TYPE_NOTIFICATION.
            case MENU_ID_SET_NOTIFICATION_SOUND:
                setItemAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case MENU_ID_SET_ALARM:
                setItemAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Final step of the sound flow, reached from setSoundWithPermission when storage is already
     * granted or from onRequestPermissionsResult after a grant. It checks storage, the item and
     * telephony before handing the work to SetRingtoneService.
     */
    private void setItemAsSound(int trackIndex, int type)
    {
        // Without mounted external storage only a toast is shown.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            AudioItem item = null;
            if (playlist != null)
            {
                // An out-of-range index leaves item null and gives the could-not-get toast.
                if (playlist.isValidIndex(trackIndex))
                {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null)
                {
                    if (item.trackType.isLiveStream())
                    {
                        // The toast names the sound type through getSoundTypeLabel.
                        Toast.makeText(Audio503180.this,
                            getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)),
                            Toast.LENGTH_LONG).show();
                    }
                    else if (hasPhoneHardware() || type != RingtoneManager.TYPE_RINGTONE)
                    {
                        // Ringtones are set only on devices with telephony; notification and alarm
                        // sounds are allowed on all devices. The service receives the item, its
                        // asset folder and the RingtoneManager type.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.NorriRix.healty.chudev.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.NorriRix.healty.chudev.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.NorriRix.healty.chudev.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                    else
                    {
                        // Reached only for a ringtone on a device without telephony.
                        Toast.makeText(Audio503180.this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(Audio503180.this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(Audio503180.this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(Audio503180.this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTimeCurrent(String time)
    {
        // Looked up lazily and cached. A layout without this view is tolerated.
        if (timeCurrentView == null)
        {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null)
        {
            timeCurrentView.setText(time);
        }
    }

    private void setTimeTotal(String time)
    {
        // Looked up lazily like the current-time view; onStop does not clear this one.
        if (timeTotalView == null)
        {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null)
        {
            timeTotalView.setText(time);
        }
    }

    /**
     * Used by row taps, the context play entries, autoplay and resume.
     */
    private void playTrack(int index)
    {
        // The local cursor moves even when nothing can play. The item comes from the adapter, so
        // nothing starts before an adapter exists.
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The adapter returns the row's item, cast to AudioItem.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null)
        {
            // The local playlist replaces whatever the service held, as the play button does.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumeOnLoad(false);
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.NorriRix.healty.chudev.extra.TRACK_INDEX", index);
            // Started as well as bound, so playback is not tied to this screen's binding.
            startService(serviceIntent);
            // Dropping the cached title view makes refreshControls take the service's now-playing
            // text instead of the current status text.
            trackTitleView = null;
            // If the service is not bound yet, the same intent is used to bind; otherwise the
            // controls update right away.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                refreshControls();
            }
        }
    }

    private void setTrackTitle(String text)
    {
        // statusText is what onSaveInstanceState keeps and what other code compares with no_track.
        statusText = text;
        // Lazy lookup; onStop and playTrack reset the cached view so it is found again.
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    /**
     * Called from the refresh entry, from PLAYLIST_NOT_LOADED and from onRestart after an EXPANDED
     * status.
     */
    private void expandPlaylist()
    {
        // Give the playlist manager instructions for refreshing the playlist.
        Intent intent = new Intent("com.NorriRix.healty.chudev.Audio503180.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio503180_PlaylistManager.class);

        // The manager receives an empty playlist through its static holder, carrying the current
        // modes and key. It is filled from the resource arrays passed below. The result arrives as
        // PLAYLIST_EXPANDED and is written to the json file because SAVE_AFTER_EXPANDING is set.
        Playlist.PlaylistExpander newList = new Playlist.PlaylistExpander(this);
        // Same asset folder as the static list built in onCreate.
        newList.folder = "Audio503180/playlist_942553_798291_503180";
        newList.source = Playlist.PlaylistSource.AUTOMATIC;
        newList.shuffleMode = getShuffleMode();
        newList.repeatMode = getRepeatMode();
        newList.ownerClassName = getClass().getName();
        Audio503180_PlaylistManager.setLoadedPlaylist(newList.build());

        // The manager gets the same four resource arrays that onCreate uses for the static list.
        intent.putExtra("com.NorriRix.healty.chudev.PlaylistManager.extra.FILES_RES_ID", R.array.Audio503180_track_files);
        intent.putExtra("com.NorriRix.healty.chudev.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio503180_track_titles);
        intent.putExtra("com.NorriRix.healty.chudev.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio503180_track_descriptions);
        intent.putExtra("com.NorriRix.healty.chudev.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio503180_track_types);
        intent.putExtra("com.NorriRix.healty.chudev.PlaylistManager.extra.FILENAME", "Audio503180_playlist.json");
        intent.putExtra("com.NorriRix.healty.chudev.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The spinner stops on PLAYLIST_EXPANDED or on an ERROR broadcast with ERROR_EXPANDING.
        startRefreshAnimation();
    }

    private void refreshPlaylistView()
    {
        // Called from onCreate and the manager receiver; without the list view nothing is shown or
        // started.
        if (recyclerView == null)
        {
            return;
        }

        // The adapter is created once and afterwards only receives the new playlist.
        if (recyclerView.getAdapter() == null)
        {
            // This activity is passed three times, as Context and as the item click and context
            // listener.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio503180));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // Move the list to the same position it was before it was last refreshed.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        // listIndex is written by savePlaybackState into the same per-activity preferences.
        if (preferences != null)
        {
            // Defaults to row 0 before anything has been saved.
            int top = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(top);
            }
        }

        // Start a media stream if requested.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean isPlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Parsed as isStopped() || (isPaused() && !isPlaylist). Playback starts when the
                // service is stopped, or paused on another playlist. A service that is playing, or
                // paused on this playlist, is left alone. The autoplay request is dropped either
                // way.
                if (audioService.isStopped() || audioService.isPaused() && !isPlaylist)
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (resumeFromStart)
            {
                boolean isPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isPlaylist)
                {
                    playTrack(0);
                }
            }
            else
            {
                // Neither autoplay nor resume: returns before the final reset of resumeFromStart.
                return;
            }
            resumeFromStart = false;
        }
    }

    private void savePlaylist()
    {
        // The manager writes to Audio503180_playlist.json, the same file startPlaylistLoad reads
        // and the cache play intent names.
        Intent intent = new Intent("com.NorriRix.healty.chudev.Audio503180.PlaylistManager.action.SAVE", null, this, Audio503180_PlaylistManager.class);
        intent.putExtra("com.NorriRix.healty.chudev.PlaylistManager.extra.FILENAME", "Audio503180_playlist.json");
        // The playlist reaches the manager through its static holder, not as an intent extra.
        Audio503180_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    private SharedPreferences getAppPreferences()
    {
        // Unlike getPreferences, this named file is shared by any code that opens the same name.
        // It holds the shuffle and repeat modes.
        return getSharedPreferences("com.NorriRix.healty.chudev.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        // The stored value defaults to OFF, so mode is non-null whenever preferences exist. The
        // playlist and service fallbacks apply only when getAppPreferences returns null. An
        // unknown stored name throws from valueOf.
        Playlist.RepeatMode mode = null;
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null)
        {
            String modeName = preferences.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        // Same rules as getRepeatMode, with SEQUENTIAL as the default.
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null)
        {
            String modeName = preferences.getString(PLAYLIST_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Called on every pause and before a refresh.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            // The item that is most at the top of the screen should be recorded.
            int top = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION (-1) means no row is completely visible, for example one taller than the
            // screen; 0 is stored instead.
            if (top == RecyclerView.NO_POSITION)
            {
                top = 0;
            }

            // getPreferences is this activity's own file, separate from getAppPreferences.
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", top);
                    if (playlist != null)
                    {
                        // The player state is stored by name; currentTrack may be -1 when nothing
                        // is current.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before the pause
                    // completes.
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingPlaylist()
    {
        // True only with a service whose playlist matches ours. Most UI updates depend on this.
        return audioService != null && (playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    private boolean canWriteSettings()
    {
        boolean result = true;
        // From API 23, changing system sounds needs the WRITE_SETTINGS grant; earlier versions
        // always report true here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    private boolean hasPhoneHardware()
    {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // Without a TelephonyManager the device is treated as a phone.
        return manager == null
        || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Used when canWriteSettings is false; the three sound groups share it.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex)
    {
        // The positive answer opens the system write-settings screen for this package. Its return
        // is handled in onActivityResult, which calls setSoundWithPermission again. The package in
        // the uri must be this application's id.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.NorriRix.healty.chudev"));
                    // Request code 50 routes the return to onActivityResult.
                    startActivityForResult(intent, REQUEST_CODE_MANAGE_WRITE_SETTINGS);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    // Cancel clears the pending request so a later return finds nothing to do.
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showChoiceDialog(message, clickListener, cancelListener);
    }

    private void showChoiceDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener)
    {
        // Both buttons share one listener, which tells them apart by the which value.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_CODE_MANAGE_WRITE_SETTINGS)
        {
            // The grant is read back with canWriteSettings rather than taken from resultCode. If
            // granted, the storage permission check follows; if not, the request is dropped.
            if (canWriteSettings())
            {
                // Both pending values must be set; a cleared request does nothing.
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                {
                    // setSoundWithPermission then asks for storage, or sets the sound at once if
                    // it is already granted.
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        // Forwarded to super for every request code.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults)
    {
        // Only the three sound codes are handled here. The pending request is cleared afterwards
        // in every case, including unrelated codes.
        switch (requestCode)
        {
        case MENU_ID_SET_RINGTONE:
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                // pendingTrackIndex holds the row chosen before the prompt. Example: code 1 with
                // grantResults {PERMISSION_GRANTED} sets the ringtone; a cancelled prompt's empty
                // array sets nothing.
                setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case MENU_ID_SET_NOTIFICATION_SOUND:
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case MENU_ID_SET_ALARM:
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(
                requestCode, permissions, grantResults);
            break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // On return from the background, an expandable playlist follows the manager's last status.
        // EXPANDED builds it again; SAVED reloads the file with the one-day limit.
        if (playlistExpandable)
        {
            AdHelper.reset();
            // readStatus gives the manager's last recorded status; any status other than EXPANDED
            // and SAVED leaves the list as it is.
            switch (Audio503180_PlaylistManager.readStatus(this))
            {
            case EXPANDED:
                expandPlaylist();
                break;
            case SAVED:
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
                break;
            default:
                break;
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarThemeColor, int swatchRgb)
    {
        // -1 means no toolbar colour, and the controls background keeps its colour. The swatch is
        // applied either way.
        if (toolbarThemeColor != -1)
        {
            // The base class passes colorPrimary and -1, so the controls bar takes the primary
            // colour and applyThemeColors uses the theme's text colour. An opaque white
            // colorPrimary equals -1 and leaves the background unchanged.
            musicControlsColor = toolbarThemeColor;
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null)
            {
                musicControlsLayout.setBackgroundColor(musicControlsColor);
            }
        }
        applyThemeColors(swatchRgb);
    }

    private void applyThemeColors(int swatchRgb)
    {
        // -1 means no swatch. The contrast colour of the toolbar theme is used, and without a
        // toolbar theme the previous active colour stays. -1 is also 0xffffffff, the value
        // onCreate passes, so an opaque white swatch takes this path too.
        int indicatorColor = swatchRgb;
        if (indicatorColor == -1)
        {
            // 0 means no toolbar_theme resource was found for the current theme.
            int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                Context themed = ThemeUtils.getThemeContext(
                    this, toolbarTheme);
                indicatorColor = ThemeUtils.getPrimaryTextColor(themed);
                activeIndicatorColor = indicatorColor;
            }
        }
        else
        {
            activeIndicatorColor = indicatorColor;
        }

        // The shuffle and repeat indicators use a colour dimmed against the toolbar. Without a
        // toolbar theme they match the active colour.
        inactiveIndicatorColor = activeIndicatorColor;
        int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            Context toolbarContext = ThemeUtils.getThemeContext(this, toolbarTheme);
            inactiveIndicatorColor = ThemeUtils.getSecondaryColor(toolbarContext, activeIndicatorColor);
        }

        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null)
        {
            // SRC_IN keeps each icon's shape and replaces its colour with the tint.
            view.setColorFilter(activeIndicatorColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null)
        {
            view.setColorFilter(activeIndicatorColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null)
        {
            text.setTextColor(activeIndicatorColor);
        }
        text = (TextView) findViewById(R.id.time_current);
        if (text != null)
        {
            text.setTextColor(activeIndicatorColor);
        }
        view = (ImageView) findViewById(R.id.prev);
        if (view != null)
        {
            view.setColorFilter(activeIndicatorColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.next);
        if (view != null)
        {
            view.setColorFilter(activeIndicatorColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null)
        {
            // Shuffle and repeat start with the dimmed tint; updateShuffleIcon and
            // updateRepeatIcon then choose the tint per mode.
            view.setColorFilter(inactiveIndicatorColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null)
        {
            view.setColorFilter(inactiveIndicatorColor, PorterDuff.Mode.SRC_IN);
        }
        text = (TextView) findViewById(R.id.time_total);
        if (text != null)
        {
            text.setTextColor(activeIndicatorColor);
        }
    }

    /**
     * Called from onStart, onServiceConnected, playTrack, the manager receiver and the Playing
     * broadcast.
     */
    private void refreshControls()
    {
        // Looked up on every call because onStop clears seekBar.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // Idle look unless the service is playing this playlist.
            if (audioService == null || !isPlayingPlaylist())
            {
                // A disabled seek bar ignores drags while this playlist is not playing.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setTimeCurrent("0:00");
                setTimeTotal("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();

                // Rows are redrawn to match the idle state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                seekBar.setEnabled(true);
                if (audioService.isPrepared())
                {
                    int duration = audioService.getDuration();
                    // The maximum and the positions share the service's time unit, which
                    // TimeFormat.format also receives.
                    seekBar.setMax(duration);
                    // The service's text replaces the title only when no real title is shown or
                    // the title view was reset, as playTrack does.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int progress = audioService.getCurrentPosition();
                    String time;
                    // A position of -1 shows as 0 and "0:00", and so does a duration of -1 below.
                    if (progress == -1)
                    {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    else
                    {
                        seekBar.setProgress(progress);
                        time = TimeFormat.format(progress);
                    }
                    setTimeCurrent(time);

                    time = "0:00";
                    duration = audioService.getDuration();
                    if (duration != -1)
                    {
                        time = TimeFormat.format(duration);
                    }
                    setTimeTotal(time);

                    // Arms the once-a-second progress loop again.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    // Not prepared yet: only the position is zeroed; the time labels keep their
                    // last text.
                    seekBar.setProgress(0);
                }
                // A new listener replaces the previous one on every call. Only user drags seek,
                // and only while this playlist plays; the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser)
                        {
                            if (audioService != null)
                            {
                                if (isPlayingPlaylist())
                                {
                                    audioService.seekTo(progress);
                                }
                                setTimeCurrent(TimeFormat.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                // The buttons follow isPlaying, further limited to this playlist by
                // updatePlayPauseButtons.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        // Pause shows only while the service plays this playlist. Exactly one of the two buttons
        // is visible.
        playing = playing && isPlayingPlaylist();
        if (playButton == null)
        {
            // Lazy lookup, shared with onCreate.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (playing)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (playing)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            // One Toast is reused, so quick taps replace its text instead of queueing several
            // toasts.
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Called from the menu with a null message and from the shuffle indicator with a toast text.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        // SHUFFLE reorders the local list. Going back to SEQUENTIAL only changes the mode; the
        // order stays shuffled.
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // playlist.shuffle runs on every switch to SHUFFLE, including when the mode was
                // already SHUFFLE.
                playlist.shuffle();
            }
        }
        Playlist serviceList = null;
        if (audioService != null)
        {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null)
        {
            serviceList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // Shuffled only when hasSameOrder(playlist) is false, so a service list that
                // already has our order keeps it.
                boolean same = playlist != null && serviceList.hasSameOrder(playlist);
                if (!same)
                {
                    serviceList.shuffle();
                }
            }
        }
        // The icon uses the new mode directly rather than reading it back from preferences.
        updateShuffleIcon(shuffleMode);
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                // commit writes synchronously, so getShuffleMode returns the new value right
                // after.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Called from the menu with a null message and from the repeat indicator with a toast text.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
        {
            // Unlike shuffle, the service is told through its own setter rather than by changing
            // its list.
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString(REPEAT_MODE, repeatMode.name());
                // Stored with commit, so onPrepareOptionsMenu checks the new entry the next time
                // the menu opens.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Called after mode changes, on service connection and when the manager delivers a playlist.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton icon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (icon != null)
        {
            int color = inactiveIndicatorColor;
            switch (shuffleMode)
            {
            case SEQUENTIAL:
                // SEQUENTIAL resets the drawable and keeps the dimmed tint.
                icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                break;
            case SHUFFLE:
                // SHUFFLE keeps the current drawable and only takes the active tint.
                color = activeIndicatorColor;
                break;
            default:
                icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                icon.setColorFilter(inactiveIndicatorColor, PorterDuff.Mode.SRC_IN);
                return;
            }

            icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon != null)
        {
            int color = inactiveIndicatorColor;
            switch (repeatMode)
            {
            case ONE_TRACK:
                icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                // ONE_TRACK switches to the repeat-one drawable with the active tint.
                color = activeIndicatorColor;
                break;
            case ALL_TRACKS:
                icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                icon.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                color = activeIndicatorColor;
                break;
            case OFF:
                // OFF shows the plain repeat drawable with the dimmed tint.
                icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = inactiveIndicatorColor;
                break;
            default:
                icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                icon.setColorFilter(inactiveIndicatorColor, PorterDuff.Mode.SRC_IN);
                return;
            }

            icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private String getSoundTypeLabel(int soundType)
    {
        int resourceId = 0;
        switch (soundType)
        {
        case RingtoneManager.TYPE_RINGTONE:
            resourceId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            resourceId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            resourceId = R.string.alarm_sound;
            break;
        default:
            // Only the three RingtoneManager types are valid, and setItemAsSound passes no others.
            throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        // Example: TYPE_ALARM gives the alarm_sound string, which the toasts in setItemAsSound
        // insert into their messages.
        return getString(resourceId);
    }

    //--------------------------------------------------------------------------
    // Implementation of ItemContextListener
    //--------------------------------------------------------------------------

    @Override
    public void onCreateRowContextMenu(ContextMenu menu, int rowIndex)
    {
        // The row index becomes the item id of every entry, and onContextItemSelected reads it
        // back. Ringtone is offered only on telephony devices, matching the check in
        // setItemAsSound.
        if (playlist != null)
        {
            // An invalid row gets an empty menu without a header.
            if (playlist.isValidIndex(rowIndex))
            {
                AudioItem item = playlist.getItem(rowIndex);
                if (item != null)
                {
                    menu.setHeaderTitle(item.title);
                    menu.add(MENU_ID_INFO, rowIndex, 0, R.string.audio_context_menu_track_info);
                }
                else
                {
                    // Without an item only the sound and share entries can appear, under a generic
                    // title.
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneEnabled && hasPhoneHardware())
                {
                    menu.add(MENU_ID_SET_RINGTONE,
                            rowIndex, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled)
                {
                    menu.add(MENU_ID_SET_NOTIFICATION_SOUND,
                            rowIndex, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled)
                {
                    menu.add(MENU_ID_SET_ALARM,
                            rowIndex, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled)
                {
                    menu.add(MENU_ID_SHARE, rowIndex, 0,
                            R.string.audio_context_menu_share);
                }
                if (item != null && item.isCacheable())
                {
                    // The cache entries are literal groups matched in onContextItemSelected;
                    // delete, group 19, is listed fourth.
                    menu.add(11, rowIndex, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, rowIndex, 0, R.string.audio_context_menu_download);
                    menu.add(13, rowIndex, 0, R.string.audio_context_menu_cancel_download);
                    menu.add(19, rowIndex, 0, R.string.audio_context_menu_delete_cached);
                }
                if (item != null)
                {
                    // The playback entries need only an item; whether it is cacheable does not
                    // matter.
                    menu.add(14, rowIndex, 0, R.string.audio_context_menu_play);
                    menu.add(15, rowIndex, 0, R.string.audio_context_menu_play_now);
                    menu.add(16, rowIndex, 0, R.string.audio_context_menu_pause);
                    menu.add(17, rowIndex, 0, R.string.audio_context_menu_stop);
                    menu.add(18, rowIndex, 0, R.string.audio_context_menu_reset_position);
                }
            }
        }
    }

    //--------------------------------------------------------------------------
    // Implementation of ItemClickListener
    //--------------------------------------------------------------------------

    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0)
        {
            return;
        }

        // A tap always goes through playTrack, which hands this playlist to the service.
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    //--------------------------------------------------------------------------
    // Methods overriding AndromoActivity
    //--------------------------------------------------------------------------

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio503180_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Candidates for Up come from the activity_000_classes array, tried in order by
        // ActivityHelper.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // The helper ignores the style and reports whether a startable parent exists.
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        // The base onCreate then installs R.id.toolbar from audio_main as the action bar.
        return true;
    }

    @Override
    protected void setContentView()
    {
        // Called by the base onCreate before any view lookup.
        setContentView(R.layout.audio_main);
    }

    //--------------------------------------------------------------------------
    // Implementation-specific methods
    //--------------------------------------------------------------------------

    private void startPlaylistLoad(long maxAge)
    {
        Intent serviceIntent = new Intent(
            "com.NorriRix.healty.chudev.Audio503180.PlaylistManager.action.LOAD", null, this, Audio503180_PlaylistManager.class);
        serviceIntent.putExtra("com.NorriRix.healty.chudev.PlaylistManager.extra.FILENAME", "Audio503180_playlist.json");
        // The age limit comes from the callers: one day from onCreate and onRestart, 0 in onCreate
        // while track info is involved.
        serviceIntent.putExtra("com.NorriRix.healty.chudev.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(serviceIntent);
    }

    /**
     * Called from onCreate, onCreateOptionsMenu and expandPlaylist.
     */
    private void startRefreshAnimation()
    {
        // Without a menu item yet, the request is kept in startProgressWhenReady and started by
        // onCreateOptionsMenu.
        if (refreshMenuItem != null)
        {
            // The refresh_progress layout replaces the refresh icon while the manager works.
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        }
        else
        {
            // Wait until menu is displayed.
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            // Passing null removes the action view, bringing back the normal icon.
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        // Also clears a deferred start, so a later menu creation does not spin.
        startProgressWhenReady = false;
    }

    private void stopTimeBlink()
    {
        // Stops the blink and leaves the time visible. Does nothing until timeCurrentView has been
        // looked up.
        if (blinker != null)
        {
            if (timeCurrentView != null)
            {
                blinker.stop();
                timeCurrentView.setVisibility(View.VISIBLE);
            }
        }
    }

    // Hands the newly loaded playlist to the service, keeping its current track and state.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Callers assign playlist = newPlaylist first, so the isEqualTo(playlist) check compares
        // with the new list. If the service's list differs and does not match the new one, the
        // service is playing something else and is left alone.
        if (audioService != null && newPlaylist != null)
        {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null)
            {
                Playlist.syncState();
                if (!serviceList.isEqualTo(playlist))
                {
                    if (!serviceList.isSameAs(newPlaylist))
                    {
                        return;
                    }
                    // The service's current index is kept only if it still points at the service's
                    // current item. Otherwise that item is searched for in the new list, first as
                    // an item, then by uri. If it is not found, the new list's own index is left
                    // unchanged.
                    int index = serviceList.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            // Example: the service plays item X at index 2 of its old list; X sits
                            // at index 5 in the new list, so the new list's current index becomes
                            // 5.
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state.
                newPlaylist.playerState = audioService.getState();
            }
            // A service with no list also receives the new one.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void resetSeekBar()
    {
        // Unlike refreshControls, this reuses a cached seek bar when one exists.
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setTimeCurrent("0:00");
    }

    private void startCacheSync()
    {
        // Runs once both services are bound, whichever connects last; outer is set before execute.
        if (serviceBound && audioCacheService != null && cacheTask == null)
        {
            cacheTask = new CacheSyncTask();
            cacheTask.outer = this;
            cacheTask.execute();
        }
    }

    private boolean isCachedFileExisting(String filename)
    {
        // False when the cache service is not bound or the name is null or empty.
        return audioCacheService != null && filename != null && filename.length() > 0
            && new File(audioCacheService.getCachePath(filename)).exists();
    }

    //--------------------------------------------------------------------------
    // Inner classes
    //--------------------------------------------------------------------------

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.NorriRix.healty.chudev.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.NorriRix.healty.chudev.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.NorriRix.healty.chudev.Audio503180.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before playlist is replaced, so it compares against the list that was
                // shown until now. A service with no list counts as holding ours.
                boolean isPlaylist = true;
                if (audioService == null
                    || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                {
                    isPlaylist = false;
                }
                // The stored modes override whatever the loaded playlist carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands the list through its static holder; null leaves the current
                // list untouched.
                Playlist newPlaylist = Audio503180_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist may already give the service the new list; the
                    // isPlaylist branch below also covers a service that matched the old list.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded playlist is written back to the json file right away.
                    savePlaylist();

                    if (isPlaylist)
                    {
                        // isPlaylist being true guarantees audioService is non-null here.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshControls();

                    if (audioService != null && isPlayingPlaylist())
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinker != null)
                            {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.NorriRix.healty.chudev.Audio503180.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved playlist could be used, so it is built again from the sources.
                expandPlaylist();
            }
            else if ("com.NorriRix.healty.chudev.Audio503180.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean isPlaylist = true;
                if (audioService == null
                    || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                {
                    isPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio503180_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // No save here: the expand request already asked the manager to save.
                    if (isPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops whether or not a list arrived.
                stopRefreshAnimation();
            }
            else if (!"com.NorriRix.healty.chudev.Audio503180.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                && "com.NorriRix.healty.chudev.Audio503180.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // PLAYLIST_SAVED needs no action. For ERROR, only ERROR_EXPANDING changes the UI,
                // by stopping the spinner. An unknown status name throws from valueOf.
                String statusName = intent.getStringExtra("com.NorriRix.healty.chudev.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
                    case ERROR_LOADING:
                    case ERROR_SAVING:
                        break;
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Broadcasts are ignored entirely unless the service is on this playlist.
            if (!isPlayingPlaylist())
            {
                return;
            }

            if ("com.NorriRix.healty.chudev.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.NorriRix.healty.chudev.extra.STATE");
                intent.getIntExtra("com.NorriRix.healty.chudev.extra.PLAYER_TYPE", 0);
                // A missing or unknown STATE extra makes valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state)
                {
                case Preparing:
                    if (audioService != null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // Preparing counts as playing for the buttons, so pause already shows.
                    updatePlayPauseButtons(true);
                    stopTimeBlink();
                    if (seekBar != null)
                    {
                        // seekBar may be null before refreshControls has looked it up or when the
                        // layout has none.
                        seekBar.setProgress(0);
                    }
                    setTimeCurrent("0:00");
                    break;
                case Stopped:
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    stopTimeBlink();
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        // We may have to wait for a new track to start, so blank
                        // the title for now.
                        setTrackTitle("");
                    }
                    break;
                case Playing:
                    // refreshControls reloads duration, position and the progress loop.
                    refreshControls();
                    updatePlayPauseButtons(true);
                    stopTimeBlink();
                    break;
                case Paused:
                    updatePlayPauseButtons(false);
                    if (blinker != null)
                    {
                        blinker.start();
                    }
                    break;
                default:
                    break;
                }

                // Rows are redrawn after every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.NorriRix.healty.chudev.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // A missing extra reads as 0; ProgressBar clamps values above its maximum.
                    int position = intent.getIntExtra("com.NorriRix.healty.chudev.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeCurrent(TimeFormat.format(position));
                }
            }
            else if ("com.NorriRix.healty.chudev.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String title = intent.getStringExtra("com.NorriRix.healty.chudev.extra.NOW_PLAYING_TEXT");
                if (title == null || title.length() == 0)
                {
                    title = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                && statusText != null && !statusText.equals(getString(R.string.no_track)))
                {
                    // We may have to wait for another track to start, so blank
                    // the title for now.
                    title = "";
                }
                setTrackTitle(title);
            }
            else if (!"com.NorriRix.healty.chudev.broadcast.TRACK_CHANGED".equals(action)
                && "com.NorriRix.healty.chudev.broadcast.ERROR".equals(action))
            {
                // Errors replace the title text. TRACK_CHANGED is ignored.
                String message = intent.getStringExtra("com.NorriRix.healty.chudev.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the files and the player.
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be set before execute. doInBackground reads the activity's fields from the worker
         * thread.
         */
        Audio503180 outer;

        @Override
        protected Object doInBackground(Object[] params)
        {
            // Rules per cached row. A complete item becomes incomplete when the cache is not
            // allowed or the file is missing. A DOWNLOADED item that is not complete becomes
            // complete if the file exists, else NONE. QUEUED items are queued again when
            // downloading is allowed. PLAYING or STREAMING on any item other than the service's
            // current one becomes STOPPED. The current item then takes PLAYING, STREAMING or
            // PAUSED from the service.
            Playlist currentPlaylist = outer.playlist;
            boolean changed = false;
            if (currentPlaylist != null && outer.audioCacheService != null)
            {
                // Both network checks are made once per run, not per row.
                boolean canUseCache = NetworkUtils.isConnected();
                boolean canDownload = NetworkUtils.isQueuingAllowed();
                if (outer.audioService != null)
                {
                    boolean isCurrentPlaylist = outer.playlist.isSameAs(outer.audioService.getPlaylist());
                    // When the service plays another list, isCurrentItem has no effect, since
                    // every change that uses it also requires isCurrentPlaylist.
                    AudioItem currentAudioItem = isCurrentPlaylist ? outer.audioService.getCurrentItem() : AudioItem.none();
                    int itemCount = outer.playlist.size();
                    // isCancelled is checked on every row, so cancelling from onStop ends the loop
                    // early.
                    for (int index = 0; index < itemCount && !isCancelled(); index++)
                    {
                        AudioItem audioItem = outer.playlist.getItem(index);
                        if (audioItem != null)
                        {
                            String fileUri = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentAudioItem);
                            if (outer.audioCacheService.isLoaded(fileUri))
                            {
                                CacheItem cacheItem = outer.audioCacheService.getItem(fileUri);
                                if (cacheItem.downloaded)
                                {
                                    if (!(canUseCache && outer.isCachedFileExisting(cacheItem.fileName)))
                                    {
                                        outer.audioCacheService.setStored(fileUri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (canUseCache && outer.isCachedFileExisting(cacheItem.fileName))
                                    {
                                        outer.audioCacheService.setStored(fileUri, true);
                                    }
                                    else
                                    {
                                        outer.audioCacheService.setState(fileUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (canDownload && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (audioItem.isCacheable() && !audioItem.trackType.isLiveStream())
                                    {
                                        // Requeued only when cacheable and not live; requeueing
                                        // does not set changed.
                                        outer.audioCacheService.download(audioItem.uri);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                    && (!isCurrentPlaylist || !isCurrentItem))
                                {
                                    outer.audioCacheService.setState(fileUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            if (isCurrentPlaylist && isCurrentItem)
                            {
                                if (outer.audioService.isPlaying())
                                {
                                    if (outer.audioService.isStreaming())
                                    {
                                        outer.audioCacheService.setState(fileUri, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        outer.audioCacheService.setState(fileUri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (outer.audioService.isPaused())
                                {
                                    outer.audioCacheService.setState(fileUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a player only the file checks apply. Rows already consistent are
                    // skipped with continue and do not count as a change.
                    int itemCount = outer.playlist.size();
                    for (int index = 0; index < itemCount && !isCancelled(); index++)
                    {
                        AudioItem audioItem = outer.playlist.getItem(index);
                        if (audioItem != null)
                        {
                            String fileUri = audioItem.uri;
                            if (outer.audioCacheService.isLoaded(fileUri))
                            {
                                CacheItem cacheItem = outer.audioCacheService.getItem(fileUri);
                                if (cacheItem.downloaded)
                                {
                                    if (canUseCache && outer.isCachedFileExisting(cacheItem.fileName))
                                    {
                                        continue;
                                    }
                                    outer.audioCacheService.setStored(fileUri, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (canUseCache && outer.isCachedFileExisting(cacheItem.fileName))
                                    {
                                        outer.audioCacheService.setStored(fileUri, true);
                                    }
                                    else
                                    {
                                        outer.audioCacheService.setState(fileUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // Tells onPostExecute whether the rows need redrawing.
            return changed;
        }

        /**
         * Nothing to undo: onStop has already cleared cacheTask when it cancels.
         */
        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected void onPostExecute(Object result)
        {
            // Unboxes the flag returned by doInBackground.
            Boolean changed = (Boolean) result;
            // Skipped after a cancel or when nothing changed.
            if (!isCancelled() && changed && outer.recyclerView != null)
            {
                RecyclerView.Adapter adapter = outer.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
