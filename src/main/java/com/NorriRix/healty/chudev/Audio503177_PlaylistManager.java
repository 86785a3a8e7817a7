/*
 * Background queue service that loads, expands and saves a playlist for other components and
 * reports each outcome through local broadcasts. Intents are queued and handled one at a time on
 * the IntentService worker thread by onHandleIntent. Each step records a PlaylistStatus both in a
 * field and in private SharedPreferences, so static helpers such as isLoading can read progress
 * from any context. A loaded or expanded playlist becomes the static current playlist, which later
 * expand and save requests read. Cancel intents are caught in onStartCommand on the main thread,
 * which flags the running loader or expander through volatile fields.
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

public class Audio503177_PlaylistManager extends IntentService {
	public static String getActionPrefix() {
		return "com.NorriRix.healty.chudev.Audio503177.PlaylistManager.";
	}

	/**
	 * Action names share this prefix, while extra keys below use a different prefix, so senders
	 * must build intents with these constants rather than retyping the strings.
	 */
	private static final String ACTION_PREFIX = getActionPrefix();
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	private static final String EXTRA_PREFIX = "com.NorriRix.healty.chudev." + "PlaylistManager.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String PREFS_KEY = "com.NorriRix.healty.chudev.Audio503177.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";
	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms. This value applies only when a load intent carries no
	 * max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24; // 1 day
	/**
	 * The main thread writes these fields in onStartCommand and onDestroy while the worker thread
	 * reads them, so they are volatile.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status;
	private LocalBroadcastManager broadcaster;
	/**
	 * Static, so it outlives a single service instance; getCurrentPlaylist and setCurrentPlaylist
	 * expose it to the rest of the package.
	 */
	private static Playlist currentPlaylist = null;
	public Audio503177_PlaylistManager()
	{
		super("Audio503177_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}
	/**
	 * Puts a max age of 0, which loadPlaylist treats as accept any age, so a playlist loaded
	 * through this intent is never reported STALE.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio503177_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS ,0l);
		return intent;
	}
	
	/**
	 * Reads the status persisted by updateStatus and returns UNKNOWN when no status has been
	 * stored yet. valueOf throws IllegalArgumentException if the stored name matches no
	 * PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_KEY, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	/**
	 * Returns a playlist only when loading succeeds and the file is young enough. Every other path
	 * returns null after setting a status, which onHandleIntent then reports in its NOT_LOADED
	 * broadcast.
	 */
	private Playlist loadPlaylist(String filename, final long maxAgeMilliseconds)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			try {
				// The clock is read before load so that time spent reading the file does not count
				// toward the playlist's age.
				final long timeBeforeLoading = System.currentTimeMillis();
				loader.load(this, filename);
				
				// A cancelled load returns null and leaves the status set by the caller, normally
				// LOADING; a failed one sets ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// For example, with timestamp 1,000,000 and a load started at 4,600,000, the
					// age is 3,600,000 ms; that fits within the one-day default and gives FRESH. A
					// timestamp later than the start gives a negative age, which counts as STALE
					// unless maxAge is 0 or less.
					final long playlistAge = timeBeforeLoading - loader.timestamp;
					if (maxAgeMilliseconds <= 0 || (playlistAge >= 0 && playlistAge <= maxAgeMilliseconds)) {
						playlist = loader.toPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						updateStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException ex) {
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist  = playlist;
	}
	
	/**
	 * The three checks read the persisted status, so they work from any context without a
	 * reference to the service. EXPANDING counts as both loading and saving.
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return PlaylistStatus.EXPANDING.equals(readStatus(contextWrapper));
	}
	
	static boolean isLoading(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return PlaylistStatus.LOADING.equals(status) || PlaylistStatus.EXPANDING.equals(status);
	}
	
	static boolean isSaving(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return PlaylistStatus.SAVING.equals(status) || PlaylistStatus.EXPANDING.equals(status);
	}
	/**
	 * A null playlist or a null or empty filename fails at once with ERROR_SAVING, before any
	 * write is attempted.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			updateStatus(PlaylistStatus.SAVING);
			boolean saved = false;
			// Replaces the shared loader field with one that wraps the playlist, so a cancel
			// arriving during the write flags this loader.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.write(this, filename);
					updateStatus(PlaylistStatus.SAVED);
					
					final Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(intent);
					
					saved = true;
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
			// An IOException leaves saved false, so a failed write is reported as ERROR_SAVING
			// with the filename.
			if (!saved) {
				updateStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	/**
	 * commit writes synchronously, so a readStatus call made after this returns sees the new
	 * value.
	 */
	private void updateStatus(final PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_KEY, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The status carried is the one most recently set, so callers must call updateStatus before
	 * this to tell receivers which kind of failure occurred.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(intent);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	protected void onHandleIntent(final Intent intent) {
		// Each branch first persists a starting status such as LOADING, EXPANDING or SAVING, then
		// replaces it with an outcome status.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				updateStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent the one-day default applies; createLoadIntent always
				// supplies 0 instead.
				final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
					
					// Cancellation takes precedence: a playlist loaded before the cancel flag was
					// seen is discarded and reported as CANCELLED_LOADING.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null)
						{
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcast);
						}
					} else {
						// The status here is whichever one loadPlaylist left, such as STALE,
						// NOT_FOUND or ERROR_LOADING, so receivers can tell why nothing loaded.
						final Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcast);
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Expansion builds on the playlist last loaded or expanded; with none set, the
				// request fails with ERROR_EXPANDING and no playlist id.
				final Playlist originalPlaylist = currentPlaylist;
				String playlistId = null;
				if (originalPlaylist != null) {
					playlistId = originalPlaylist.id;
					// Each of the four resource ids must be supplied, because 0 is not a valid
					// resource id for getStringArray.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean savePlaylist = false;
					// A null filename also passes this test, so a save can still be requested;
					// savePlaylist then reports ERROR_SAVING.
					if (!"".equals(filename)) {
						savePlaylist = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					if (cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
						// No expander runs for this request, so nothing below reports it again.
						expander = null;
					} else if (originalPlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
							if (expander != null) {
								final String[] files = resources.getStringArray(filesResId),
										titles = resources.getStringArray(titlesResId),
										descriptions = resources.getStringArray(descriptionsResId),
										trackTypes = resources.getStringArray(trackTypesResId);
								
								// The expanded playlist keeps the metadata of the original; only
								// the tracks come from the four string arrays.
								expander.description = originalPlaylist.description;
								expander.version = originalPlaylist.version;
								expander.author = originalPlaylist.author;
								expander.date = originalPlaylist.date;
								expander.folder = originalPlaylist.folder;
								expander.ownerClassName = originalPlaylist.ownerClassName;
								expander.context = this;
								
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// The expander's own cancel flag is checked after build, which catches a
					// cancel that arrived while tracks were being added.
					if ((expander != null) && expander.isCancelled()) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						updateStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(originalPlaylist);
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one before any save, and
							// savePlaylist receives that same expanded playlist.
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcast);
						}
						if (savePlaylist) {
							savePlaylist(playlist, filename);
						}
					} else if (!cancelled) {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}else if (ACTION_SAVE.equals(action)){
				// If currentPlaylist is null, savePlaylist overwrites this status with
				// ERROR_SAVING and broadcasts an error.
				updateStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still passed on and queued, but its branch in onHandleIntent does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// A loader is not cancelled while the status is SAVING, which lets a write that is in
		// progress finish.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isLoading() || loader.isSaving())) {
			loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
		}
		// An expander that is pending or running is cancelled so it stops once the service goes
		// away.
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
}
