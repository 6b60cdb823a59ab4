/*
 * Names the states a playlist manager reports: in-progress, finished, failed and cancelled stages
 * of loading, expanding and saving, plus FRESH, STALE and NOT_FOUND for a saved list.
 */
package com.mivorio.dev841869.app994360;

/**
 * What a playlist manager is doing or last did. The names are stored in preferences and read back
 * with valueOf, so a constant must never be renamed.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    CANCELLED_EXPANDING,
    ERROR_EXPANDING,
    EXPANDED,
    SAVING,
    SAVED,
    ERROR_SAVING,
    FRESH,
    STALE,
    NOT_FOUND
}
