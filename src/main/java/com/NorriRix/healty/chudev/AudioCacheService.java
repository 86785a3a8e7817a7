/*
 * Keeps an in-memory map of cached audio downloads for one cache file and drives the worker
 * services that download files and that load, save and update cache files. It talks to those
 * workers through local broadcasts. Public methods and start-command actions change the map and
 * start FileDownloader, AudioCacheLoader, AudioCacheSaver or AudioCacheUpdater. Four inner
 * receivers take their result broadcasts, update the map, the pending set and the download
 * counter, and rebroadcast AudioCache events for listeners. A static registry keyed by cache
 * filename holds maps across switches and carries a map to the saver, whose intent holds only the
 * name. onCreate must run first, since it creates broadcastManager and registers the receivers.
 */
package com.NorriRix.healty.chudev;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements PendingTask {
    /**
     * Registry of maps by cache filename, shared by every instance. It is created on the first
     * putCacheMap and stays null until then, so getCacheMap returns null before any put.
     * ConcurrentHashMap rejects null values, which is why a null map removes the entry instead of
     * storing it.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Name of the cache file that cacheMap belongs to; empty means no file has been chosen yet.
     * switchCache accepts a null name, so readers check for null as well as empty.
     */
    private String currentFile = "";
    /**
     * Every status change and load stamps lastChangeTime. Only a SAVED result for savingFile
     * stamps lastSaveTime, with the time its save started (saveStartTime), so a change made while
     * it ran is saved again. A save is due while the change time is later.
     */
    private long lastChangeTime, lastSaveTime, saveStartTime;
    /**
     * URIs with a download in flight. The set is created on the first add and set back to null
     * when its last entry is removed, so null means none pending. Because it is a set, a URI added
     * by download() and again by the DOWNLOADING broadcast is held once.
     */
    @Nullable
    private Set<String> pendingDownloads;
    /**
     * Raised when download() hands a file to FileDownloader. Lowered once per finished,
     * cancelled or failed pending download and clamped at 0; at 0 the foreground state ends.
     */
    private int activeDownloads;
    /**
     * Obtained in onCreate and used to create the channel and to post progress updates under the
     * foreground notification's id.
     */
    private NotificationManager notificationManager;
    /**
     * Name of the cache file being saved, the one being loaded, and one to load after the running
     * save ends; empty means idle. startSaver and loadCache refuse to start a second job for the
     * name already running. savingFile and loadingFile become empty in onCreate once the receivers
     * are registered.
     */
    private String savingFile, loadingFile, queuedFile = "";
    /**
     * Built lazily by getNotificationBuilder and reused, so the foreground notification and every
     * progress update share one builder.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Optional second listener, called after the STATUS_CHANGE broadcast whenever it is set.
     */
    private PendingTask.StatusListener externalListener;
    /**
     * Given to every map this service makes current. It turns the map's delete result into a
     * DELETED broadcast, or into an ERROR broadcast whose message names the path.
     */
    private AudioCacheMap.MapDeleteListener mapDeleteListener =
            (key, path, result) -> {
                if (result) {
                    broadcastDeleted(key, path);
                } else {
                    broadcastErrorFile(key, getString(R.string.unable_to_delete_file, path));
                }
            };
    /**
     * The map for currentFile. switchCache and the loader receiver replace it, and onDestroy sets
     * it to null, which is why the public accessors check for null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapDeleteListener);
    /**
     * Set in onCreate. Every broadcast helper and receiver registration uses it, so none of them
     * may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Installed on each map made current. Each state change stamps lastChangeTime, which makes a
     * save due. It then broadcasts STATUS_CHANGE with the state's name and the key, and finally
     * calls externalListener if one is set.
     */
    private PendingTask.StatusListener statusListener =
            (key, state) -> {
                lastChangeTime = System.currentTimeMillis();
                Intent intent = new Intent();
                intent.setAction("com.NorriRix.healty.chudev.AudioCache.broadcast.STATUS_CHANGE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.NorriRix.healty.chudev.extra.STATUS", state.name());
                intent.putExtra("com.NorriRix.healty.chudev.extra.FILE", key);
                broadcastManager.sendBroadcast(intent);
                if (externalListener != null) {
                    externalListener.onStateChanged(key, state);
                }
            };
    /**
     * The four receivers are created and registered in onCreate and unregistered and nulled in
     * onDestroy; the null checks keep each one registered once.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Stores the map under filename, or removes the entry when map is null; a null or empty
     * filename is ignored. The registry is created lazily here.
     */
    public static void putCacheMap(@Nullable String filename, @Nullable AudioCacheMap map) {
        if (filename == null || filename.length() <= 0) return;
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (cacheMaps == null) return;
        if (map != null) {
            cacheMaps.put(filename, map);
        } else {
            cacheMaps.remove(filename);
        }
    }

    /**
     * Returns null for a null or empty name, before any map was registered, or for an unknown
     * name.
     */
    public static AudioCacheMap getCacheMap(@Nullable String filename) {
        if (filename == null || filename.length() <= 0 || cacheMaps == null) return null;
        return cacheMaps.get(filename);
    }

    /**
     * Starts a save of currentFile only when a change was stamped after the last completed save.
     * Example: a save started at 900 finishes, then a change at 1000 arrives; 1000 > 900, so the
     * map is saved again.
     */
    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            startSaver(currentFile, cacheMap);
        }
    }

    /**
     * Sets the boolean preference "notfound_" plus the filename. mergeCache reads the same key and
     * then skips that file; nothing here clears the flag.
     */
    private static void markNotFound(@NonNull Context context, @Nullable String filename) {
        if (filename == null || filename.length() <= 0) return;
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs == null) return;
        SharedPreferences.Editor ed = prefs.edit();
        if (ed != null) {
            ed.putBoolean("notfound_" + filename, true);
            ed.apply();
        }
    }

    /**
     * Only one save per filename can run at a time. A request for the file already being saved is
     * dropped, not queued, so changes made meanwhile wait for the next saveIfChanged. The map is
     * registered before the saver starts because the intent carries only the filename.
     * saveStartTime is stamped before the start so that a SAVED result can move lastSaveTime to
     * it. ContextCompat uses startForegroundService on Android O and later.
     */
    private void startSaver(@Nullable String filename, @Nullable AudioCacheMap map) {
        if (filename == null || filename.length() <= 0) return;
        if (map == null) return;
        if (filename.equals(savingFile)) return;
        Intent intent = new Intent(this, AudioCacheSaver.class);
        putCacheMap(filename, map);
        intent.putExtra("com.NorriRix.healty.chudev.extra.FILENAME", filename);
        savingFile = filename;
        saveStartTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Makes newFile's map current. Without a registered map, a fresh empty one (with merge true, the
     * map in use) is registered and a load is started, and the result is applied in
     * AudioCacheLoaderReceiver. With merge true, the old map's entries go into the registered one.
     * A null or empty newFile still installs that map but registers and loads nothing.
     */
    private void switchCache(@Nullable String newFile, boolean merge) {
        // A registered map wins over the one in use. The registry entry is what the loader
        // receiver later reads back for this name.
        AudioCacheMap map = getCacheMap(newFile);
        if (map == null) {
            // With merge true and a map in use, that same object becomes newFile's map, so its
            // entries carry over without a copy.
            if (!merge || cacheMap == null) cacheMap = new AudioCacheMap(mapDeleteListener);
            cacheMap.statusListener = statusListener;
            putCacheMap(newFile, cacheMap);
            // loadCache ignores a null or empty name and a file that is already loading.
            loadCache(newFile);
        } else {
            map.deleteListener = mapDeleteListener;
            map.statusListener = statusListener;
            // The identity check keeps a map from being merged into itself when the registered map
            // is already the current one.
            if (merge && cacheMap != null && map != cacheMap) {
                map.merge(cacheMap);
            }
            cacheMap = map;
        }
        currentFile = newFile;
    }

    /**
     * Strictly later only: when both stamps are equal, the map counts as saved.
     */
    private boolean hasChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Uses the "audio_cache" channel, which onCreate creates on Android O and later. The
     * notification is ongoing and alerts only once, so repeated progress updates do not sound
     * again, and it hides its timestamp.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder =
                    new NotificationCompat.
                            Builder(getApplicationContext(), "audio_cache")
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(NotificationCompat.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Saves the map in use under the given name; startSaver does nothing for a null or empty name.
     */
    private void saveCache(@Nullable String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * Creates the set on first use. Callers pass only non-empty URIs, and isPending rejects null
     * anyway.
     */
    private void addPendingDownload(@Nullable String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Generic ERROR with an empty FILE extra and no ERROR_MESSAGE, for failures not tied to one
     * item.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.NorriRix.healty.chudev.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.NorriRix.healty.chudev.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Each bind returns a new ServiceBinder around this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true makes Android call onRebind instead of onBind when clients bind again after
     * all had unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come before the receiver registrations below, which all go through the broadcast
        // manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O; on older versions the builder's channel
        // id is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel =
                    new NotificationChannel("audio_cache",
                            getString(R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The field initializer already made a map. This covers a map nulled earlier and one that
        // is the shared EMPTY instance, which must not receive this service's listeners.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapDeleteListener);
        }
        // Without this listener, changes would neither be broadcast nor stamp lastChangeTime, and
        // saveIfChanged would never see them.
        cacheMap.statusListener = statusListener;
        if (downloaderReceiver == null) {
            // Actions published by FileDownloader; FileDownloaderReceiver matches each one by
            // name.
            IntentFilter filter = new IntentFilter("com.NorriRix.healty.chudev.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.NorriRix.healty.chudev.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.NorriRix.healty.chudev.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.NorriRix.healty.chudev.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.NorriRix.healty.chudev.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.NorriRix.healty.chudev.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.NorriRix.healty.chudev.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.NorriRix.healty.chudev.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // The service starts with no save in progress, so startSaver does not mistake a
                // stale name for a running save.
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.NorriRix.healty.chudev.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.NorriRix.healty.chudev.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.NorriRix.healty.chudev.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.NorriRix.healty.chudev.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Likewise starts with no load in progress, so loadCache is not blocked.
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.NorriRix.healty.chudev.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.NorriRix.healty.chudev.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.NorriRix.healty.chudev.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Receivers are unregistered first so no worker result reaches this instance while it shuts
     * down. Clearing savingFile lets the saveIfChanged below start even when another save is still
     * running.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // The save runs in AudioCacheSaver, which gets the map through the static registry after
        // this service has dropped its own reference.
        saveIfChanged();
        // The map can outlive the service in the static registry, so its listeners are cut loose
        // from this destroyed instance.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * One load per name at a time. loadingFile is cleared by the loader receiver on LOADED for the
     * current file, and on CANCELLED, FILE_NOT_FOUND or ERROR for that name. It uses a plain
     * startService, unlike the saver.
     */
    final void loadCache(@Nullable String filename) {
        if (filename == null || filename.length() <= 0 || filename.equals(loadingFile)) return;
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.NorriRix.healty.chudev.extra.FILENAME", filename);
        loadingFile = filename;
        startService(intent);
        // A queued load is satisfied by this call, so it is cleared to avoid a second load when
        // the running save ends.
        if (filename.equals(queuedFile)) {
            queuedFile = "";
        }
    }

    /**
     * Dispatches on the intent's action. START and SET_ITEM do nothing beyond starting the
     * service. START_NOT_STICKY asks Android not to recreate the service after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.NorriRix.healty.chudev.AudioCache.action.START")) {
        } else if (action.equals("com.NorriRix.healty.chudev.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.NorriRix.healty.chudev.extra.FILENAME");
            // Without a FILENAME extra, the current cache file is used; when both are empty,
            // saveCache does nothing.
            if ((filename == null || filename.length() == 0) && currentFile != null &&
                    currentFile.length() > 0) {
                filename = currentFile;
            }
            // ONLY_IF_CHANGED defaults to false, which means save unconditionally; when true, the
            // save runs only if a change is newer than the last save.
            if (!intent.getBooleanExtra("com.NorriRix.healty.chudev.extra.ONLY_IF_CHANGED", false)
                    || hasChangedSinceSave()) {
                saveCache(filename);
            }
        } else if (action.equals("com.NorriRix.healty.chudev.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.NorriRix.healty.chudev.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFile != null &&
                    currentFile.length() > 0) {
                filename = currentFile;
            }
            loadCache(filename);
        } else if (action.equals("com.NorriRix.healty.chudev.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.NorriRix.healty.chudev.AudioCache.action.DOWNLOAD")) {
            // AUTOPLAY_INTENT is a PendingIntent that is sent once the file is available.
            String fromUri = intent.getStringExtra("com.NorriRix.healty.chudev.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.NorriRix.healty.chudev.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.NorriRix.healty.chudev.extra.AUTOPLAY", false);
            PendingIntent autoPlayIntent =
                    intent.getParcelableExtra("com.NorriRix.healty.chudev.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoplay, autoPlayIntent);
        } else if (action.equals("com.NorriRix.healty.chudev.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.NorriRix.healty.chudev.extra.FROM_URI");
            deleteCache(fromUri);
        }
        return START_NOT_STICKY;
    }

    /**
     * This and the setters below delegate to the map in use and do nothing once onDestroy has
     * nulled it.
     */
    public final void setProgress(@Nullable String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    public final void setState(@Nullable String key, CacheItem.CacheState state) {
        if (cacheMap != null) {
            cacheMap.setState(key, state);
        }
    }

    /**
     * Saved playback position of a cached item in ms; 0 restarts it from the beginning.
     */
    public final void setSavedPosition(@Nullable String key, int positionMs) {
        if (cacheMap != null) {
            cacheMap.setSavedPosition(key, positionMs);
        }
    }

    /**
     * Reports a finished download with its source URI and local path.
     */
    final void broadcastDownloaded(@Nullable String fromUri, @Nullable String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.NorriRix.healty.chudev.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.NorriRix.healty.chudev.extra.FROM_URI", fromUri);
        intent.putExtra("com.NorriRix.healty.chudev.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries the name under FILENAME, unlike the ERROR broadcasts, which use FILE.
     */
    final void broadcastCancelled(@Nullable String filename) {
        Intent intent = new Intent();
        intent.setAction("com.NorriRix.healty.chudev.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.NorriRix.healty.chudev.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    public final void setStored(@Nullable String key, boolean stored) {
        if (cacheMap != null) {
            cacheMap.setStored(key, stored);
        }
    }

    /**
     * Plain download: keeps a stored copy, with no autoplay.
     */
    public final boolean download(@Nullable String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * False for a null URI or when nothing is pending.
     */
    final boolean isPending(@Nullable String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * Returns true when the URI is already pending, already cached on disk, or handed to
     * FileDownloader. Returns false for an empty URI or without network. Only a download handed to
     * FileDownloader raises the counter and puts the service in the foreground.
     */
    public final boolean download(@Nullable String fromUri, boolean overwrite, boolean autoplay,
                                  @Nullable PendingIntent autoplayIntent) {
        // A second request for a URI already in flight starts nothing new and leaves its state
        // alone.
        if (isPending(fromUri)) return true;
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // A stored entry is reused only when its file still exists on disk. An entry whose
            // file has vanished falls through to a fresh download, as does any request with
            // overwrite set.
            if (!overwrite && cacheMap.isStored(fromUri)) {
                String path = cacheMap.getPath(fromUri);
                if (new File(path).exists()) {
                    cacheMap.setState(fromUri, CacheItem.CacheState.READY);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.NorriRix.healty.chudev.AudioCache.broadcast.ALREADY_IN_CACHE");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.NorriRix.healty.chudev.extra.FROM_URI", fromUri);
                    broadcast.putExtra("com.NorriRix.healty.chudev.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(broadcast);
                    if (autoplay && autoplayIntent != null) {
                        try {
                            // A cancelled PendingIntent is ignored, so the cache hit still returns
                            // true.
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                        }
                    }
                    return true;
                }
            }
            // Without network, the item's state is left as it was and false is returned.
            if (NetworkUtils.isNetworkAvailable()) {
                cacheMap.setState(fromUri, CacheItem.CacheState.QUEUED);
                // The directory is created before createPath, and the path is stored in the map
                // before the request reads it back.
                new File(cacheMap.getDirectory()).mkdirs();
                String path = cacheMap.createPath(fromUri);
                cacheMap.setPath(fromUri, path);
                Intent request = new Intent(this, FileDownloader.class);
                request.putExtra("com.NorriRix.healty.chudev.extra.FROM_URI", fromUri);
                request.putExtra("com.NorriRix.healty.chudev.extra.TO_PATH", cacheMap.getPath(fromUri));
                request.putExtra("com.NorriRix.healty.chudev.extra.ACCEPT_HEADER", "audio/*");
                request.putExtra("com.NorriRix.healty.chudev.extra.AUTOPLAY", autoplay);
                // Tags the request with the cache file in use now. When the result arrives, the
                // receivers compare this tag with currentFile to decide whether it belongs to the
                // map in use or to another file.
                request.putExtra("com.NorriRix.healty.chudev.extra.AUDIO_CACHE_FILENAME", currentFile);
                request.putExtra("com.NorriRix.healty.chudev.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    request.putExtra("com.NorriRix.healty.chudev.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The downloader always gets OVERWRITE false; the overwrite argument only decides
                // above whether a stored copy is reused.
                request.putExtra("com.NorriRix.healty.chudev.extra.OVERWRITE", false);
                // A text/html response is not accepted as audio.
                ArrayList<String> unacceptedMimeTypes = new ArrayList<>();
                unacceptedMimeTypes.add("text/html");
                request.putStringArrayListExtra("com.NorriRix.healty.chudev.extra.UNACCEPTABLE_MIME_TYPES", unacceptedMimeTypes);
                Notification notification =
                        getNotificationBuilder()
                                .setContentText("")
                                .build();
                // The counter is raised before startForeground. All downloads share one
                // notification id, so a single notification stands for all of them until the
                // counter falls to 0.
                activeDownloads++;
                startForeground(R.id.audio_download_notification, notification);
                startService(request);
                // Marked pending only after the downloader was started; the DOWNLOADING broadcast
                // adds it again harmlessly.
                addPendingDownload(fromUri);
                return true;
            }
        }
        return false;
    }

    /**
     * ERROR broadcast naming the item under FILE and a readable message under ERROR_MESSAGE.
     */
    final void broadcastErrorFile(@Nullable String filename, @Nullable String message) {
        Intent intent = new Intent();
        intent.setAction("com.NorriRix.healty.chudev.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.NorriRix.healty.chudev.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.NorriRix.healty.chudev.extra.FILE", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns false for an empty URI or when the URI is not stored. If the file is already
     * missing, the entry is just marked not stored and READY.
     */
    public final boolean deleteCache(@Nullable String fromUri) {
        // Only entries flagged as stored can be deleted.
        if (cacheMap == null || fromUri == null || fromUri.length() <= 0 ||
                !cacheMap.isStored(fromUri)) {
            return false;
        }
        // With an empty path, true is returned and nothing changes.
        String path = cacheMap.getPath(fromUri);
        if (path != null && path.length() > 0) {
            File f = new File(path);
            if (f.exists()) {
                // The file is deleted asynchronously. The map it belongs to is updated and DELETED
                // or ERROR is broadcast from the callback, also after a switch or destroy.
                AudioCacheMap map = cacheMap;
                new FileDeleteTask(
                        result -> {
                            if (result) {
                                map.setStored(fromUri, false);
                                map.setState(fromUri, CacheItem.CacheState.READY);
                                broadcastDeleted(fromUri, path);
                            } else {
                                broadcastErrorFile(fromUri,
                                        getString(R.string.unable_to_delete_file, path));
                            }
                        }
                ).execute(path);
                return true;
            }
            // The file is already gone: the entry is updated at once and no DELETED broadcast is
            // sent.
            cacheMap.setStored(fromUri, false);
            cacheMap.setState(fromUri, CacheItem.CacheState.READY);
        }
        return true;
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled. The downloader answers with a CANCELLED
     * broadcast, and FileDownloaderReceiver then releases the counter and the pending entry.
     */
    public final void cancelDownload(@Nullable String fromUri) {
        if (cacheMap == null || fromUri == null || fromUri.length() <= 0) return;
        CacheItem.CacheState state = cacheMap.getState(fromUri);
        if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
            // Explicit intent carrying both the CANCEL action and the FileDownloader class, tagged
            // with the current cache file like the original request.
            Intent intent = new Intent("com.NorriRix.healty.chudev.FileDownloader.action.CANCEL", null,
                    getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.NorriRix.healty.chudev.extra.FROM_URI", fromUri);
            intent.putExtra("com.NorriRix.healty.chudev.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("com.NorriRix.healty.chudev.extra.AUDIO_CACHE_FILENAME", currentFile);
            startService(intent);
        }
    }

    /**
     * Reports a removed file with its source URI and path.
     */
    final void broadcastDeleted(@Nullable String fromUri, @Nullable String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.NorriRix.healty.chudev.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.NorriRix.healty.chudev.extra.FROM_URI", fromUri);
        intent.putExtra("com.NorriRix.healty.chudev.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns CacheItem.empty() once the map has been dropped in onDestroy.
     */
    public final CacheItem getItem(@Nullable String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getItem(fromUri);
        }
        return CacheItem.empty();
    }

    /**
     * True when the map has an entry for the URI, whether or not its file is stored.
     */
    public final boolean isLoaded(@Nullable String fromUri) {
        if (cacheMap != null) {
            return cacheMap.contains(fromUri);
        }
        return false;
    }

    /**
     * Reads only the map's stored flag; unlike download(), it does not check that the file exists
     * on disk.
     */
    public final boolean isCached(@Nullable String fromUri) {
        if (cacheMap != null) {
            return cacheMap.isStored(fromUri);
        }
        return false;
    }

    /**
     * Empty string once the map has been dropped.
     */
    public final String getCachePath(@Nullable String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getPath(fromUri);
        }
        return "";
    }

    /**
     * Announces that a cache file's entries are now in the map in use.
     */
    final void broadcastLoaded(@Nullable String filename) {
        Intent intent = new Intent();
        intent.setAction("com.NorriRix.healty.chudev.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.NorriRix.healty.chudev.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Switching to the file already current does nothing. Before switching away from a named file,
     * its map is registered and saved so its changes are kept. Example: current "a" and new "b"
     * put the map under "a", start a save of "a", then switchCache("b", false), which loads "b" if
     * it is not registered. Once the map has been dropped, the switch happens without a save.
     */
    public final void setCurrentFile(@NonNull String file) {
        if (file.length() <= 0) return;
        if (cacheMap != null) {
            if (file.equals(currentFile)) return;
            if (currentFile == null || currentFile.length() <= 0) {
                // No previous cache file: keep the in-memory entries in the new one
                switchCache(file, true);
                return;
            }
            putCacheMap(currentFile, cacheMap);
            saveCache(currentFile);
        }
        switchCache(file, false);
    }

    /**
     * Skips files flagged not found and the current file. Otherwise it asks the loader to load the
     * file with MERGE_AND_DELETE, and AudioCacheLoaderReceiver merges it. loadingFile is not set,
     * so this load does not block a normal one.
     */
    public final void mergeCache(@NonNull String file) {
        if (file.length() <= 0) return;
        boolean notFound = false;
        if (file.length() > 0) {
            SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean("notfound_" + file, false);
            }
        }
        if (notFound) return;
        if (file.equals(currentFile)) return;
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.NorriRix.healty.chudev.extra.FILENAME", file);
        intent.putExtra("com.NorriRix.healty.chudev.extra.MERGE_AND_DELETE", true);
        startService(intent);
    }

    /**
     * Applies FileDownloader results. A result tagged with the current file always applies to the
     * map in use. A result tagged with another file applies only when the map in use already has
     * the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFilename =
                    intent.getStringExtra("com.NorriRix.healty.chudev.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = audioCacheFilename != null &&
                    audioCacheFilename.equals(currentFile);
            // Marks the item DOWNLOADING and adds it to the pending set without raising
            // activeDownloads; the later release is clamped at 0.
            if ("com.NorriRix.healty.chudev.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.NorriRix.healty.chudev.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (isCurrent ||
                                cacheMap.contains(fromUri))) {
                    String toPath = intent.getStringExtra("com.NorriRix.healty.chudev.extra.TO_PATH");
                    cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                    addPendingDownload(fromUri);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.NorriRix.healty.chudev.AudioCache.broadcast.DOWNLOADING");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.NorriRix.healty.chudev.extra.FROM_URI", fromUri);
                    broadcast.putExtra("com.NorriRix.healty.chudev.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(broadcast);
                }
            }
            if ("com.NorriRix.healty.chudev.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.NorriRix.healty.chudev.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                // Only results for the current file or a pending URI release the counter, since
                // those are the ones download() counted.
                boolean needRelease = false;
                if (isCurrent ||
                        cacheMap.contains(fromUri)) {
                    String toPath = intent.getStringExtra("com.NorriRix.healty.chudev.extra.TO_PATH");
                    // Marked stored before the state change, so the listener's broadcast already
                    // sees a stored item.
                    cacheMap.setStored(fromUri, true);
                    cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
                    boolean doAutoplay = intent.getBooleanExtra("com.NorriRix.healty.chudev.extra.AUTOPLAY", false);
                    if (doAutoplay) {
                        PendingIntent autoPlayIntent =
                                intent.getParcelableExtra("com.NorriRix.healty.chudev.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    if (isCurrent || isPending(fromUri)) {
                        needRelease = true;
                    }
                    // The URI is removed before the DOWNLOADED broadcast, so a listener that calls
                    // download() again starts a new request.
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    broadcastDownloaded(fromUri, toPath);
                    // Example with two downloads: the counter goes 2 to 1 and the notification
                    // stays; at 0 the map is saved if changed, and stopForeground(true) removes
                    // the notification.
                    if (needRelease) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                // Runs even when the block above applied the result, for a URI that the map in use
                // also holds.
                if (!isCurrent) {
                    // The download belongs to another cache file: let the updater record it there
                    String toPath = intent.getStringExtra("com.NorriRix.healty.chudev.extra.TO_PATH");
                    if (audioCacheFilename == null || audioCacheFilename.isEmpty()) return;
                    if (fromUri == null || fromUri.isEmpty()) return;
                    if (toPath == null || toPath.isEmpty()) return;
                    Intent serviceIntent = new Intent("com.NorriRix.healty.chudev.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                            AudioCacheService.this.getApplicationContext(),
                            AudioCacheUpdater.class);
                    if (intent != null) {
                        // Copies the downloader's extras, including AUTOPLAY and AUTOPLAY_INTENT,
                        // then overrides the three extras the updater action reads.
                        serviceIntent.putExtras(intent.getExtras());
                    }
                    serviceIntent.putExtra("com.NorriRix.healty.chudev.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                    serviceIntent.putExtra("com.NorriRix.healty.chudev.extra.KEY", fromUri);
                    serviceIntent.putExtra("com.NorriRix.healty.chudev.extra.PATH", toPath);
                    ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                }
            }
            // Updates the shared notification for items the map in use covers.
            if ("com.NorriRix.healty.chudev.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.NorriRix.healty.chudev.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (isCurrent ||
                                cacheMap.contains(fromUri))) {
                    long bytesReceived =
                            intent.getLongExtra("com.NorriRix.healty.chudev.extra.PROGRESS_BYTES", 0L);
                    long totalBytes =
                            intent.getLongExtra("com.NorriRix.healty.chudev.extra.TOTAL_BYTES", 0L);
                    String name;
                    // The notification shows the last path segment, split on '/' or, if there is
                    // none, on '\\'. Example: "/data/x/song.mp3" gives "song.mp3", and a path
                    // without separators is shown whole.
                    String path = intent.getStringExtra("com.NorriRix.healty.chudev.extra.TO_PATH");
                    if (path != null) {
                        name = path;
                        int p;
                        p = path.lastIndexOf('/');
                        if (p < 0) p = path.lastIndexOf('\\');
                        if (p >= 0) {
                            name = path.substring(p + 1);
                        }
                    } else {
                        name = "";
                    }
                    // The byte counts are cast to int for setProgress, which keeps their low 32
                    // bits, so counts above 2147483647 become negative.
                    Notification notification =
                            getNotificationBuilder()
                                    .setContentText(name)
                                    .setProgress((int) totalBytes, (int) bytesReceived, false)
                                    .build();
                    // Reusing the foreground notification's id replaces that notification in
                    // place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            // Marks the item CANCELLED without a broadcast of its own beyond STATUS_CHANGE, then
            // releases the pending entry and counter as for a finished download.
            if ("com.NorriRix.healty.chudev.FileDownloader.broadcast.CANCELLED".equals(action)) {
                boolean needRelease = false;
                String fromUri = intent.getStringExtra("com.NorriRix.healty.chudev.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (isCurrent ||
                                cacheMap.contains(fromUri))) {
                    cacheMap.setState(fromUri, CacheItem.CacheState.CANCELLED);
                    if (isCurrent || isPending(fromUri)) {
                        needRelease = true;
                    }
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    if (needRelease) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.NorriRix.healty.chudev.FileDownloader.broadcast.ERROR".equals(action)) {
                boolean needRelease = false;
                String fromUri = intent.getStringExtra("com.NorriRix.healty.chudev.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (isCurrent ||
                                cacheMap.contains(fromUri))) {
                    // Marks the item ERROR before the error broadcast, so STATUS_CHANGE goes out
                    // first.
                    cacheMap.setState(fromUri, CacheItem.CacheState.ERROR);
                    String message = intent.getStringExtra("com.NorriRix.healty.chudev.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.NorriRix.healty.chudev.AudioCache.broadcast.ERROR");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The downloader's message travels in ERROR_MESSAGE and the URI in FILE,
                        // as in broadcastErrorFile. Without a message, broadcastError sends an
                        // empty FILE.
                        broadcast.putExtra("com.NorriRix.healty.chudev.extra.ERROR_MESSAGE", message);
                        broadcast.putExtra("com.NorriRix.healty.chudev.extra.FILE", fromUri);
                        broadcastManager.sendBroadcast(broadcast);
                    } else {
                        broadcastError();
                    }
                    // Released like a finished download, so a failed download still ends the
                    // foreground state once it is the last one.
                    if (isCurrent || isPending(fromUri)) {
                        needRelease = true;
                    }
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    if (needRelease) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies AudioCacheLoader results. A load requested by mergeCache carries MERGE_AND_DELETE
     * and is merged into the map in use. Other results count only for the file recorded in
     * loadingFile or, for LOADED, for the current file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.NorriRix.healty.chudev.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.NorriRix.healty.chudev.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete =
                            intent.getBooleanExtra("com.NorriRix.healty.chudev.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // Merge the loaded cache into the current one, then delete its file
                        if (filename.length() > 0 &&
                                !filename.equals(currentFile)) {
                            // The map the loader registered for that file takes in the entries of
                            // the map in use, then becomes the map in use under currentFile. The
                            // source file is then deleted from the app's files directory and
                            // flagged not found so mergeCache skips it, and its registry entry is
                            // dropped. Stamping lastChangeTime makes the merged entries due for a
                            // save to currentFile.
                            AudioCacheMap map = getCacheMap(filename);
                            if (map != null) {
                                map.deleteListener = mapDeleteListener;
                                map.statusListener = statusListener;
                                if (map != cacheMap &&
                                        cacheMap != null) {
                                    map.merge(cacheMap);
                                }
                                cacheMap = map;
                                putCacheMap(currentFile, cacheMap);
                                File f = getFileStreamPath(filename);
                                String path = f.getAbsolutePath();
                                if (f.exists()) {
                                    // The delete result is ignored; the not-found flag alone keeps
                                    // the file from being merged again.
                                    new FileDeleteTask(
                                            (status) -> {})
                                            .execute(path);
                                }
                                markNotFound(AudioCacheService.this, filename);
                                if (cacheMaps != null && filename.length() > 0) {
                                    cacheMaps.remove(filename);
                                }
                                lastChangeTime = System.currentTimeMillis();
                                AudioCacheService.this.broadcastLoaded(filename);
                            }
                        }
                    } else if (filename.equals(currentFile)) {
                        // Only a load for the file still current is applied. If the registry now
                        // holds a different map for it, the entries gathered while loading are
                        // merged into that map and it becomes the one in use; if it is the same
                        // object, nothing is merged.
                        switchCache(filename, true);
                        if (filename.equals(queuedFile)) {
                            queuedFile = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(filename);
                        loadingFile = "";
                    }
                }
            } else if ("com.NorriRix.healty.chudev.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.NorriRix.healty.chudev.extra.FILENAME");
                // Only the load being tracked reports a cancel.
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if ("com.NorriRix.healty.chudev.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.NorriRix.healty.chudev.extra.FILENAME");
                boolean mergeAndDelete =
                        intent.getBooleanExtra("com.NorriRix.healty.chudev.extra.MERGE_AND_DELETE", false);
                // A file missing for a merge is flagged so mergeCache skips it from then on. A
                // missing file for a normal load gives a generic ERROR.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            } else if ("com.NorriRix.healty.chudev.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.NorriRix.healty.chudev.extra.FILENAME");
                boolean mergeAndDelete =
                        intent.getBooleanExtra("com.NorriRix.healty.chudev.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are dropped without any broadcast.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Applies AudioCacheSaver results. Only the result for savingFile counts; others are ignored.
     * Every outcome clears savingFile and starts a queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.NorriRix.healty.chudev.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.NorriRix.healty.chudev.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // Example: a save starts at 1000 and a change lands at 1005 while it runs;
                    // after SAVED, lastSaveTime is 1000 < 1005, so a save is still due.
                    lastSaveTime = saveStartTime;
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.NorriRix.healty.chudev.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.NorriRix.healty.chudev.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcast);
                    savingFile = "";
                    // The queued load waits for the running save to end, whatever the result, then
                    // starts.
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadCache(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.NorriRix.healty.chudev.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.NorriRix.healty.chudev.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadCache(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.NorriRix.healty.chudev.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.NorriRix.healty.chudev.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    AudioCacheService.this.broadcastError();
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadCache(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    /**
     * Applies AudioCacheUpdater results for downloads recorded in a cache file other than the
     * current one. Only keys still pending release the counter.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.NorriRix.healty.chudev.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.NorriRix.healty.chudev.extra.KEY");
                if (key == null || key.length() <= 0) return;
                String path = intent.getStringExtra("com.NorriRix.healty.chudev.extra.PATH");
                // The autoplay extras are the ones copied from the downloader's broadcast when the
                // update was requested.
                boolean doAutoplay = intent.getBooleanExtra("com.NorriRix.healty.chudev.extra.AUTOPLAY", false);
                if (doAutoplay) {
                    PendingIntent autoPlayIntent =
                            intent.getParcelableExtra("com.NorriRix.healty.chudev.extra.AUTOPLAY_INTENT");
                    if (autoPlayIntent != null) {
                        try {
                            autoPlayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                        }
                    }
                }
                // A pending key is released like a finished download. Otherwise only DOWNLOADED is
                // rebroadcast and the counter stays as it is.
                if (isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    AudioCacheService.this.broadcastDownloaded(key, path);
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                } else {
                    AudioCacheService.this.broadcastDownloaded(key, path);
                }
            } else if ("com.NorriRix.healty.chudev.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.NorriRix.healty.chudev.extra.KEY");
                // A cancelled or failed update sends no broadcast; it only releases a pending key
                // and the counter.
                if (key == null || key.length() <= 0 || !isPending(key)) {
                    return;
                }
                if (pendingDownloads != null) {
                    pendingDownloads.remove(key);
                    if (pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                    }
                }
                activeDownloads--;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveIfChanged();
                    stopForeground(true);
                }
            } else if ("com.NorriRix.healty.chudev.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.NorriRix.healty.chudev.extra.KEY");
                if (key == null || key.length() <= 0 || !isPending(key)) {
                    return;
                }
                if (pendingDownloads != null) {
                    pendingDownloads.remove(key);
                    if (pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                    }
                }
                activeDownloads--;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveIfChanged();
                    stopForeground(true);
                }
            }
        }
    }
}
