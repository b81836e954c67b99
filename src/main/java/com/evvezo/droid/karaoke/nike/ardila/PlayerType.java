/*
 * Lists the player kinds; STREAM is the only one defined.
 */
package com.evvezo.droid.karaoke.nike.ardila;

/**
 * Player kinds; the ordinal travels in the PLAYER_TYPE extras (STREAM = 0).
 */
public enum PlayerType {
    STREAM
}
