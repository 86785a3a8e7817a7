/*
 * Values fall into groups by job: loading ends FRESH, STALE, NOT_FOUND, in error or cancelled,
 * while expanding and saving each have running, done and error values.
 */
package com.NorriRix.healty.chudev;

/**
 * State of a playlist manager's last job, persisted by the managers under "STATUS".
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
