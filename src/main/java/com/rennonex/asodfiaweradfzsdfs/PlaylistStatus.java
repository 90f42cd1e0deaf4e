package com.rennonex.asodfiaweradfzsdfs;

/**
 * The status of a playlist manager's work on its playlist, as the managers store it and broadcast
 * it: loading the saved file, expanding the playlist, and saving it.
 */
public enum PlaylistStatus {
    /** No work has been done yet. */
    UNKNOWN,
    /** The saved file is being loaded. */
    LOADING,
    /** The saved file was loaded and is younger than the maximum age. */
    FRESH,
    /** The saved file is older than the maximum age. */
    STALE,
    /** There is no saved file. */
    NOT_FOUND,
    /** The saved file could not be read. */
    ERROR_LOADING,
    /** Loading was cancelled. */
    CANCELLED_LOADING,
    /** The playlist is being expanded. */
    EXPANDING,
    /** The playlist was expanded. */
    EXPANDED,
    /** The playlist could not be expanded. */
    ERROR_EXPANDING,
    /** Expanding was cancelled. */
    CANCELLED_EXPANDING,
    /** The playlist is being saved. */
    SAVING,
    /** The playlist was saved. */
    SAVED,
    /** The playlist could not be saved. */
    ERROR_SAVING
}
