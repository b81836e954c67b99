/*
 * Base class for the AsyncTasks that look up track details; subclasses do the work and can call
 * readTags from the background step. readTags points a MediaMetadataRetriever at either an asset's
 * slice of its file or a remote URI, reads each tag through tag(), and fills in artist and year
 * from fallback tags.
 */
package com.evvezo.droid.karaoke.nike.ardila;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Common type of the track-info lookups the screens keep and cancel. Results are delivered from
 * onPostExecute; a cancelled task delivers nothing.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * Reads artist (else album artist), album and year (else the first four chars of the date) of
     * the asset fd, or of the remote uri when fd is null. Null when none is tagged or on error.
     */
    protected static TrackInfo readTags(AssetFileDescriptor fd, String uri) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (fd != null)
                retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            else
                retriever.setDataSource(uri, new HashMap<String, String>());
            TrackInfo info = new TrackInfo();
            info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
            if (info.artist.isEmpty())
                info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
            info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
            if (info.year.isEmpty()) {
                String date = tag(retriever, MediaMetadataRetriever.METADATA_KEY_DATE);
                // A date of 8 digits gives its first 4; a date shorter than 4 chars is kept whole,
                // and an empty one stays empty.
                info.year = date.substring(0, Math.min(4, date.length()));
            }
            return info.artist.isEmpty() && info.album.isEmpty() && info.year.isEmpty() ? null : info;
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // Runs on every path, including the null returns.
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        // Trims the value, and a missing tag becomes "" so callers can test with isEmpty.
        return value == null ? "" : value.trim();
    }
}
