/*
 * AsyncTask that deletes paths in doInBackground and hands one combined result to an optional
 * callback in onPostExecute.
 */
package com.mivorio.dev137436.app443710;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files off the UI thread and reports on the UI thread whether all were
 * deleted.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        /**
         * Runs on the UI thread. False if any file could not be deleted, or if no path was given.
         */
        void onDeleteResult(boolean result);
    }

    private final DeleteCallback callback;

    public DeleteFileTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // No paths at all start and end as false.
        boolean result = paths.length > 0;
        for (String path : paths) {
            // Every file is tried, even after one fails.
            result = new File(path).delete() && result;
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // A null callback is allowed; the files are still deleted.
        if (callback != null) {
            callback.onDeleteResult(result);
        }
    }
}
