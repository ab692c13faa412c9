package com.evnotro.nickyjamnewsongs;

/**
 * Status of a PlaylistManager. The names are stored in shared preferences ("STATUS") and sent as
 * the STATUS extra, and read back with valueOf, so they must not be renamed.
 * <p>LOADING ends in FRESH, STALE, NOT_FOUND, ERROR_LOADING or CANCELLED_LOADING; EXPANDING in
 * EXPANDED, ERROR_EXPANDING or CANCELLED_EXPANDING; SAVING in SAVED or ERROR_SAVING.</p>
 */
public enum PlaylistStatus {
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
