package com.evvezo.droid.karaoke.nike.ardila;

/**
 * Receives the result of an {@link ArtworkTask} or {@link LyricsTask} on the main thread.
 */
public interface TrackInfoCallback {
    /** @param info the track's tags, or null when nothing was found */
    void onTrackInfo(TrackInfo info);
}
