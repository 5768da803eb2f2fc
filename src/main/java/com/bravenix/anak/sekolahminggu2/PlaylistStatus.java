/*
 * Lists every state that loading, expanding or saving a playlist can report, with UNKNOWN read
 * back before any state is stored.
 */
package com.bravenix.anak.sekolahminggu2;

// The states of PlaylistManager, stored by name so that its static getters can read them.
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
