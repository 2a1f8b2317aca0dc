/*
 * Deletes only the first path passed to execute(), ignoring any others, and hands the boolean
 * result to the callback.
 */
package com.ixratec.muhammadtahaaljunayd;

import android.os.AsyncTask;

import java.io.File;

/** Deletes one file off the main thread and reports the result back on the main thread. */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

    public interface FileDeleteCallback {
        void onFinished(boolean deleted);
    }

    private final FileDeleteCallback callback;

    public FileDeleter(final FileDeleteCallback callback) { this.callback = callback; }

    @Override
    protected Boolean doInBackground(final String... paths) { return new File(paths[0]).delete(); }

    @Override
    protected void onPostExecute(final Boolean deleted) {
        // The callback must be non-null; false means the file was missing or could not be removed.
        callback.onFinished(deleted);
    }
}
