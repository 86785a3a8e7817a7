/*
 * The package-private constructor means only code in this package creates instances, and the
 * fields cannot change afterwards; the year is kept as text.
 */
package com.NorriRix.healty.chudev;

/**
 * Tags read from an audio file. A tag the file lacks is null.
 */
public class TrackInfo {

    public final String artist;
    public final String album;
    public final String year;

    TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
