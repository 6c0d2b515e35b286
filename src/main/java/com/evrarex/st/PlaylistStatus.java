/*
 * Lists the stages a playlist load, expand and save can be in, each stage with its own error and
 * cancel state.
 */
package com.evrarex.st;

/**
 * Progress of Audio590395_PlaylistManager, kept in its shared preferences by name.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    STALE,
    FRESH,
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
