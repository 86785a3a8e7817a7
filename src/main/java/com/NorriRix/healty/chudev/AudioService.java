/*
 * Keeps one MediaPlayer for the current track and moves it through Preparing, Playing, Paused and
 * Stopped: play builds a new player and calls prepareAsync, onPrepared seeks and starts it, and
 * onCompletion or onError release it and then go to the next track or stop. Each state change is
 * also stored in the playlist and sent as a local broadcast. A play request for a playlist the
 * service does not hold fires the request's load intent and waits; onPlaylistLoaded, posted to the
 * main thread, delivers the list and plays the waiting track. Cached tracks keep their position in
 * the screen's AudioCacheMap.
 */
package com.NorriRix.healty.chudev;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of one playlist with MediaPlayer. Screens bind it (action START) and send it the
 * play, pause, stop, previous and next actions. Every change goes out as a local broadcast. While
 * a track plays the service is in the foreground with a notification that opens the playlist's
 * screen.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.NorriRix.healty.chudev.";
    private static final String CHANNEL = "audio_playback";
    /**
     * The running service, so that the managers' worker threads can hand it playlists.
     */
    private static AudioService instance;
    /**
     * Position in ms at which the next track starts. It applies once and is then back to 0.
     */
    public int startPosition;
    /**
     * When true, a cached track starts at the position saved in the cache. Like startPosition it
     * applies to the next track only.
     */
    private boolean resumeOnLoad = true;
    /**
     * Null until setPlaylist; the previous and next actions do nothing while it is null.
     */
    private Playlist playlist;
    /**
     * Set when a manager expanded the held playlist: the manager's list is newer than this one.
     */
    private boolean playlistOutdated;
    /**
     * Id of a playlist whose load intent was sent and whose track pendingTrack waits to play;
     * cleared when that playlist is set, when sending fails and on stop.
     */
    private String pendingPlaylistId;
    private int pendingTrack;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private AudioItem currentItem;
    /**
     * The uri of the current track while it plays from the cache, else null; savePosition writes
     * only while it is set.
     */
    private String cacheKey;
    private boolean streaming;
    /**
     * Position applied once the player is prepared, taken from startPosition or the cached saved
     * position; 0 means from the start.
     */
    private int seekOnPrepared;
    private String nowPlayingText = "";
    private LocalBroadcastManager broadcastManager;

    /**
     * Called on a manager's worker thread with a freshly loaded playlist. A play request that
     * waits for this playlist is served on the main thread.
     */
    public static void onPlaylistLoaded(final Playlist playlist) {
        // The check runs on the main thread, where onStartCommand also changes pendingPlaylistId.
        // A playlist that arrives after the request was stopped or replaced is dropped because the
        // id no longer matches.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (instance != null && playlist != null && playlist.id != null
                    && playlist.id.equals(instance.pendingPlaylistId)) {
                instance.setPlaylist(playlist);
            }
        });
    }

    /**
     * Called on a manager's worker thread with a playlist as it was before its expansion. If the
     * service holds that playlist, a later play request for it loads the saved expansion first.
     */
    public static void onPlaylistExpanded(final Playlist beforeExpansion) {
        new Handler(Looper.getMainLooper()).post(() -> {
            // The flag makes the next PLAY with a load intent reload this playlist even though its
            // id matches the held one.
            if (instance != null && instance.playlist != null && instance.playlist.isSameAs(beforeExpansion)) {
                instance.playlistOutdated = true;
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Creating the channel on each onCreate only updates the existing channel's name.
        NotificationChannel channel = new NotificationChannel(CHANNEL,
                getString(R.string.audio_service_notification_channel), NotificationManager.IMPORTANCE_LOW);
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action, which matches none of the branches.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", 0);
            String playlistId = intent.getStringExtra(PREFIX + "extra.PLAYLIST_ID");
            PendingIntent loadIntent = intent.getParcelableExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT");
            // The manager is asked for the list when the service holds none, holds another id or
            // holds one marked outdated; without an id or load intent the held playlist plays as
            // is.
            if (playlistId != null && loadIntent != null
                    && (playlist == null || playlistOutdated || !playlistId.equals(playlist.id))) {
                // The playlist comes from its manager; onPlaylistLoaded plays the track.
                pendingPlaylistId = playlistId;
                pendingTrack = index;
                String title = intent.getStringExtra(PREFIX + "extra.TITLE");
                // The title is shown at once, before the playlist arrives.
                if (title != null)
                    setNowPlayingText(title);
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled load intent leaves nothing waiting, so a later delivery of this
                    // playlist is not played.
                    pendingPlaylistId = null;
                }
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (playlist != null && getPreviousAction().equals(action)) {
            // The playlist moves its own index first and play then uses the index it reports, so
            // both agree.
            playlist.previous();
            play(playlist.getCurrentIndex());
        } else if (playlist != null && getNextAction().equals(action)) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            play(playlist.getCurrentIndex());
        }
        // START_NOT_STICKY keeps the service from being restarted with a null intent after its
        // process is killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // releasePlayer saves the position of a prepared cached track before the player is freed.
        releasePlayer();
        // instance is cleared only if it still points here, so a newer instance created before
        // this one is destroyed stays registered.
        if (instance == this)
            instance = null;
        super.onDestroy();
    }

    public String getPlayAction() {
        return PREFIX + "audio.action.PLAY";
    }

    public String getPauseAction() {
        return PREFIX + "audio.action.PAUSE";
    }

    public String getStopAction() {
        return PREFIX + "audio.action.STOP";
    }

    public String getPreviousAction() {
        return PREFIX + "audio.action.PREVIOUS";
    }

    public String getNextAction() {
        return PREFIX + "audio.action.NEXT";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * A play request waiting for this playlist is served at once.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        playlistOutdated = false;
        // Only the awaited playlist starts playback; any other list just replaces the held one.
        if (playlist != null && playlist.id != null && playlist.id.equals(pendingPlaylistId)) {
            pendingPlaylistId = null;
            play(pendingTrack);
        }
    }

    public void setResumeOnLoad(boolean resumeOnLoad) {
        this.resumeOnLoad = resumeOnLoad;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * True once the player can report a position and duration, i.e. while playing or paused.
     */
    public boolean isPrepared() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    /**
     * True while the current track comes from the network rather than an asset or the cache.
     */
    public boolean isStreaming() {
        return streaming;
    }

    public int getCurrentPosition() {
        // -1 means no position yet, e.g. while Preparing or Stopped.
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        int duration = isPrepared() ? player.getDuration() : -1;
        // A reported duration of 0 or less, such as -1 for an unknown length, is also returned as
        // -1.
        return duration > 0 ? duration : -1;
    }

    /**
     * Before the player is prepared the position is kept for the next start.
     */
    public void seekTo(int position) {
        // While prepared, the seek happens now and is broadcast; while Preparing it replaces the
        // pending seek; while Stopped it becomes startPosition of the next play.
        if (isPrepared()) {
            player.seekTo(position);
            Intent intent = broadcast("POSITION_CHANGED");
            intent.putExtra(PREFIX + "extra.SEEK_POSITION", position);
            broadcastManager.sendBroadcast(intent);
        } else if (state == PlaybackState.Preparing) {
            seekOnPrepared = position;
        } else {
            startPosition = position;
        }
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null)
            playlist.repeatMode = mode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Plays the playlist's track at index. The paused current track resumes, and the playing one
     * goes on; any other track is loaded from the cache, the playlist's asset folder or its URL.
     */
    private void play(int index) {
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            stop();
            return;
        }
        // The index is set even when the track turns out to be the current one.
        playlist.setCurrentIndex(index);
        if (player != null && isPrepared() && AudioItem.areSame(item, currentItem)) {
            if (isPaused()) {
                player.start();
                startForeground(R.id.audio_playback_notification, buildNotification());
                setState(PlaybackState.Playing);
            }
            return;
        }
        // releasePlayer saves the outgoing cached track's position and clears cacheKey and
        // streaming for the new track.
        releasePlayer();
        currentItem = item;
        // startPosition is used up here: after seekTo(30000) while Stopped, this track starts at
        // 30 s and the following one at 0.
        seekOnPrepared = startPosition;
        startPosition = 0;
        boolean resume = resumeOnLoad;
        resumeOnLoad = true;
        broadcastManager.sendBroadcast(broadcast("TRACK_CHANGED"));
        setNowPlayingText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
        player = new MediaPlayer();
        player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
        player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        setState(PlaybackState.Preparing);
        try {
            AudioCacheMap cache = getCacheMap();
            // A stored cache copy wins over the asset and the URL; only a cached track sets
            // cacheKey, and only the URL case counts as streaming.
            if (cache != null && cache.isStored(item.uri)) {
                cacheKey = item.uri;
                player.setDataSource(cache.getPath(item.uri));
                int saved = cache.getItem(item.uri).savedPosition;
                // A saved position overrides startPosition only when resume is on and it is above
                // 0; e.g. saved 45000 and startPosition 10000 start the track at 45 s.
                if (resume && saved > 0)
                    seekOnPrepared = saved;
            } else if (item.isAsset()) {
                // The asset path joins the playlist's folder and the item's uri, e.g. folder
                // "tracks" and uri "a.mp3" give "tracks/a.mp3".
                AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.uri);
                player.setDataSource(fd);
                // MediaPlayer allows the descriptor to be closed as soon as setDataSource returns.
                fd.close();
            } else {
                streaming = true;
                player.setDataSource(item.uri);
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A failure while setting the source goes through onError, so the state ends Stopped
            // with an ERROR broadcast instead of staying in Preparing.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        }
    }

    private void pause() {
        if (isPlaying()) {
            player.pause();
            // The pause point is saved for a cached track, and stopForeground(true) removes the
            // notification while paused.
            savePosition(player.getCurrentPosition());
            stopForeground(true);
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        // Stopping also drops any play request still waiting for a playlist, then ends the
        // service.
        pendingPlaylistId = null;
        releasePlayer();
        stopForeground(true);
        setState(PlaybackState.Stopped);
        stopSelf();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Only a positive position is seeked to; the field is reset so a later player starts at 0
        // unless it is set again.
        if (seekOnPrepared > 0)
            mp.seekTo(seekOnPrepared);
        seekOnPrepared = 0;
        mp.start();
        startForeground(R.id.audio_playback_notification, buildNotification());
        setState(PlaybackState.Playing);
    }

    /**
     * Advances by the playlist's repeat and shuffle modes; at the end of the list with repeat off
     * it stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // The player is released and nulled before releasePlayer, so releasePlayer skips its own
        // position save and the finished cached track is stored at 0, starting from the beginning
        // next time.
        player.release();
        player = null;
        savePosition(0);
        // With player already null, this only clears cacheKey and streaming.
        releasePlayer();
        // next returning false ends the list, and the service then stops.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.END_OF_TRACK)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    /**
     * The player is dropped and the error goes out after the Stopped state, so screens show it.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        String title = nowPlayingText;
        releasePlayer();
        stopForeground(true);
        setState(PlaybackState.Stopped);
        Intent intent = broadcast("ERROR");
        // The message carries the track title and the what code, e.g. MEDIA_ERROR_UNKNOWN after a
        // failed setDataSource.
        intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", getString(R.string.audio_service_error, title, what));
        broadcastManager.sendBroadcast(intent);
        // Returning true tells MediaPlayer the error was handled, so it does not also call
        // onCompletion.
        return true;
    }

    /**
     * The cache map of the playlist's screen, registered by AudioCacheService under the screen's
     * cache file name, e.g. "Audio503169_cache.dat".
     */
    private AudioCacheMap getCacheMap() {
        String owner = playlist != null ? playlist.ownerClassName : null;
        if (owner == null)
            return null;
        // For example owner "com.x.Audio503169" gives "Audio503169_cache.dat"; a name without a
        // dot is used whole, since lastIndexOf returns -1.
        return AudioCacheService.getCacheMap(owner.substring(owner.lastIndexOf('.') + 1) + "_cache.dat");
    }

    /**
     * A cached track keeps where it was left, for resuming it later.
     */
    private void savePosition(int position) {
        // Nothing is saved for a track that did not come from the cache, because cacheKey is null
        // then.
        AudioCacheMap cache = cacheKey != null ? getCacheMap() : null;
        if (cache != null)
            cache.setSavedPosition(cacheKey, position);
    }

    private void releasePlayer() {
        if (player != null) {
            // Only a prepared player can report a position; one still Preparing is released
            // without saving.
            if (isPrepared())
                savePosition(player.getCurrentPosition());
            player.release();
            player = null;
        }
        cacheKey = null;
        streaming = false;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        // The playlist keeps the state as well, so holders of the playlist can read it.
        if (playlist != null)
            playlist.playerState = newState;
        Intent intent = broadcast("STATE_CHANGED");
        intent.putExtra(PREFIX + "extra.STATE", newState.name());
        // PLAYER_TYPE is always STREAM's ordinal, sent as an int.
        intent.putExtra(PREFIX + "extra.PLAYER_TYPE", PlayerType.STREAM.ordinal());
        broadcastManager.sendBroadcast(intent);
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        Intent intent = broadcast("NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", text);
        broadcastManager.sendBroadcast(intent);
    }

    private static Intent broadcast(String name) {
        Intent intent = new Intent(PREFIX + "broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /**
     * Shows what plays; a tap opens the screen that owns the playlist.
     */
    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setOngoing(true);
        if (playlist != null && playlist.ownerClassName != null) {
            // SINGLE_TOP reuses the screen if it is already on top, and fromNotification marks
            // this launch.
            Intent open = new Intent().setClassName(this, playlist.ownerClassName)
                    .putExtra("fromNotification", true)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // With request code 0 and FLAG_UPDATE_CURRENT a later notification replaces the extras
            // of the earlier PendingIntent; FLAG_IMMUTABLE stops receivers from filling in the
            // intent.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        return builder.build();
    }
}
