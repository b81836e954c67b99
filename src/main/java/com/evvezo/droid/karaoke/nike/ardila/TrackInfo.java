/*
 * Plain record of a track's artist, album and year as readTags fills it.
 */
package com.evvezo.droid.karaoke.nike.ardila;

/**
 * Tags read from an audio file; the Strings are empty, not null, when a tag is missing.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
}
