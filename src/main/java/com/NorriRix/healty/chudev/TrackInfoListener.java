package com.NorriRix.healty.chudev;

/**
 * Receives the tags read by ArtworkLoadTask or LyricsLoadTask, on the main thread.
 */
public interface TrackInfoListener {

    /**
     * trackInfo is null when the file could not be read.
     */
    void onTrackInfo(TrackInfo trackInfo);
}
