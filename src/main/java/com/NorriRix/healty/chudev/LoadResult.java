/*
 * Plain holder that the status-page parser fills field by field. A new instance has every figure 0
 * and an empty title, which is also what the shared empty() instance carries.
 */
package com.NorriRix.healty.chudev;

/**
 * The figures a SHOUTCAST server reports for a live stream on its status page (/7.html).
 */
public class LoadResult {

    /**
     * Every caller of empty() gets this same object, so setting one of its package-visible fields
     * would change it for all of them.
     */
    private static final LoadResult EMPTY = new LoadResult();

    /** Non-zero when the server reports the stream as up. */
    int serverStatus;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    /** In kbit/s, as the server reports it. */
    int bitrate;
    String songTitle = "";

    /**
     * The one result that stands for "nothing fetched". Callers compare it by reference.
     */
    public static LoadResult empty() {
        return EMPTY;
    }

    /**
     * Never null; empty when the server names no song.
     */
    public String getSongTitle() {
        return songTitle;
    }
}
