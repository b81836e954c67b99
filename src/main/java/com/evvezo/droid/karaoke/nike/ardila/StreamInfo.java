/*
 * Plain holder of a stream's listener counts and bitrate, filled through its public fields; only
 * the song title is fixed when the object is built.
 */
package com.evvezo.droid.karaoke.nike.ardila;

/**
 * Figures of a Shoutcast stream's status page. {@link #empty()} stands for "no figures" and is
 * recognised by identity.
 */
public class StreamInfo {
    /**
     * Has an empty title and all figures 0; test for it with == empty(), since a parsed page with
     * the same values is a different object.
     */
    private static final StreamInfo EMPTY = new StreamInfo("");

    /** 0 offline, else online. */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** In kbps. */
    public int bitrate;
    private final String songTitle;

    StreamInfo(String songTitle) {
        this.songTitle = songTitle;
    }

    /** The song now playing; empty when unknown, never null. */
    public String getSongTitle() {
        return songTitle;
    }

    /** The one shared "no figures" instance. */
    public static StreamInfo empty() {
        return EMPTY;
    }
}
