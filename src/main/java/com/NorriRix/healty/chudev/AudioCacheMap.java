/*
 * Holds a key-to-CacheItem table guarded by the map's own lock, stores it as a binary file through
 * DataInputStream and DataOutputStream, and turns the stored file names into paths under the
 * audio_cache folder of the app's files directory. Every setter goes through obtain, so setting a
 * progress or position for an unknown key adds that key. setState reports to statusListener
 * without holding the lock.
 */
package com.NorriRix.healty.chudev;

import android.content.Context;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The cache entries of one cache file, keyed by the remote URI. Cached files live in one
 * directory of the app's private files; an entry keeps only its file's name. All methods may be
 * called from any thread. Null keys are ignored.
 */
public class AudioCacheMap {
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);
    /**
     * Told of every setState call, on the caller's thread; when null, no one is told.
     */
    PendingTask.StatusListener statusListener;
    MapDeleteListener deleteListener;
    /**
     * The values are the CacheItems themselves, which the setters change in place.
     */
    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(MapDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Reads a cache file written by write from the app's private files. A missing file throws
     * FileNotFoundException.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        // If the stream ends before all counted entries are read, readInt or readUTF throws
        // EOFException and the partly filled map is never returned.
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
            // The file starts with the entry count, then holds per entry the key, file name,
            // downloaded flag, state name and saved position, in the order write puts them. A
            // count of 0 or less gives an empty map.
            for (int n = in.readInt(); n > 0; n--) {
                CacheItem item = map.obtain(in.readUTF());
                item.fileName = in.readUTF();
                item.downloaded = in.readBoolean();
                // valueOf throws IllegalArgumentException for an unknown state name, which
                // AudioCacheLoader reports as ERROR.
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.savedPosition = in.readInt();
            }
        }
        return map;
    }

    /**
     * Writes every entry (without the download progress) to the app's private files.
     */
    synchronized void write(Context context, String filename) throws IOException {
        // MODE_PRIVATE replaces the file; the method holds this map's lock, so obtain and merge
        // cannot add entries while they are iterated.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                // A null fileName is written as an empty string, so after read such an entry has
                // fileName "" instead of null; getPath returns "" for both.
                out.writeUTF(item.fileName != null ? item.fileName : "");
                out.writeBoolean(item.downloaded);
                out.writeUTF(item.state.name());
                out.writeInt(item.savedPosition);
            }
        }
    }

    /**
     * Returns the existing entry or stores a new one with CacheItem's defaults.
     */
    private synchronized CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * Adds the other map's entries to this one; where both hold a key, the other's entry wins.
     */
    public void merge(AudioCacheMap other) {
        // The other map is copied under its own lock, then the copy is put in under this lock, so
        // the two locks are never held at once and two maps merging into each other cannot
        // deadlock. The CacheItem objects are shared, not copied, so afterwards both maps hold the
        // same entries.
        if (other == null || other == this) return;
        Map<String, CacheItem> copy;
        synchronized (other) {
            copy = new HashMap<>(other.items);
        }
        synchronized (this) {
            items.putAll(copy);
        }
    }

    public synchronized boolean contains(String key) {
        return key != null && items.containsKey(key);
    }

    /**
     * The entry for key, or an empty one that is not in the map.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        // The fallback item is never put into the map, so a lookup never adds a key; getState and
        // isStored of an unknown key read its fields.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getState(String key) {
        return getItem(key).state;
    }

    /**
     * Creates the entry if needed and tells the status listener.
     */
    public void setState(String key, CacheItem.CacheState state) {
        // A null key or state is ignored and the listener is not told.
        if (key == null || state == null) return;
        obtain(key).state = state;
        // The field is read once into a local so that the null check and the call see the same
        // listener even if the field changes meanwhile.
        PendingTask.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStateChanged(key, state);
        }
    }

    public void setProgress(String key, int progress) {
        if (key != null) {
            obtain(key).progress = progress;
        }
    }

    public void setSavedPosition(String key, int positionMs) {
        if (key != null) {
            obtain(key).savedPosition = positionMs;
        }
    }

    public void setStored(String key, boolean stored) {
        if (key != null) {
            obtain(key).downloaded = stored;
        }
    }

    public synchronized boolean isStored(String key) {
        return getItem(key).downloaded;
    }

    /**
     * Records the cached file for key; only its name is kept, the directory is getDirectory.
     */
    public void setPath(String key, String path) {
        if (key != null) {
            // For example "/x/audio_cache/abc_song.mp3" keeps only "abc_song.mp3"; a null path
            // clears the file name.
            obtain(key).fileName = path != null ? new File(path).getName() : null;
        }
    }

    /**
     * The cached file's path for a key, or for a file name as CacheItem.fileName holds it; "" when
     * there is no file name.
     */
    public synchronized String getPath(String keyOrFileName) {
        if (keyOrFileName == null) return "";
        CacheItem item = items.get(keyOrFileName);
        // A key with an entry uses its stored name; any other string is taken as a file name
        // itself. A name containing '/' gives "", so the result always lies directly in
        // getDirectory, e.g. "abc_song.mp3" gives "<files>/audio_cache/abc_song.mp3".
        String name = item != null ? item.fileName : keyOrFileName;
        if (name == null || name.length() <= 0 || name.indexOf('/') >= 0) return "";
        return new File(getDirectory(), name).getPath();
    }

    public String getDirectory() {
        // Relies on AudioApplication.onCreate having run; the folder is not created here.
        return new File(AudioApplication.getContext().getFilesDir(), "audio_cache").getPath();
    }

    /**
     * A path in getDirectory for the URI: its hash keeps URIs with the same file name apart.
     */
    public String createPath(String uri) {
        // The name is the hashCode as eight hex digits, an underscore and the file name URLUtil
        // guesses from the URI, so two URIs ending in song.mp3 get different prefixes. A null uri
        // throws NullPointerException.
        String name = String.format(Locale.US, "%08x_%s", uri.hashCode(), URLUtil.guessFileName(uri, null, null));
        return new File(getDirectory(), name).getPath();
    }

    public interface MapDeleteListener {
        void onDeleted(String key, String path, boolean ok);
    }
}
