/*
 * Declares the calls a bound screen makes on the audio cache: per-key progress, status and
 * downloaded-flag updates, plus lookups of item, tracking state and file path.
 */
package com.evvezo.droid.karaoke.nike.ardila;

/**
 * What a bound screen asks of the audio cache; AudioCacheService implements it.
 */
public interface AudioCacheApi {
    interface StatusListener {
        /**
         * AudioCacheMap calls this only when a key's status really changes, never for a repeated
         * equal status, and outside its lock.
         */
        void onStatusChanged(String key, CacheItem.Status newValue);
    }

    /** Stores a position in bytes for the item. */
    void updateProgress(String key, int bytes);

    void setItemStatus(String key, CacheItem.Status status);

    void setDownloadedFlag(String key, boolean downloaded);

    /** Never null: an empty item when nothing is tracked. */
    CacheItem getCacheItem(String key);

    boolean isTracked(String key);

    boolean isDownloaded(String key);

    /** The full path of the cached file. */
    String getFilePath(String key);
}
