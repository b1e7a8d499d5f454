/*
 * Covers loading, expanding and saving, each with in-progress, done and error values, plus
 * cancelled values for loading and expanding.
 */
package com.fenvania.bestpopularsongs_fenvania;

/**
 * The last state of a playlist manager's work, stored by name in its preferences and sent by
 * name in its broadcasts.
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
