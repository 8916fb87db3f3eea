package com.gartatix.luisfonsi;

/**
 * The status of a playlist manager, kept in its preferences.
 */
public enum LoadStatus {
    UNKNOWN,
    /**
     * Each phase has its constants: loading, expanding and saving, each with its own outcomes.
     */
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
