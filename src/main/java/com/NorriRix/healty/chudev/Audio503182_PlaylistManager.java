/*
 * Runs playlist jobs on an IntentService worker thread: it loads a playlist file, expands the
 * loaded playlist with tracks from string-array resources, and saves a playlist to a file. Each
 * step writes a PlaylistStatus to private SharedPreferences through setStatus, which lets other
 * components poll readStatus and the is… helpers. Each outcome is announced as an in-process
 * LocalBroadcastManager broadcast. The current playlist sits in a static field that LOAD and
 * EXPAND replace and that EXPAND and SAVE read, so EXPAND needs an earlier LOAD or
 * setLoadedPlaylist. CANCEL is handled in onStartCommand on the main thread, so it can reach the
 * loader or expander while onHandleIntent is still busy.
 */
package com.NorriRix.healty.chudev;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio503182_PlaylistManager extends IntentService {
    /**
     * Every action and broadcast name is this prefix plus a suffix, so receivers must match the
     * full string, for example the prefix followed by "broadcast.ERROR".
     */
    private static final String ACTION_PREFIX = "com.NorriRix.healty.chudev.Audio503182.PlaylistManager.";
    private static final String ACTION_LOAD = "action.LOAD";
    private static final String ACTION_EXPAND = "action.EXPAND";
    private static final String ACTION_SAVE = "action.SAVE";
    private static final String ACTION_CANCEL = "action.CANCEL";
    /**
     * Broadcast suffixes; all are sent with CATEGORY_DEFAULT through LocalBroadcastManager, so
     * only receivers in this process get them.
     */
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_ERROR = "broadcast.ERROR";
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
    
    /**
     * Extra keys for both incoming requests and outgoing broadcasts; they use their own prefix
     * rather than ACTION_PREFIX.
     */
    private static final String EXTRA_FILENAME = "com.NorriRix.healty.chudev.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.NorriRix.healty.chudev.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.NorriRix.healty.chudev.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.NorriRix.healty.chudev.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.NorriRix.healty.chudev.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.NorriRix.healty.chudev.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.NorriRix.healty.chudev.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.NorriRix.healty.chudev.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.NorriRix.healty.chudev.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    /**
     * Name of the private preferences file; the status is stored in it as an enum name under
     * PREFERENCES_STATUS_KEY.
     */
    private static final String PREFERENCES_KEY = "com.NorriRix.healty.chudev.Audio503182.PlaylistManager";
    private static final String PREFERENCES_STATUS_KEY = "STATUS";
    
    /**
     * 86,400,000 ms is 24 hours; it applies only to LOAD intents that lack the max-age extra,
     * since createLoadIntent always sets 0.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
    
    /**
     * Static, so it outlives each service instance for as long as the process lives and is shared
     * with callers of getLoadedPlaylist and setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;
    
    // Set when a CANCEL action arrives; checked while handling LOAD and EXPAND:
    private volatile boolean cancelled;
    
    // Loading and expanding may take a significant amount of time to complete:
    // by having a reference to the loader and the expander we can cancel them:
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    
    // Status is persisted in SharedPreferences and can be used by calling methods to determine
    // whether a SAVE or a LOAD can be activated or not:
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    // Manager used to broadcast status:
    private LocalBroadcastManager broadcastManager;
    
    /**
     * The name passed to super is used for the worker thread that runs onHandleIntent.
     */
    public Audio503182_PlaylistManager() {
        super("Audio503182_PlaylistManager");
    }
    
    // Creates an intent that loads the given playlist file
    static Intent createLoadIntent(Context context, String filename) {
        // The explicit component class sends the intent to this service, and the action string
        // selects the LOAD branch of onHandleIntent.
        Intent intent = new Intent(ACTION_PREFIX + ACTION_LOAD, null, context, Audio503182_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // A max age of 0 means the playlist is never outdated
        return intent;
    }
    
    /**
     * Returns null on cancel, failure, staleness, a missing file or an I/O error, and sets a
     * matching status in each case except cancel. On cancel the status stays LOADING until
     * onHandleIntent sets CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long outdatedAfterMillis) {
        Playlist playlist = null;
        // Kept in a field so that onStartCommand and onDestroy can cancel this load from another
        // thread while load() runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Captured before reading, so the age is measured from when loading began.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                if (loader.isCancelled() || loader.hasFailed()) return playlist;
                // Example: timestamp 25 hours before now gives 90,000,000 ms, which exceeds a
                // 86,400,000 max age, so the result is STALE and null. A timestamp in the future
                // gives a negative value and is also treated as stale.
                long elapsedMillis = now - loader.timestamp;
                if (outdatedAfterMillis > 0 && (elapsedMillis < 0 || elapsedMillis > outdatedAfterMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = loader.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told before onHandleIntent publishes the playlist and sends the
                // LOADED broadcast.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    /**
     * Static, so any context can read the status without a service instance. It returns UNKNOWN
     * when nothing was ever stored. Enum valueOf throws IllegalArgumentException if the stored
     * string is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(PREFERENCES_KEY, MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains(PREFERENCES_STATUS_KEY))
                status = PlaylistStatus.valueOf(sp.getString(PREFERENCES_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
    
    /**
     * Replaces the playlist that later EXPAND and SAVE requests work on.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }
    
    private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty filename is rejected before writing, and the error broadcast carries
        // ERROR_SAVING.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // This reuses the loader field, so onDestroy can see the write. onDestroy still leaves
            // it alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    // Broadcast this status:
                    Intent intent = new Intent();
                    intent.setAction(ACTION_PREFIX + ACTION_BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }
    
    /**
     * Updates both the field and the preferences. commit() writes synchronously, so a readStatus
     * call made after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sp = getSharedPreferences(PREFERENCES_KEY, MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor prefEditor = sp.edit();
            if (prefEditor != null) {
                prefEditor.putString(PREFERENCES_STATUS_KEY, status.name());
                prefEditor.commit();
            }
        }
    }
    
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }
    
    /**
     * Carries the current status name, which tells receivers which operation failed. Callers
     * therefore call setStatus before this. Filename and id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PREFIX + ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * These checks read the persisted status, not the live field, so they work without a reference
     * to the service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoading(ContextWrapper context) {
        // EXPANDING also counts as loading.
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Set here because onCreate runs before onStartCommand and onHandleIntent, and every
        // broadcast path uses this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // A write in progress is not interrupted while the status is SAVING. Otherwise an active
        // load or save is flagged as cancelled.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isLoading() || loader.isSaving())
                loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
        }
        // The expander is cancelled only if it has not finished.
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the single worker thread, one intent at a time in arrival order, and dispatches
        // on the full prefixed action.
        if (intent != null) {
            final String action = intent.getAction();
            if ((ACTION_PREFIX + ACTION_LOAD).equals(action)) {
                // Set first so isLoading reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is missing, the 24-hour default applies; 0 turns the staleness
                // check off.
                long outdatedAfterMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, outdatedAfterMillis);
                    // Any of the three cancel signals overrides whatever status loadPlaylist set,
                    // and the request reports CANCELLED_LOADING instead.
                    if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction(ACTION_PREFIX + ACTION_BROADCAST_PLAYLIST_LOADED);
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The playlist is published before the broadcast, so receivers
                                // that call getLoadedPlaylist get the new one.
                                Audio503182_PlaylistManager.loadedPlaylist = playlist;
                                loadedIntent.putExtra(EXTRA_FILENAME, filename);
                                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(loadedIntent);
                            }
                        } else {
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(ACTION_PREFIX + ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status tells receivers why there is no playlist: STALE,
                            // NOT_FOUND or ERROR_LOADING.
                            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(notLoadedIntent);
                        }
                    }
                }
            } else if ((ACTION_PREFIX + ACTION_EXPAND).equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = loadedPlaylist;
                // EXPAND needs a playlist already held from a LOAD or from setLoadedPlaylist.
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String playlistId = playlist.id;
                    // A missing resource id reads as 0.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    boolean save = false;
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns off saving. A null filename passes this test, and
                    // savePlaylist then rejects it with ERROR_SAVING.
                    if (!"".equals(filename))
                        save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    
                    Playlist expandedPlaylist = null;
                    // A CANCEL that came in earlier stops the expansion before any resources are
                    // read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        // No expander runs for this request, so nothing below reports it again.
                        expander = null;
                    } else {
                        String[] files = null, titles = null, descriptions = null;
                        String[] trackTypes = null;
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in a field so a CANCEL can reach it during addTracks and
                            // build. The loaded playlist's metadata is copied onto it below.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                files = resources.getStringArray(filesResId);
                                titles = resources.getStringArray(titlesResId);
                                descriptions = resources.getStringArray(descriptionsResId);
                                trackTypes = resources.getStringArray(trackTypesResId);
                                
                                expander.name = playlist.name;
                                expander.subtitle = playlist.subtitle;
                                expander.year = playlist.year;
                                expander.comment = playlist.comment;
                                expander.folder = playlist.folder;
                                expander.ownerClassName = playlist.ownerClassName;
                                expander.context = this;
                                
                                // The four arrays come from the resource ids in the intent.
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancelling during addTracks or build is reported as CANCELLED_EXPANDING,
                    // using the id captured before expansion.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is notified before loadedPlaylist is replaced by the
                            // expanded playlist.
                            AudioService.onPlaylistExpanded(playlist);
                            
                            if (expandedPlaylist != null) {
                                Intent expandedIntent = new Intent();
                                expandedIntent.setAction(ACTION_PREFIX + ACTION_BROADCAST_PLAYLIST_EXPANDED);
                                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                Audio503182_PlaylistManager.loadedPlaylist = expandedPlaylist;
                                expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                broadcastManager.sendBroadcast(expandedIntent);
                            }
                            
                            // Saving runs after the EXPANDED broadcast and moves the status on to
                            // SAVING, then SAVED or ERROR_SAVING.
                            if (save) savePlaylist(expandedPlaylist, filename);
                        } else if (!cancelled) {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }
            } else if ((ACTION_PREFIX + ACTION_SAVE).equals(action)) {
                // This saves whatever playlist is currently held in the static field.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if ((ACTION_PREFIX + ACTION_CANCEL).equals(action)) {
                // Cancelling is handled in onStartCommand()
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if ((ACTION_PREFIX + ACTION_CANCEL).equals(intent.getAction())) {
                cancelled = true;
                if (loader != null)
                    loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        // CANCEL is still queued here, where onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
    
}
