package com.mivorio.dev614087.app1011986;

/**
 * Status of a playlist manager's most recent load, expansion or save. The managers store it by
 * name() in their preferences and send it in their broadcasts, so the names must not change.
 */
public enum PlaylistStatus {
    /**
     * The status is stored and broadcast by name(), so renaming a constant orphans statuses
     * already saved under the old name.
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
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
