/*
 * Holds what the cache knows about one file: whether it is cached, where, its status and its
 * progress, with one shared blank instance for untracked files.
 */
package com.evvezo.droid.karaoke.nike.ardila;

/**
 * One tracked audio file of the cache, keyed by its URI in AudioCacheMap.
 */
public class CacheItem {
    /**
     * Download states and the playback states of a cached file share this one enum.
     */
    public enum Status { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    private static final CacheItem EMPTY = new CacheItem();

    public boolean cached;
    /** Absolute path of the downloaded file. */
    public String fileName = "";
    public Status status = Status.NONE;
    public int progress;

    /** The shared item returned for anything untracked; never written. */
    public static CacheItem empty() {
        return EMPTY;
    }
}
