/*
 * Base class for background lookups. A subclass does its fetch in doInBackground and passes the
 * result on in onPostExecute. It uses the two static helpers to read a retriever's tags and to
 * free the retriever afterwards.
 */
package com.NorriRix.healty.chudev;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A track-info lookup. It runs in the background and hands its result to its listener in
 * onPostExecute, on the main thread; a cancelled task hands back nothing.
 */
public abstract class BaseFetchTask<P, R> extends AsyncTask<P, Void, R> {

    /**
     * Reads artist, album and year from a retriever whose data source is set.
     */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
    }

    /**
     * Frees the retriever. An IOException from release is only logged, so a subclass can call this
     * in a finally block without a catch of its own.
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
