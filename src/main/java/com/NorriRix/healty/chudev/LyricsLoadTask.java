/*
 * Background tag reader. doInBackground points a new MediaMetadataRetriever at params[0], reads
 * artist, album and year through readTags, and frees the retriever on every path. onPostExecute
 * hands the TrackInfo, or null on failure, to the listener.
 */
package com.NorriRix.healty.chudev;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote audio file from its uri.
 */
public class LyricsLoadTask extends BaseFetchTask<String, TrackInfo> {

    private final TrackInfoListener listener;

    public LyricsLoadTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // This overload takes a network uri with request headers; the empty map sends none.
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // Unreachable or unreadable file: the dialog shows the item's own data.
            e.printStackTrace();
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        // Runs with null too, so the listener has to cope with a failed read. A cancelled task
        // never reaches it.
        listener.onTrackInfo(trackInfo);
    }
}
