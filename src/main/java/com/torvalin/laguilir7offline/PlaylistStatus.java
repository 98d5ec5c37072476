package com.torvalin.laguilir7offline;

/**
 * The state of the playlist manager's last load, expand or save, as stored in its preferences
 * and sent with its broadcasts.
 */
public enum PlaylistStatus {
    /**
     * Each operation has an in-progress constant followed by its possible outcomes.
     */
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    CANCELLED_EXPANDING,
    ERROR_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
