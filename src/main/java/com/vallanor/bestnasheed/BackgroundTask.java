/*
 * Base for jobs run off the main thread. A subclass does its work in doInBackground, sets status
 * when it fails and returns a result. onPostExecute then passes both status and result to the
 * callback on the main thread.
 */
package com.vallanor.bestnasheed;

import android.os.AsyncTask;

/**
 * Work off the main thread whose status and result go to a callback on the main thread.
 */
abstract class BackgroundTask<P> extends AsyncTask<P, Void, Object> {

    static final int STATUS_OK = 0;

    private final BackgroundTaskCallback callback;
    /** Set by the work; STATUS_OK unless it failed. */
    protected volatile int status = STATUS_OK;

    BackgroundTask(BackgroundTaskCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(Object result) {
        if (callback != null) {
            callback.onBackgroundTaskComplete(status, result);
        }
    }
}
