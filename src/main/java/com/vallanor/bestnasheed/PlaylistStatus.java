/*
 * Lists the states of the playlist jobs for loading, expanding and saving, each with an
 * in-progress state and its outcomes.
 */
package com.vallanor.bestnasheed;

/**
 * The playlist manager's last status, kept in its preferences.
 */
enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
