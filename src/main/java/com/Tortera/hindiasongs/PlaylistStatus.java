/*
 * Constants run in phase order: UNKNOWN, then loading, expanding and saving, each phase listing
 * its running state before its outcomes.
 */
package com.Tortera.hindiasongs;

/**
 * The state of a playlist manager's last request. The names are stored in shared preferences and
 * read back with valueOf, so they must not change.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
