/*
 * Names the stages and outcomes of loading, expanding and saving a playlist, plus UNKNOWN.
 */
package com.evvezo.droid.karaoke.nike.ardila;

/**
 * Status of a playlist manager's last job; stored by name and read back with valueOf.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
