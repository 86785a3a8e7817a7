/*
 * A background fetch that feeds one asset descriptor to MediaMetadataRetriever, turns the tags
 * into a TrackInfo with readTags, and delivers the result to the TrackInfoListener given at
 * construction; null signals a failed read.
 */
package com.NorriRix.healty.chudev;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset through its file descriptor, which it closes.
 */
public class ArtworkLoadTask extends BaseFetchTask<AssetFileDescriptor, TrackInfo> {

    private final TrackInfoListener listener;

    public ArtworkLoadTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... params) {
        // Only the first descriptor is used; offset and length select the asset's bytes inside the
        // file the descriptor opens.
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // Not a file the retriever can read: the dialog shows the item's own data.
            e.printStackTrace();
            return null;
        } finally {
            release(retriever);
            try {
                afd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        // The listener also receives null after a failure.
        listener.onTrackInfo(trackInfo);
    }
}
