/*
 * Deletes the files in doInBackground and passes the combined result to the callback in
 * onPostExecute. With a null callback the result is dropped.
 */
package com.NorriRix.healty.chudev;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and reports on the main thread whether it was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Starts false when no path is given, so an empty call reports failure. Each path then
        // ANDs in its own result: with two paths where the second is missing, the result is false.
        boolean deleted = paths.length > 0;
        for (String path : paths) {
            // Every path is still tried after an earlier failure, because &= evaluates its right
            // side each time.
            deleted &= path != null && new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        if (callback != null) {
            callback.onDeleted(deleted);
        }
    }

    public interface DeleteCallback {
        void onDeleted(boolean status);
    }
}
