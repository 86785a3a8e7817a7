/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while onStartCommand handles cancel requests on the main thread before they are queued. Each
 * step records a PlaylistStatus both in a field and in private SharedPreferences, so the static
 * isLoading, isSaving and isExpanding helpers can read it without a service instance. Results are
 * sent as LocalBroadcastManager broadcasts whose actions start with getActionPrefix(). A loaded or
 * expanded playlist is kept in the static currentPlaylist, which EXPAND and SAVE then read. Error
 * broadcasts carry the status name, so the status is set before each broadcastError call.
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

/**
 * Loads, expands and saves playlists on a background thread and reports
 * the results through local broadcasts.
 */
public class Audio503169_PlaylistManager extends IntentService {
	/**
	 * These fields are written on the worker thread and read by onStartCommand and onDestroy on
	 * the main thread, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	/**
	 * Set true only in onStartCommand on a CANCEL request, and checked by the LOAD and EXPAND
	 * handlers.
	 */
	private volatile boolean cancelled = false;
	/**
	 * Static, so the playlist outlives the service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager = null;

	/**
	 * Actions are this prefix plus suffixes such as action.LOAD or broadcast.PLAYLIST_SAVED, and
	 * receivers must match the full string.
	 */
	public static String getActionPrefix() {
		return "com.NorriRix.healty.chudev.Audio503169." +
		"PlaylistManager.";
	}

	public Audio503169_PlaylistManager() {
		super("Audio503169_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return Audio503169_PlaylistManager.currentPlaylist;
	}

	/**
	 * Reads the persisted status, not a live service, so the answer reflects the last status
	 * written.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = Audio503169_PlaylistManager.readStatus(
			context);
		return status == PlaylistStatus.LOADING || status ==
			PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = Audio503169_PlaylistManager.readStatus(
			context);
		return status == PlaylistStatus.SAVING || status ==
			PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio503169_PlaylistManager.readStatus(
			context);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * A missing key gives UNKNOWN, but a stored string that is not a PlaylistStatus constant makes
	 * valueOf throw IllegalArgumentException. The preferences name must match the one setStatus
	 * writes.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs =
			context.getSharedPreferences(
				"com.NorriRix.healty.chudev." +
				"Audio503169." +
				"PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				String name = prefs.getString(
					"STATUS",
					PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(name);
			}
		}
		return status;
	}

	/**
	 * The max-age extra is set to 0, which turns off the staleness check in loadPlaylist. Only a
	 * LOAD intent without this extra gets the 24-hour default.
	 */
	static Intent createLoadIntent(Context context,
		String filename) {
		Intent intent = new Intent(
			Audio503169_PlaylistManager.getActionPrefix() +
			"action.LOAD", null,
			context,
			Audio503169_PlaylistManager.class);
		intent.putExtra(
			"com.NorriRix.healty.chudev.PlaylistManager.extra.FILENAME",
			filename);
		intent.putExtra(
			"com.NorriRix.healty.chudev.PlaylistManager.extra.MAX_AGE_MILLISECS",
			0L);
		return intent;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns null when the file is stale, missing, failed or cancelled, and the reason is left in
	 * status. Example: maxAgeMillis 86400000 and a file stamped 25 hours ago give fileAge
	 * 90000000, so the status becomes STALE and null is returned.
	 */
	private Playlist loadPlaylist(String filename,
		long maxAgeMillis) {
		this.loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (this.loader != null) {
			try {
				// now is sampled before the load, so time spent reading does not count toward the
				// file's age.
				long now = System.currentTimeMillis();
				this.loader.load(this, filename);
				if (!this.loader.isCancelled() && !loader.hasFailed()) {
					// Files older than the maximum age, or dated in the
					// future, are treated as stale.
					long fileAge = now -
						this.loader.timestamp;
					// When maxAgeMillis is 0 or below, neither check runs and any timestamp is
					// accepted.
					if ((maxAgeMillis > 0 && (fileAge < 0 ||
						fileAge > maxAgeMillis))) {
						this.setStatus(PlaylistStatus.STALE);
						return null;
					}
					playlist = this.loader.toPlaylist(this);
					this.setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				} else if (loader.hasFailed()) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Any failure falls through to ERROR_SAVING and an error broadcast, whether from a null or
	 * empty argument or from an IOException in write. Only success returns early, after
	 * broadcasting PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null &&
			!"".equals(filename)) {
			this.setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader == null) {
				return;
			}
			try {
				this.loader.write(this, filename);
				this.setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(
					Audio503169_PlaylistManager.getActionPrefix() +
					"broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(
					"com.NorriRix.healty.chudev.PlaylistManager.extra.FILENAME",
					filename);
				this.broadcastManager.sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so any readStatus call made after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus value) {
		this.status = value;
		SharedPreferences prefs =
			this.getSharedPreferences(
				"com.NorriRix.healty.chudev." +
				"Audio503169." +
				"PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", value.name());
				editor.commit();
			}
		}
	}

	/**
	 * filename and playlistId are each added only when non-null, while the status extra always
	 * carries the current status.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(
			Audio503169_PlaylistManager.getActionPrefix() +
			"broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(
			"com.NorriRix.healty.chudev.PlaylistManager.extra.STATUS",
			this.status.name());
		if (filename != null) {
			intent.putExtra(
				"com.NorriRix.healty.chudev.PlaylistManager.extra.FILENAME",
				filename);
		}
		if (playlistId != null) {
			intent.putExtra(
				"com.NorriRix.healty.chudev.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		this.broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		if (this.status != PlaylistStatus.SAVING) {
			if (this.loader != null) {
				if (this.loader.isLoading() || this.loader.isSaving()) {
					this.loader.cancelMode =
						Playlist.PlaylistLoader.CancelMode.CANCELLED;
				}
			}
		}
		if (this.expander != null) {
			if (this.expander.isRunning() || this.expander.isPending()) {
				this.expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((Audio503169_PlaylistManager.getActionPrefix() +
				"action.LOAD").equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(
					"com.NorriRix.healty.chudev.PlaylistManager.extra.FILENAME");
				// A missing extra means 24 hours (86400000 ms), while createLoadIntent always
				// supplies 0.
				long maxAge = intent.getLongExtra(
					"com.NorriRix.healty.chudev.PlaylistManager.extra.MAX_AGE_MILLISECS",
					24L * 60 * 60 * 1000);
				// A null or empty file name is reported as ERROR_LOADING without touching storage.
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = this.loadPlaylist(
						filename,
						maxAge);
					// Cancellation is checked before the result, so even a fully loaded playlist
					// is discarded as CANCELLED_LOADING if a cancel came in meanwhile.
					if (this.cancelled || (
						this.loader != null && loader.isCancelled()) ||
						this.expander != null && expander.isCancelled()) {
						this.setStatus(
							PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(
								Audio503169_PlaylistManager.getActionPrefix() +
								"broadcast.PLAYLIST_LOADED");
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced before the broadcast, so receivers
							// that call getCurrentPlaylist get the new one.
							Audio503169_PlaylistManager.currentPlaylist = playlist;
							loadedIntent.putExtra(
								"com.NorriRix.healty.chudev.PlaylistManager.extra.FILENAME",
								filename);
							loadedIntent.putExtra(
								"com.NorriRix.healty.chudev.PlaylistManager.extra.PLAYLIST_ID",
								playlist.id);
							this.broadcastManager.sendBroadcast(loadedIntent);
						}
					} else {
						// Reached when loadPlaylist returned null without a cancel, for example
						// with STALE, NOT_FOUND or ERROR_LOADING, and the status extra tells
						// receivers which.
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(
							Audio503169_PlaylistManager.getActionPrefix() +
							"broadcast.PLAYLIST_NOT_LOADED");
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedIntent.putExtra(
							"com.NorriRix.healty.chudev.PlaylistManager.extra.STATUS",
							this.status.name());
						notLoadedIntent.putExtra(
							"com.NorriRix.healty.chudev.PlaylistManager.extra.FILENAME",
							filename);
						this.broadcastManager.sendBroadcast(notLoadedIntent);
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
			} else if ((Audio503169_PlaylistManager.getActionPrefix() +
				"action.EXPAND").equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				Playlist currentPlaylist =
					Audio503169_PlaylistManager.currentPlaylist;
				// EXPAND works only on a playlist left by an earlier LOAD or setCurrentPlaylist,
				// and without one it fails at once.
				if (currentPlaylist == null) {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
					return;
				}
				String currentPlaylistId = currentPlaylist.id;
				// Each resource id defaults to 0 when its extra is missing, and getStringArray
				// throws Resources.NotFoundException for an id that does not exist, so callers
				// must supply all four.
				int filesResourceId = intent.getIntExtra(
					"com.NorriRix.healty.chudev.PlaylistManager.extra.FILES_RES_ID",
					0);
				int titlesResourceId = intent.getIntExtra(
					"com.NorriRix.healty.chudev.PlaylistManager.extra.TITLES_RES_ID",
					0);
				int descriptionsResourceId = intent.getIntExtra(
					"com.NorriRix.healty.chudev.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					0);
				int trackTypesResourceId = intent.getIntExtra(
					"com.NorriRix.healty.chudev.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra(
					"com.NorriRix.healty.chudev.PlaylistManager.extra.FILENAME");
				// A null file name passes this test, so save can be true; savePlaylist then
				// rejects the name with ERROR_SAVING.
				boolean save = !"".equals(filename) && intent.getBooleanExtra(
					"com.NorriRix.healty.chudev.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				// Checked once before the expander is built; a cancel that arrives later reaches
				// the expander through onStartCommand instead.
				if (this.cancelled) {
					this.setStatus(
						PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(
						null,
						currentPlaylist.id);
					// No expander runs for this request, so nothing below reports it again.
					this.expander = null;
				} else if (currentPlaylist != null) {
					Resources res = this.getResources();
					if (res != null) {
						// The expander copies the current playlist's metadata and takes its tracks
						// from four parallel resource arrays.
						this.expander =
							new Playlist.PlaylistExpander(
								currentPlaylist.id,
								currentPlaylist.title);
						if (this.expander != null) {
							String[] filesRes =
								res.getStringArray(filesResourceId);
							String[] titlesRes =
								res.getStringArray(titlesResourceId);
							String[] descriptionsRes =
								res.getStringArray(descriptionsResourceId);
							String[] trackTypesRes =
								res.getStringArray(trackTypesResourceId);
							this.expander.description = currentPlaylist.description;
							this.expander.imagePath = currentPlaylist.imagePath;
							this.expander.author = currentPlaylist.author;
							this.expander.createdAt = currentPlaylist.createdAt;
							this.expander.folder = currentPlaylist.folder;
							this.expander.ownerClassName = currentPlaylist.ownerClassName;
							this.expander.context = this;
							playlist =
								this.expander.addTracks(
									filesRes,
									titlesRes,
									descriptionsRes,
									trackTypesRes
									).build();
						}
					}
				}
				if (this.expander != null && this.expander.isCancelled()) {
					this.setStatus(
						PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, currentPlaylistId);
				} else if (playlist != null) {
					this.setStatus(PlaylistStatus.EXPANDED);
					// AudioService is given the playlist as it was before expansion, because the
					// static field is swapped for the expanded one only afterwards.
					AudioService.onPlaylistExpanded(currentPlaylist);
					if (playlist != null) {
						Intent expandedIntent = new Intent();
						expandedIntent.setAction(
							Audio503169_PlaylistManager.getActionPrefix() +
							"broadcast.PLAYLIST_EXPANDED");
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						Audio503169_PlaylistManager.currentPlaylist = playlist;
						expandedIntent.putExtra(
							"com.NorriRix.healty.chudev.PlaylistManager.extra.PLAYLIST_ID",
							playlist.id);
						this.broadcastManager.sendBroadcast(expandedIntent);
					}
					// The save runs after the EXPANDED broadcast, so the status moves on to SAVING
					// and then to SAVED or ERROR_SAVING.
					if (save) {
						this.savePlaylist(playlist, filename);
					}
				} else if (!this.cancelled) {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, currentPlaylistId);
				}
			} else if ((Audio503169_PlaylistManager.getActionPrefix() +
				"action.SAVE").equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(
					"com.NorriRix.healty.chudev.PlaylistManager.extra.FILENAME");
				this.savePlaylist(
					Audio503169_PlaylistManager.currentPlaylist,
					filename);
			} else if ((Audio503169_PlaylistManager.getActionPrefix() +
				"action.CANCEL").equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent,
		int flags,
		int startId) {
		// Runs on the main thread before the intent is queued, so a cancel reaches the loader and
		// expander of the request in progress instead of waiting behind it.
		if (intent != null) {
			String action = intent.getAction();
			if ((Audio503169_PlaylistManager.getActionPrefix() +
				"action.CANCEL").equals(action)) {
				this.cancelled = true;
				if (this.loader != null) {
					this.loader.cancelMode =
						Playlist.PlaylistLoader.CancelMode.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				// stopSelf leads to onDestroy, which cancels any loader or expander still active,
				// and the intent is still passed to super to be queued.
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
