/*
 * Tests AudioService playback under Robolectric's ShadowMediaPlayer. Two asset tones are
 * registered as 1000 ms media, one remote URI is set to throw IOException, and a fourth remote URI
 * plays only through a cached file path. The service is bound directly, given a four-track
 * playlist, and driven by start-command intents. command() idles the main looper after each intent
 * so the player callbacks and broadcasts have run, and elapse() advances the looper clock so
 * tracks reach completion. Broadcasts of state and now-playing text are collected for the title
 * checks.
 */
package com.evvezo.droid.karaoke.nike.ardila;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String PACKAGE_PREFIX = "com.evvezo.droid.karaoke.nike.ardila.";
    /**
     * No server runs for these URIs. The shadow player answers only from the data sources
     * registered in setUp and in each test.
     */
    private static final String BAD = "http://127.0.0.1:8765/missing.mp3";
    private static final String CACHED = "http://127.0.0.1:8765/cached.mp3";

    private final List<Intent> broadcasts = new ArrayList<>();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        // The service opens its own descriptors: key asset sources by offset only.
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
            @Override
            public String toString(FileDescriptor fd, long offset) {
                // With this transform, an asset source's key is "asset@" plus its start offset, so
                // the two tones stay distinct only because their offsets differ.
                return "asset@" + offset;
            }
        });
        for (String file : new String[]{"karaoke_tone_a.wav", "karaoke_tone_b.wav"}) {
            try (AssetFileDescriptor fd = context.getAssets().openFd(file)) {
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(fd.getFileDescriptor(),
                        fd.getStartOffset(), fd.getLength()), new ShadowMediaPlayer.MediaInfo(1000, 0));
            }
        }
        // Setting this URI as a data source throws the registered IOException.
        ShadowMediaPlayer.addException(DataSource.toDataSource(BAD), new IOException("unreachable"));
        IntentFilter filter = new IntentFilter(PACKAGE_PREFIX + "broadcast.STATE_CHANGED");
        filter.addAction(PACKAGE_PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // The four arrays are parallel by index. Index 0 is Bad (remote, failing), 1 is A and 2 is
        // B (assets), and 3 is C (remote, cached in one test).
        playlist = new Playlist.Expander("Audio368105/test", "test").addTracks(
                new String[]{BAD, "karaoke_tone_a.wav", "karaoke_tone_b.wav", CACHED},
                new String[]{"Bad", "A", "B", "C"}, new String[]{"", "", "", ""},
                new String[]{"remote", "asset", "asset", "remote"}).build();
        playlist.activityClassName = "com.evvezo.droid.karaoke.nike.ardila.Audio368105";
        AudioService created = Robolectric.buildService(AudioService.class).create().get();
        service = ((ServiceBinder<AudioService>) created.onBind(new Intent(PACKAGE_PREFIX + "audio.action.START")))
                .serviceRef.get();
        service.setPlaylist(playlist);
    }

    private void command(String action, int index) {
        // PAUSE and STOP are sent with index -1, while PLAY carries the index of the track to
        // start.
        service.onStartCommand(new Intent(PACKAGE_PREFIX + "audio.action." + action)
                .putExtra(PACKAGE_PREFIX + "extra.TRACK_INDEX", index)
                .putExtra(PACKAGE_PREFIX + "extra.PLAYER_TYPE", 0), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void elapse(long ms) {
        // idleFor moves the shadow clock forward, and the shadow player's position and completion
        // events follow that clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void playOfAnIndexPlaysThatTrackAndBroadcastsItsStateAndTitle() {
        command("PLAY", 2);
        assertTrue(service.isPlaying());
        assertEquals("B", service.getNowPlayingText());
        List<String> seen = new ArrayList<>();
        for (Intent i : broadcasts)
            seen.add(i.getStringExtra(PACKAGE_PREFIX + "extra.STATE") + "/"
                    + i.getStringExtra(PACKAGE_PREFIX + "extra.NOW_PLAYING_TEXT"));
        // Each broadcast carries only one of the two extras, so the text change reads "null/B" and
        // the state change reads "Playing/null". The whole list is printed if the check fails.
        assertTrue(seen.toString(), seen.contains("null/B") && seen.contains("Playing/null"));
        // "android.title" is the key under which a notification stores its title.
        assertEquals("B", shadowOf(service).getLastForegroundNotification().extras.getString("android.title"));
    }

    @Test
    public void completionPlaysTheNextTrackAndRepeatOneTrackReplaysIt() {
        command("PLAY", 1);
        // 1000 ms equals A's duration, so A completes and the playlist moves from index 1 to index
        // 2.
        elapse(1000);
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // Another 1000 ms completes B with one-track repeat on, so B starts again instead of
        // moving on.
        elapse(1000);
        // Without the repeat, track 3 would play now.
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void playAfterPauseResumesWhereItPaused() {
        command("PLAY", 1);
        elapse(400);
        command("PAUSE", -1);
        assertTrue(service.isPaused());
        command("PLAY", 1);
        assertTrue(service.isPlaying());
        // The track played for 400 ms before the pause, so a resumed position is at least 400. A
        // restart from the beginning would show 0.
        assertTrue(service.getCurrentPosition() >= 400);
    }

    @Test
    public void stopStopsAndRemovesTheNotification() {
        command("PLAY", 1);
        command("STOP", -1);
        assertTrue(service.isStopped());
        assertTrue(shadowOf(service).isForegroundStopped());
        // STOP must both leave the foreground state and ask for the notification to be removed.
        assertTrue(shadowOf(service).getNotificationShouldRemoved());
    }

    @Test
    public void aSourceThatFailsIsSkippedToTheNextTrack() {
        // Index 0 throws in setDataSource, and the service moves on to index 1, track "A".
        command("PLAY", 0);
        assertTrue(service.isPlaying());
        assertEquals("A", service.getCurrentItem().title);
    }

    @Test
    public void aDownloadedRemoteTrackPlaysFromItsCachedFile() {
        AudioCacheMap cache = new AudioCacheMap(null);
        cache.setPath(CACHED, "/cache/cached.mp3");
        cache.setDownloaded(CACHED, true);
        AudioCacheService.registerCache("audio_cache.dat", cache);
        // Media info is registered only for the cached path, not for CACHED itself, so playback
        // succeeds only if the service plays the file.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/cache/cached.mp3"),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        command("PLAY", 3);
        // The static registration is cleared straight after the command so it cannot leak into
        // other tests. Playback has already started by this point.
        AudioCacheService.registerCache("audio_cache.dat", null);
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());
    }
}
