/*
 * Holds one screen's tracks with a current index and, while shuffling, a play order. next() and
 * previous() move through the tracks and respect the repeat and shuffle modes. PlaylistExpander
 * builds an instance from resource arrays, fetching M3U lists over HTTP for PLAYLIST entries.
 * PlaylistLoader turns an instance into JSON in the app's private files and back. The index and
 * the order are guarded by the instance's monitor; the modes are volatile and are set without the
 * lock.
 */
package com.NorriRix.healty.chudev;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one screen with its play position and modes. A playlist is made by a
 * PlaylistExpander (from the resource arrays) or read back by a PlaylistLoader (JSON in the app's
 * files folder); the managers hand it from their worker thread to the screens, so the index and
 * the shuffle order are changed under the playlist's lock.
 */
public class Playlist {
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * MANUAL: the user asked for the next track. END_OF_TRACK: the current track ended.
     */
    public enum AdvanceReason { MANUAL, END_OF_TRACK }

    public enum PlaylistSource { AUTOMATIC }

    public String id;
    /** Asset folder; an asset item is opened as folder + "/" + uri. */
    public String folder;
    /**
     * Volatile, so a mode set outside the lock is seen by the next step() taken on another thread.
     */
    public volatile RepeatMode repeatMode = RepeatMode.OFF;
    public volatile ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public volatile AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    public PlaylistSource source;
    public String ownerClassName;
    public String description, imagePath, author, createdAt, version, date, name, title, subtitle, year, comment;
    /**
     * Starts as an immutable empty list, so size() is 0 and adding would throw until a builder or
     * loader assigns a real list.
     */
    public List<AudioItem> tracks = Collections.emptyList();
    /** The resource arrays the tracks were made from. */
    public String[] trackFiles, trackTitles, trackTypes;

    /**
     * -1 means there is no current track. setCurrentIndex only ever stores -1 or an index that is
     * valid when it is set.
     */
    private int currentIndex = -1;
    /** Play order while shuffling: order[n] is the track index played n-th; null = not shuffled. */
    private int[] order;

    /**
     * True when a track type names a list that expands into tracks, so the playlist is loaded
     * from its saved file or expanded by the manager instead of being built on the main thread.
     */
    static boolean isExpandable(Context context, int typesRes, int filesRes) {
        // Only indexes present in both arrays are checked, and the first PLAYLIST type ends the
        // scan.
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesRes);
        String[] files = res.getStringArray(filesRes);
        for( int i = 0; i < types.length && i < files.length; i++ ) {
            if( AudioItem.TrackType.parse(types[i]) == AudioItem.TrackType.PLAYLIST )
                return true;
        }
        return false;
    }

    /**
     * Nothing is shared between playlists beyond what they hold themselves, so there is nothing
     * to bring up to date.
     */
    static void syncState() {
    }

    public int size() {
        return tracks.size();
    }

    /**
     * The same list of the same screen, possibly in another version (ids are stable per screen).
     */
    public boolean isSameAs(Playlist other) {
        // Identity is by id alone. A playlist with a null id is never the same as any playlist,
        // not even itself.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * The same list holding the same tracks in the same places.
     */
    public boolean isEqualTo(Playlist other) {
        // Shortcut for the same object; it also makes a null-id playlist equal to itself, which
        // isSameAs alone would deny.
        if( other == this )
            return true;
        if( !isSameAs(other) || other.size() != size() )
            return false;
        for( int i = 0; i < size(); i++ ) {
            // Compares position by position through AudioItem.areSame, so the same tracks in
            // another order are not equal.
            if( !AudioItem.areSame(getItem(i), other.getItem(i)) )
                return false;
        }
        return true;
    }

    /**
     * Two unshuffled playlists, both with a null order, count as having the same order, since
     * Arrays.equals treats two nulls as equal.
     */
    public synchronized boolean hasSameOrder(Playlist other) {
        return other != null && Arrays.equals(order, other.getOrder());
    }

    private synchronized int[] getOrder() {
        return order;
    }

    /**
     * Draws a new play order; the track that is current now is played first.
     */
    public synchronized void shuffle() {
        // Example with 5 tracks and current 2: indices 0, 1, 3 and 4 are shuffled, say to 3, 0, 4,
        // 1, then 2 is put in front, giving the order 2, 3, 0, 4, 1.
        List<Integer> indices = new ArrayList<>();
        for( int i = 0; i < size(); i++ ) {
            if( i != currentIndex )
                indices.add(i);
        }
        Collections.shuffle(indices);
        // With no valid current track, all indices are shuffled and none is moved to the front.
        if( isValidIndex(currentIndex) )
            indices.add(0, currentIndex);
        // The order always has size() entries at this point; step() compares that length with
        // size() to redraw the order after the track list changes length.
        order = new int[indices.size()];
        for( int i = 0; i < order.length; i++ )
            order[i] = indices.get(i);
    }

    public synchronized void setCurrentIndex(int index) {
        // An out-of-range index, which includes every index on an empty list, clears the current
        // track to -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public synchronized int getCurrentIndex() {
        return currentIndex;
    }

    public boolean isCurrentIndex(int position) {
        // The -1 check keeps position -1 from counting as current when there is no current track.
        return position != -1 && position == getCurrentIndex();
    }

    /**
     * Null when there is no current track, since getItem maps invalid indexes to null.
     */
    public AudioItem getCurrentItem() {
        return getItem(getCurrentIndex());
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? tracks.get(index) : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public int indexOf(AudioItem item) {
        // Matches through AudioItem.equals, not areSame.
        return tracks.indexOf(item);
    }

    public int indexOfUri(String uri) {
        // A null uri ends the loop at once and returns -1. When several tracks share a uri, the
        // first one wins.
        for( int i = 0; uri != null && i < size(); i++ ) {
            if( uri.equals(tracks.get(i).uri) )
                return i;
        }
        return -1;
    }

    public String getCacheKey(int position) {
        // A track's key is its uri; a position with no track gives null.
        AudioItem item = getItem(position);
        return item != null ? item.uri : null;
    }

    /**
     * Moves to the track before the current one in play order, from the first to the last.
     */
    public synchronized void previous() {
        // Always wraps: from the first track in play order it moves to the last, and with no
        // current track it lands on the last as well.
        step(-1, true);
    }

    /**
     * Moves to the next track in play order. A track that ended is repeated with ONE_TRACK; at the
     * end of the list it wraps for ALL_TRACKS or a manual step. Returns false when the list ended
     * (or is empty) and the index stays where it was.
     */
    public synchronized boolean next(AdvanceReason reason) {
        // Repeating one track leaves the index unchanged and only reports whether there is a
        // current track to play again.
        if( reason == AdvanceReason.END_OF_TRACK && repeatMode == RepeatMode.ONE_TRACK )
            return isValidIndex(currentIndex);
        // Example with 3 tracks, current 2 and repeat OFF: END_OF_TRACK returns false and keeps 2,
        // while MANUAL wraps to 0.
        return step(1, reason == AdvanceReason.MANUAL || repeatMode == RepeatMode.ALL_TRACKS);
    }

    /**
     * Moves delta places through play order, which is the shuffle order while shuffling and list
     * order otherwise. Callers hold the lock through their synchronized methods.
     */
    private boolean step(int delta, boolean wrap) {
        int count = size();
        if( count == 0 )
            return false;
        boolean shuffled = shuffleMode == ShuffleMode.SHUFFLE;
        // A missing order, or one left from a list of another length, is redrawn before use;
        // redrawing also puts the current track first.
        if( shuffled && (order == null || order.length != count) )
            shuffle();
        // With no current track, a step forward starts at the first and a step back at the last.
        int place = delta > 0 ? -1 : count;
        // Finds the current track's place in play order. With no current track the loop does not
        // run, and place keeps its start value.
        for( int i = 0; i < count && isValidIndex(currentIndex); i++ ) {
            if( (shuffled ? order[i] : i) == currentIndex )
                place = i;
        }
        // Example with 4 tracks, unshuffled, current 3 and delta +1: place becomes 4. With wrap it
        // becomes (4+4)%4 = 0; without wrap false is returned and currentIndex stays 3.
        place += delta;
        if( place < 0 || place >= count ) {
            if( !wrap )
                return false;
            // Adding count before the modulo keeps a step back from place -1 positive: (-1+4)%4 =
            // 3.
            place = (place + count) % count;
        }
        // While shuffling, the place is turned back into a track index through order.
        currentIndex = shuffled ? order[place] : place;
        return true;
    }

    /**
     * Builds a playlist from resource arrays, fetching the tracks of each PLAYLIST entry (an M3U
     * list) over HTTP. Entries beginning with "/" are paths on R.string.content_server. A failed
     * fetch makes build() return null; cancel() stops a fetch in progress.
     */
    public static class PlaylistExpander {
        /**
         * Lifecycle of addTracks: PENDING before it starts, RUNNING while it builds, and DONE
         * afterwards, even after a failure or cancel.
         */
        private static final int PENDING = 0, RUNNING = 1, DONE = 2;

        public String folder;
        public PlaylistSource source;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        public String description, imagePath, author, createdAt, version, date, name, title, subtitle, year, comment;
        public List<AudioItem> tracks;
        public String[] trackFiles, trackTitles, trackTypes;
        /** Resolves "/" paths against the content server; the managers pass themselves. */
        public Context context;

        private final String id;
        private volatile int state = PENDING;
        /**
         * Volatile so that cancel() on another thread is seen by the loop in addTracks and by
         * fetchList.
         */
        private volatile boolean cancelled = false;
        /**
         * Set by any fetch failure, including one caused by cancel(); build() then returns null.
         */
        private boolean failed = false;
        /**
         * The connection of the fetch in progress, or null between fetches, so cancel() from
         * another thread can disconnect it.
         */
        private volatile HttpURLConnection connection;

        public PlaylistExpander(Context context) {
            this.context = context;
            // Without an id, build() names the playlist after ownerClassName.
            this.id = null;
        }

        /**
         * No context is set here, so paths beginning with "/" stay unresolved unless context is
         * assigned before addTracks.
         */
        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistExpander fromResources(Context context, int filesRes, int titlesRes,
                int descriptionsRes, int typesRes) {
            this.context = context;
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesRes), res.getStringArray(titlesRes),
                    res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                String[] types) {
            state = RUNNING;
            // Tracks from earlier calls are kept, so several addTracks calls append to one list.
            List<AudioItem> list = tracks != null ? new ArrayList<>(tracks) : new ArrayList<AudioItem>();
            try {
                // A cancel stops the loop at the next entry; the items built so far are still
                // stored.
                for( int i = 0; i < files.length && !cancelled; i++ ) {
                    // A missing title, description or type for an index becomes null, and a null
                    // type is passed to TrackType.parse as it is.
                    String trackTitle = i < titles.length ? titles[i] : null;
                    String trackDescription = i < descriptions.length ? descriptions[i] : null;
                    AudioItem.TrackType type = AudioItem.TrackType.parse(i < types.length ? types[i] : null);
                    String uri = files[i];
                    // Only with a context is the R.string.content_server value put in front of the
                    // path; without one the bare path is used.
                    if( uri.startsWith("/") && context != null )
                        uri = context.getString(R.string.content_server) + uri;
                    // A PLAYLIST entry is replaced by the tracks of the list it names. Its own
                    // title is dropped, and its description is given to each of those tracks.
                    if( type == AudioItem.TrackType.PLAYLIST )
                        list.addAll(fetchList(uri, trackDescription));
                    else
                        list.add(new AudioItem(trackTitle, trackDescription, uri, type));
                }
            }
            catch( IOException e ) {
                // A failure caused by cancel() is not logged, but both kinds of failure mark the
                // expander failed.
                if( !cancelled )
                    e.printStackTrace();
                failed = true;
            }
            // The three arrays are stored as given, so a PLAYLIST entry has one slot in them while
            // tracks may hold many items for it.
            tracks = list;
            trackFiles = files;
            trackTitles = titles;
            trackTypes = types;
            state = DONE;
            return this;
        }

        /**
         * Reads an M3U list: "#EXTINF:seconds,title" names the next entry, a length of -1 marks a
         * live stream, and entries are URLs relative to the list's own.
         */
        private List<AudioItem> fetchList(String uri, String description) throws IOException {
            List<AudioItem> items = new ArrayList<>();
            URL base = new URL(uri);
            HttpURLConnection conn = (HttpURLConnection) base.openConnection();
            // Published before the timeouts and the request, so a cancel() that comes in between
            // can disconnect it.
            connection = conn;
            try {
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                // Checked after publishing, so a cancel() that ran before the connection was
                // stored, and found nothing to disconnect, still stops this fetch.
                if( cancelled )
                    throw new IOException("cancelled");
                // Any answer but 200 fails the whole expansion.
                if( conn.getResponseCode() != HttpURLConnection.HTTP_OK )
                    throw new IOException("HTTP " + conn.getResponseCode() + " for " + uri);
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));
                String line, entryTitle = null;
                boolean live = false;
                while( (line = reader.readLine()) != null ) {
                    line = line.trim();
                    if( line.startsWith("#EXTINF:") ) {
                        int comma = line.indexOf(',');
                        // The text between "#EXTINF:" (8 characters) and the first comma is the
                        // length: "#EXTINF:-1,Radio" gives "-1" and the title "Radio".
                        String seconds = comma > 0 ? line.substring(8, comma).trim() : line.substring(8).trim();
                        // Only the sign is looked at: any length beginning with "-" marks the next
                        // entry as live.
                        live = seconds.startsWith("-");
                        entryTitle = comma > 0 ? line.substring(comma + 1).trim() : null;
                    }
                    else if( line.length() > 0 && !line.startsWith("#") ) {
                        String entry = new URL(base, line).toString();
                        // Without a title from an #EXTINF line, the last path segment names the
                        // entry, e.g. "b.mp3".
                        if( entryTitle == null )
                            entryTitle = entry.substring(entry.lastIndexOf('/') + 1);
                        items.add(new AudioItem(entryTitle, description, entry,
                                live ? AudioItem.TrackType.STREAM : AudioItem.TrackType.REMOTE));
                        // Resetting both makes one #EXTINF line apply to the next entry only.
                        entryTitle = null;
                        live = false;
                    }
                }
            }
            finally {
                // Cleared before disconnecting, so a later cancel() does not touch a finished
                // connection.
                connection = null;
                conn.disconnect();
            }
            return items;
        }

        /**
         * The playlist, or null when a list could not be fetched. Without tracks it is an empty
         * list carrying the modes, folder and owner; its id (given, else the owner's class name)
         * stays the same through expanding.
         */
        public Playlist build() {
            // Any fetch failure discards every track, even those that did load.
            if( failed )
                return null;
            Playlist p = new Playlist();
            p.id = id != null ? id : ownerClassName;
            p.folder = folder;
            p.source = source;
            p.shuffleMode = shuffleMode;
            p.repeatMode = repeatMode;
            p.ownerClassName = ownerClassName;
            p.description = description;
            p.imagePath = imagePath;
            p.author = author;
            p.createdAt = createdAt;
            p.version = version;
            p.date = date;
            p.name = name;
            p.title = title;
            p.subtitle = subtitle;
            p.year = year;
            p.comment = comment;
            // The track list is copied, so later addTracks calls do not change a playlist already
            // built; the string arrays are shared.
            p.tracks = tracks != null ? new ArrayList<>(tracks) : new ArrayList<AudioItem>();
            p.trackFiles = trackFiles;
            p.trackTitles = trackTitles;
            p.trackTypes = trackTypes;
            // The first track becomes current, or -1 when there are no tracks.
            p.setCurrentIndex(0);
            return p;
        }

        public boolean isRunning() {
            return state == RUNNING;
        }

        public boolean isPending() {
            return state == PENDING;
        }

        public void cancel() {
            // The flag is set before the disconnect so that a fetch which has not yet stored its
            // connection still sees the cancel.
            cancelled = true;
            HttpURLConnection conn = connection;
            if( conn != null )
                conn.disconnect();
        }

        public boolean isCancelled() {
            return cancelled;
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's files folder. timestamp is the file's
     * modification time (ms since 1970); cancelMode stops a read in progress.
     */
    public static class PlaylistLoader {
        public enum CancelMode { NONE, CANCELLED }

        /**
         * FIELDS is matched by index with the values arrays in toPlaylist and write, so a new
         * field has to go at the same place in all three.
         */
        private static final String[] FIELDS = { "id", "folder", "ownerClassName", "description",
                "imagePath", "author", "createdAt", "version", "date", "name", "title", "subtitle",
                "year", "comment" };
        /**
         * Matched by index with the item values in toPlaylist and write in the same way.
         */
        private static final String[] ITEM_FIELDS = { "title", "description", "uri", "album",
                "artist", "year", "publisher" };

        /**
         * Checked between buffer reads in load(), so setting it from another thread stops a read
         * early.
         */
        public volatile CancelMode cancelMode = CancelMode.NONE;
        public long timestamp;

        private final Playlist playlist;
        /**
         * The raw JSON read by load(); toPlaylist needs load() to have run first.
         */
        private String text;
        private volatile boolean loading = false, saving = false, failed = false;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file; a missing one throws FileNotFoundException.
         */
        public void load(Context c, String filename) throws IOException {
            loading = true;
            // openFileInput reads from the app's private files folder, the same place write()
            // stores the file under the same name.
            try( InputStream in = c.openFileInput(filename) ) {
                // Taken after the file has opened, so a missing file throws first and timestamp
                // keeps its old value.
                timestamp = c.getFileStreamPath(filename).lastModified();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                // A cancelled read stops early but still sets text to what was read so far.
                while( !isCancelled() && (n = in.read(buffer)) != -1 )
                    out.write(buffer, 0, n);
                text = out.toString("UTF-8");
            }
            catch( IOException e ) {
                failed = true;
                throw e;
            }
            finally {
                loading = false;
            }
        }

        /**
         * The playlist read by load(); a file that is not a playlist throws IOException.
         */
        public Playlist toPlaylist(Context c) throws IOException {
            try {
                JSONObject json = new JSONObject(text);
                String[] values = new String[FIELDS.length];
                // An absent key becomes null, which matches write(), where a null value leaves the
                // key out.
                for( int i = 0; i < FIELDS.length; i++ )
                    values[i] = json.has(FIELDS[i]) ? json.getString(FIELDS[i]) : null;
                Playlist p = new Playlist();
                p.id = values[0];
                p.folder = values[1];
                p.ownerClassName = values[2];
                p.description = values[3];
                p.imagePath = values[4];
                p.author = values[5];
                p.createdAt = values[6];
                p.version = values[7];
                p.date = values[8];
                p.name = values[9];
                p.title = values[10];
                p.subtitle = values[11];
                p.year = values[12];
                p.comment = values[13];
                // source is optional. repeatMode, shuffleMode and tracks are required, and a
                // missing one throws JSONException, which is reported as not a playlist.
                if( json.has("source") )
                    p.source = PlaylistSource.valueOf(json.getString("source"));
                // An unknown enum name throws IllegalArgumentException, which is also turned into
                // the IOException below.
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                p.trackFiles = readStrings(json, "trackFiles");
                p.trackTitles = readStrings(json, "trackTitles");
                p.trackTypes = readStrings(json, "trackTypes");
                JSONArray items = json.getJSONArray("tracks");
                p.tracks = new ArrayList<>();
                for( int i = 0; i < items.length(); i++ ) {
                    JSONObject o = items.getJSONObject(i);
                    String[] v = new String[ITEM_FIELDS.length];
                    for( int k = 0; k < v.length; k++ )
                        v[k] = o.has(ITEM_FIELDS[k]) ? o.getString(ITEM_FIELDS[k]) : null;
                    // Every item needs a trackType that names a TrackType constant.
                    AudioItem item = new AudioItem(v[0], v[1], v[2], AudioItem.TrackType.valueOf(o.getString("trackType")));
                    item.album = v[3];
                    item.artist = v[4];
                    item.year = v[5];
                    item.publisher = v[6];
                    p.tracks.add(item);
                }
                // A saved index that is no longer valid for the tracks clears the current track to
                // -1. A file without the key starts at the first track.
                p.setCurrentIndex(json.optInt("currentIndex", 0));
                return p;
            }
            catch( JSONException | IllegalArgumentException | NullPointerException e ) {
                // Any parse or enum error marks the loader failed and is rethrown as one
                // IOException with the cause attached.
                failed = true;
                throw new IOException("Not a playlist file", e);
            }
        }

        /**
         * Writes the playlist given to the constructor. A save is left to finish when cancelled.
         */
        public void write(Context c, String filename) throws IOException {
            saving = true;
            try {
                Playlist p = playlist;
                String[] values = { p.id, p.folder, p.ownerClassName, p.description, p.imagePath,
                        p.author, p.createdAt, p.version, p.date, p.name, p.title, p.subtitle,
                        p.year, p.comment };
                JSONObject json = new JSONObject();
                // Putting a null value removes the key instead of storing JSON null, so toPlaylist
                // reads it back as null.
                for( int i = 0; i < FIELDS.length; i++ )
                    json.put(FIELDS[i], values[i]);
                json.put("source", p.source != null ? p.source.name() : null);
                json.put("repeatMode", p.repeatMode.name());
                json.put("shuffleMode", p.shuffleMode.name());
                json.put("currentIndex", p.getCurrentIndex());
                json.put("trackFiles", writeStrings(p.trackFiles));
                json.put("trackTitles", writeStrings(p.trackTitles));
                json.put("trackTypes", writeStrings(p.trackTypes));
                JSONArray items = new JSONArray();
                for( AudioItem item : p.tracks ) {
                    String[] v = { item.title, item.description, item.uri, item.album,
                            item.artist, item.year, item.publisher };
                    JSONObject o = new JSONObject();
                    for( int k = 0; k < v.length; k++ )
                        o.put(ITEM_FIELDS[k], v[k]);
                    o.put("trackType", item.trackType.name());
                    items.put(o);
                }
                json.put("tracks", items);
                // MODE_PRIVATE replaces any earlier file of that name in the private files folder
                // that load() reads from.
                try( OutputStream out = c.openFileOutput(filename, Context.MODE_PRIVATE) ) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            catch( JSONException e ) {
                // JSON errors are wrapped so that callers only deal with IOException.
                failed = true;
                throw new IOException(e);
            }
            catch( IOException e ) {
                failed = true;
                throw e;
            }
            finally {
                // Cleared on every path, so isSaving() turns false after a failed write too.
                saving = false;
            }
        }

        private static String[] readStrings(JSONObject json, String key) throws JSONException {
            // A missing key, or one that does not hold an array, gives null, which matches
            // writeStrings for a null array.
            JSONArray array = json.optJSONArray(key);
            if( array == null )
                return null;
            String[] strings = new String[array.length()];
            for( int i = 0; i < strings.length; i++ )
                strings[i] = array.getString(i);
            return strings;
        }

        private static JSONArray writeStrings(String[] strings) {
            // A null array is put as a null value, which leaves the key out of the file.
            return strings != null ? new JSONArray(Arrays.asList(strings)) : null;
        }

        public boolean isCancelled() {
            return cancelMode == CancelMode.CANCELLED;
        }

        public boolean hasFailed() {
            // Never reset once set, so another attempt needs a new loader.
            return failed;
        }

        public boolean isLoading() {
            return loading;
        }

        public boolean isSaving() {
            return saving;
        }
    }
}
