/*
 * Runs File.delete on a background thread for the first path passed to execute, then gives its
 * result to the callback on the main thread.
 */
package com.vallanor.bestnasheed;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and reports whether it is gone on the main thread.
 */
final class FileDeleter extends AsyncTask<String, Void, Boolean> {

    interface DeleteCallback {
        void onDeleteResult(boolean success);
    }

    private final DeleteCallback callback;

    FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only paths[0] is used. The result is also false when the file did not exist.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onDeleteResult(success);
    }
}
