/*
 * Background task that reads tags from the first asset descriptor through readTags and hands
 * whatever that returns to the callback in onPostExecute. The descriptor is closed in a finally
 * block, even when reading throws.
 */
package com.evvezo.droid.karaoke.nike.ardila;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/**
 * Reads the tags of an asset opened with AssetManager.openFd, then closes the descriptor.
 */
public class ArtworkTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoCallback callback;

    public ArtworkTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... fds) {
        try {
            return readTags(fds[0], null);
        } finally {
            try {
                // Close errors are swallowed so that they cannot replace the tag result or its
                // exception.
                fds[0].close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
