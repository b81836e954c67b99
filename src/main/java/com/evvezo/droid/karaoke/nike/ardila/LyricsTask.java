/*
 * Runs TrackInfoTask's readTags on the first URI in the background step and passes the TrackInfo
 * it returns, unchanged, to the callback when the task finishes.
 */
package com.evvezo.droid.karaoke.nike.ardila;

/**
 * Reads the tags of a remote audio file (the name is historic: no lyrics are fetched).
 */
public class LyricsTask extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoCallback callback;

    public LyricsTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        return readTags(null, uris[0]);
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
