/*
 * Receives the status code and result object of a finished background job.
 */
package com.vallanor.bestnasheed;

/**
 * Receives the result of a BackgroundTask on the main thread.
 */
interface BackgroundTaskCallback {
    void onBackgroundTaskComplete(int status, Object result);
}
