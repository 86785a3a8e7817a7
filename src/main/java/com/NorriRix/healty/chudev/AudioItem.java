/*
 * Carries one playlist track's text fields and TrackType, compares items by uri alone, and writes
 * itself to a Parcel field by field.
 */
package com.NorriRix.healty.chudev;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: a file in the screen's asset folder, a remote file or a live stream.
 * For an asset, uri is the file name inside the playlist's folder; otherwise it is the URL.
 */
public class AudioItem implements Parcelable {
    /**
     * The kind of an entry, parsed from the lower-case words of the track type arrays. PLAYLIST
     * entries are lists that the PlaylistExpander replaces with the tracks they name.
     */
    public enum TrackType {
        ASSET, REMOTE, STREAM, PLAYLIST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * A missing or empty word means an asset; an unknown word throws IllegalArgumentException.
         */
        static TrackType parse(String word) {
            // For example " Stream " trims and upper-cases to STREAM, while "podcast" throws;
            // Locale.ROOT keeps the upper-casing the same whatever the device language.
            if( word == null || word.trim().length() == 0 )
                return ASSET;
            return valueOf(word.trim().toUpperCase(Locale.ROOT));
        }
    }

    /**
     * NONE has a null uri, so isSameAs is false for it against any item; areSame(none(), none())
     * is true only through a == b.
     */
    private static final AudioItem NONE = new AudioItem(null, null, null, TrackType.ASSET);

    public String title;
    public String description;
    public String uri;
    public String album;
    public String artist;
    public String year;
    public String publisher;
    /**
     * Must not be null when the item is parcelled, because writeToParcel calls name() on it.
     */
    public TrackType trackType;

    public AudioItem(String title, String description, String uri, TrackType trackType) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.trackType = trackType;
    }

    /**
     * An item with no uri, which is the same as no other item.
     */
    public static AudioItem none() {
        return NONE;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // a == b makes two nulls the same; a null on just one side gives false.
        return a == b || (a != null && a.isSameAs(b));
    }

    public boolean isSameAs(AudioItem other) {
        // Only uri counts, so the same URL listed once as REMOTE and once as STREAM with other
        // titles is one item.
        return other != null && uri != null && uri.equals(other.uri);
    }

    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    /**
     * Remote files can be downloaded into the cache; live streams and assets cannot.
     */
    public boolean isCacheable() {
        return trackType == TrackType.REMOTE;
    }

    /**
     * Remote files and streams have a URL that means something to others.
     */
    public boolean hasShareableUri() {
        // Only ASSET is excluded, so a PLAYLIST entry with a uri also qualifies.
        return !isAsset() && uri != null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(uri);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        dest.writeString(publisher);
        // The type is written by name, so reordering the enum keeps parcels readable; the order of
        // writes has to match createFromParcel.
        dest.writeString(trackType.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Reads in the order writeToParcel wrote: title, description and uri go into the
            // constructor, with the type left null until its name, the last string, is read.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.publisher = in.readString();
            item.trackType = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
