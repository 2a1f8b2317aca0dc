/*
 * The stages of loading, expanding and saving a playlist, with UNKNOWN meaning no recorded status.
 */
package com.ixratec.muhammadtahaaljunayd;

/** Where a playlist manager's work stands; stored by name in the manager's preferences. */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
