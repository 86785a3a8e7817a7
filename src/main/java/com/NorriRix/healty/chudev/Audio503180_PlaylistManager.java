/*
 * Runs playlist loading, expanding and saving as queued intent work on the IntentService worker
 * thread, and reports each outcome through local broadcasts. onHandleIntent dispatches on the
 * intent action: loadPlaylist and savePlaylist drive a Playlist.PlaylistLoader, and expansion
 * drives a Playlist.PlaylistExpander. Every status change goes through setStatus, which keeps the
 * status in a field and in shared preferences so the static readStatus, isLoading, isSaving and
 * isExpanding helpers can read it from any context. The static loadedPlaylist holds the result of
 * the latest successful load or expand, and it is also the input to expand and save requests. A
 * cancel intent is acted on in onStartCommand before it is queued, by setting flags that the
 * worker checks.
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
 * Handles I/O related tasks for a Playlist, such as loading, expanding and
 * saving its track list.
 *
 * Status can be checked through readStatus and is broadcast when done.
 * The loaded playlist can be retrieved through getLoadedPlaylist.
 */
public class Audio503180_PlaylistManager extends IntentService {
  /**
   * Also names the shared preferences file: readStatus and setStatus drop the trailing dot and use
   * the rest as the file name.
   */
  private static String ACTION_PREFIX =
      "com.NorriRix.healty.chudev.Audio503180.PlaylistManager.";
  // extras use a prefix of their own
  private static String EXTRA_PREFIX =
      "com.NorriRix.healty.chudev.PlaylistManager.";
  /**
   * Actions a client puts on intents sent to this service; onHandleIntent compares them with
   * equals, and onStartCommand also checks for CANCEL.
   */
  private static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
  private static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  private static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  private static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  /**
   * Actions of the local broadcasts this service sends; each broadcast also gets the default
   * category.
   */
  private static String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
  private static String BROADCAST_PLAYLIST_EXPANDED =
      ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
  private static String BROADCAST_PLAYLIST_LOADED =
      ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
  private static String BROADCAST_PLAYLIST_NOT_LOADED =
      ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  private static String BROADCAST_PLAYLIST_SAVED =
      ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
  /**
   * Keys of the extras on incoming intents and outgoing broadcasts; EXTRA_STATUS carries a
   * PlaylistStatus name.
   */
  private static String EXTRA_DESCRIPTIONS_RES_ID =
      EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
  private static String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
  private static String EXTRA_FILES_RES_ID =
      EXTRA_PREFIX + "extra.FILES_RES_ID";
  private static String EXTRA_MAX_AGE_MILLISECS =
      EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
  private static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
  private static String EXTRA_SAVE_AFTER_EXPANDING =
      EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
  private static String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
  private static String EXTRA_TITLES_RES_ID =
      EXTRA_PREFIX + "extra.TITLES_RES_ID";
  private static String EXTRA_TRACK_TYPES_RES_ID =
      EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

  /**
   * Assigned in onCreate, so it is null until the service has been created.
   */
  private LocalBroadcastManager broadcaster = null;
  /**
   * Written on the main thread by onStartCommand and read by the worker thread. Nothing here
   * resets it, so it stays true for the rest of this service instance.
   */
  private volatile boolean cancelled = false;  // set to true when cancelled
  /**
   * The expander and loader currently in use are kept in fields so that onStartCommand and
   * onDestroy can cancel them from the main thread.
   */
  private volatile Playlist.PlaylistExpander expander = null;
  private volatile Playlist.PlaylistLoader ioTask = null;

  /**
   * Static, so the playlist outlives this service instance and callers can read it after a loaded
   * or expanded broadcast.
   */
  private static Playlist loadedPlaylist = null;
  /**
   * Last status set by this instance; broadcastError and the not-loaded broadcast send its name.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Builds an explicit intent for this service; a max age of 0 skips the age check, because
   * loadPlaylist applies it only when the age is above 0.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context,
        Audio503180_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // ignore staleness
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

    return intent;
  }

  static Playlist getLoadedPlaylist() {
    return loadedPlaylist;
  }

  static void setLoadedPlaylist(Playlist playlist) {
    loadedPlaylist = playlist;
  }

  static boolean isExpanding(ContextWrapper context) {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }

  /**
   * EXPANDING counts as loading here, and as saving in isSaving, because an expand request can end
   * in a save.
   */
  static boolean isLoading(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.LOADING ||
        status == PlaylistStatus.EXPANDING);
  }

  static boolean isSaving(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.SAVING ||
        status == PlaylistStatus.EXPANDING);
  }

  /**
   * Returns UNKNOWN when no status has been stored yet. valueOf accepts the stored string because
   * setStatus only ever writes enum names.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;

    SharedPreferences settings =
        context.getSharedPreferences(ACTION_PREFIX.substring(0,
        ACTION_PREFIX.length() - 1), MODE_PRIVATE);
    if (settings != null) {
      if (settings.contains("STATUS")) {
        String statusStr = settings.getString("STATUS",
            result.name());
        result = PlaylistStatus.valueOf(statusStr);
      }
    }

    return result;
  }

  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }

  /**
   * IntentService uses this name for its worker thread.
   */
  public Audio503180_PlaylistManager() {
    super(Audio503180_PlaylistManager.class.getSimpleName());
  }

  /**
   * Called by Android when an instance of this service is first created.
   */
  @Override
  public void onCreate() {
    super.onCreate();

    broadcaster =
        LocalBroadcastManager.getInstance(this);
  }

  /**
   * Cancels any ongoing file I/O when the service is destroyed, unless
   * we're saving.
   */
  @Override
  public void onDestroy() {
    if (status != PlaylistStatus.SAVING &&
        ioTask != null && (ioTask.isLoading() || ioTask.isSaving())) {
      ioTask.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
    }
    // Cancels the expander whether it is still running or only pending.
    if (expander != null && (expander.isRunning() || expander.isPending())) {
      expander.cancel();
    }

    super.onDestroy();
  }

  /**
   * Runs pending intents as they come in.
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        // Status is set before any check so that readStatus reports LOADING while the request is
        // handled.
        setStatus(PlaylistStatus.LOADING);

        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Without the extra, the default age limit is 24 × 60 × 60 × 1000 = 86,400,000 ms, one
        // day.
        long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
            24L * 60 * 60 * 1000);

        Playlist playlist = null;
        if (filename != null && !"".equals(filename)) {
          playlist = loadPlaylist(filename, maxAgeMillis);
        } else {
          // A null or empty filename fails at once, before any loader is created.
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }

        // The flags are checked after loading returns. The expander field may still hold an
        // expander from an earlier expand request in this instance.
        if (cancelled || (ioTask != null && ioTask.isCancelled()) ||
            (expander != null && expander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
        } else if (playlist != null) {
          if (playlist != null) {
            Intent loadedIntent = new Intent();
            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

            // loadedPlaylist is replaced only on success; a failed or cancelled load keeps the
            // previous playlist.
            loadedPlaylist = playlist;
            loadedIntent.putExtra(EXTRA_FILENAME, filename);
            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcaster.sendBroadcast(loadedIntent);
          }
        } else {
          // EXTRA_STATUS carries whatever loadPlaylist left: NOT_FOUND, STALE or ERROR_LOADING.
          Intent playlistNotLoadedIntent = new Intent();
          playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
          playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
          playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
          broadcaster.sendBroadcast(playlistNotLoadedIntent);
        }

      } else if (ACTION_EXPAND.equals(action)) {
        // An expand appends tracks from four string-array resources to the loaded playlist and
        // builds a new Playlist from the result.
        setStatus(PlaylistStatus.EXPANDING);

        // Only the loaded playlist is expanded; its id is broadcast back
        // to the client.
        Playlist oldPlaylist = loadedPlaylist;
        if (oldPlaylist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        final String playlistId = oldPlaylist.id;
        final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        final int descResId =
            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        final int typeResId =
            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // A null filename passes this test; savePlaylist then rejects it and reports ERROR_SAVING.
        final boolean saveAfterExpanding =
            (!"".equals(filename) &&
            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

        Playlist playlist = null;
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, oldPlaylist.id);
          playlist = null;
          // No expander runs for this request, so nothing below reports it again.
          expander = null;
        } else {
          Resources res = getResources();
          if (res != null) {
            expander = new Playlist.PlaylistExpander(oldPlaylist.id,
                oldPlaylist.name);
            if (expander != null) {
              final String[] files = res.getStringArray(filesResId);
              final String[] titles = res.getStringArray(titlesResId);
              final String[] descriptions = res.getStringArray(descResId);
              final String[] trackTypes = res.getStringArray(typeResId);

              // carry the existing playlist's data over to the expander
              expander.tracks = oldPlaylist.tracks;
              expander.trackFiles = oldPlaylist.trackFiles;
              expander.trackTitles = oldPlaylist.trackTitles;
              expander.trackTypes = oldPlaylist.trackTypes;
              expander.folder = oldPlaylist.folder;
              expander.ownerClassName = oldPlaylist.ownerClassName;
              expander.context = this;

              // The four arrays are handed to addTracks, and build produces the expanded Playlist,
              // or null.
              playlist = expander.addTracks(files, titles, descriptions,
                  trackTypes).build();
            }
          }
        }

        // Checked first, so a cancelled expander reports CANCELLED_EXPANDING even when build
        // returned a playlist.
        if (expander != null && expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
        } else if (playlist != null) {
          setStatus(PlaylistStatus.EXPANDED);
          // AudioService gets the old playlist, before loadedPlaylist is replaced below.
          AudioService.onPlaylistExpanded(oldPlaylist);

          if (playlist != null) {
            Intent expandedIntent = new Intent();
            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

            loadedPlaylist = playlist;
            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcaster.sendBroadcast(expandedIntent);
          }
          // Status then moves from EXPANDED to SAVING, and on to SAVED or ERROR_SAVING.
          if (saveAfterExpanding) {
            savePlaylist(playlist, filename);
          }
        } else if (!cancelled) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }

      } else if (ACTION_SAVE.equals(action)) {
        // Saves the shared loadedPlaylist; if it is null or the filename is empty, savePlaylist
        // reports ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        final Playlist playlist = loadedPlaylist;
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(playlist, filename);

      } else if (ACTION_CANCEL.equals(action)) {
        // cancellation is handled in onStartCommand
      }
    }
  }

  /**
   * Signals cancellation of ongoing work when a cancel intent arrives,
   * then queues the intent as usual.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
      // onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
      // the running task while the worker is still busy. The cancel intent is then queued like any
      // other, and onHandleIntent ignores it.
      if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
          cancelled = true;
          if (ioTask != null) {
              ioTask.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
          }
          if (expander != null) {
              expander.cancel();
          }
          
          // Stopping leads to onDestroy, which checks the loader and expander again.
          stopSelf();
      }
      
      return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Sends the current status field, so callers set the status before calling this.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent errorIntent = new Intent();
    errorIntent.setAction(BROADCAST_ERROR);
    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    errorIntent.putExtra(EXTRA_STATUS, status.name());

    if (filename != null) {
      errorIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }

    broadcaster.sendBroadcast(errorIntent);
  }

  /**
   * Loads a playlist from the given file; returns null if it is stale,
   * missing or could not be loaded.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    // Cancellation returns null without setting a status, leaving LOADING for onHandleIntent to
    // turn into CANCELLED_LOADING.
    Playlist playlist = null;
    ioTask = new Playlist.PlaylistLoader();

    if (ioTask != null) {
      try {
        // The clock is read before the load. For example, with maxAgeMillis 86,400,000 and a file
        // timestamp 90,000,000 ms before now, the age is over the limit and the result is STALE.
        final long now = System.currentTimeMillis();

        ioTask.load(this, filename);

        if (ioTask.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        if (ioTask.isCancelled() || ioTask.hasFailed()) {
          return playlist;
        }
        final long age = now - ioTask.timestamp;
        // A negative age, from a timestamp later than now, also counts as stale.
        if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
          setStatus(PlaylistStatus.STALE);
          return playlist;
        }

        playlist = ioTask.toPlaylist(this);
        setStatus(PlaylistStatus.FRESH);

        // AudioService is told of the new playlist before onHandleIntent broadcasts it.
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
   * Records the status, also in preferences so readStatus can read it.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;

    SharedPreferences settings = getSharedPreferences(
        ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), MODE_PRIVATE);
    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putString("STATUS", status.name());
        editor.commit();
      }
    }
  }

  /**
   * A null playlist or a null or empty filename skips the try block and falls through to
   * ERROR_SAVING. The writer replaces ioTask, and onDestroy leaves it running because the status
   * is SAVING.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist != null && filename != null && !"".equals(filename)) try {
      setStatus(PlaylistStatus.SAVING);
      ioTask = new Playlist.PlaylistLoader(playlist);
      if (ioTask == null) {
        return;
      }
      ioTask.write(this, filename);

      setStatus(PlaylistStatus.SAVED);
      Intent savedIntent = new Intent();
      savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
      savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
      savedIntent.putExtra(EXTRA_FILENAME, filename);
      broadcaster.sendBroadcast(savedIntent);

      return;
    } catch (IOException e) {
      e.printStackTrace();
    }

    // Reached after an IOException or a rejected argument; the error broadcast carries the
    // filename when it is not null.
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

}
