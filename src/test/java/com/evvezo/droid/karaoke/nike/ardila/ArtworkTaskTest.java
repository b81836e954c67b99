/*
 * Checks which tags ArtworkTask reads, using Robolectric's ShadowMediaMetadataRetriever, which
 * reports only the metadata registered for a data source. read() runs the task on an asset
 * descriptor and blocks on get() for the background result. It then idles the main looper so the
 * listener stores the delivered TrackInfo in result.
 */
package com.evvezo.droid.karaoke.nike.ardila;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_DATE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class ArtworkTaskTest {
    private TrackInfo result;

    private TrackInfo read(AssetFileDescriptor fd) throws Exception {
        // result is reset to a fresh object first. A null after reading therefore shows that the
        // listener was called with null, not that it never ran.
        result = new TrackInfo();
        new ArtworkTask(info -> result = info).execute(fd).get();
        ShadowLooper.idleMainLooper();
        return result;
    }

    @Test
    public void tagsFallBackToAlbumArtistAndDateAndAbsentTagsGiveNull() throws Exception {
        AssetManager assets = RuntimeEnvironment.getApplication().getAssets();
        AssetFileDescriptor tagged = assets.openFd("karaoke_tone_a.wav");
        // The shadow keys metadata by data source, so the source is built from the same
        // descriptor, start offset and length that read() passes to the task.
        DataSource source = DataSource.toDataSource(tagged.getFileDescriptor(), tagged.getStartOffset(), tagged.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUMARTIST, "Nike Ardila");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Tones");
        // No plain artist key is registered, only album artist, album and a full date. The
        // assertions below expect the artist to come from album artist and the year "2019" to be
        // taken from the date.
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_DATE, "20190301T000000.000Z");

        TrackInfo info = read(tagged);
        assertEquals("Nike Ardila", info.artist);
        assertEquals("Tones", info.album);
        assertEquals("2019", info.year);
        // The second asset has no registered tags, and the task hands the listener null for it.
        assertNull(read(assets.openFd("karaoke_tone_b.wav")));
    }
}
