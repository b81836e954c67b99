/*
 * Checks Playlist navigation without any services. list(n) builds n asset tracks from plain string
 * arrays, and the tests then step through them with advance, previous and setCurrentIndex under
 * each repeat and shuffle mode. An index of -1 stands for no current track.
 */
package com.evvezo.droid.karaoke.nike.ardila;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.util.HashSet;
import java.util.Set;

public class PlaylistTest {
    /**
     * With n = 3 this gives files t0.wav to t2.wav at indices 0 to 2; the titles also serve as
     * descriptions, and every type is asset, so nothing is fetched.
     */
    private static Playlist list(int n) {
        String[] files = new String[n], titles = new String[n], types = new String[n];
        for (int i = 0; i < n; i++) {
            files[i] = "t" + i + ".wav";
            titles[i] = "T" + i;
            types[i] = "asset";
        }
        return new Playlist.Expander("id", "name").addTracks(files, titles, titles, types).build();
    }

    @Test
    public void sequentialNavigationFollowsRepeatModeAtBothEnds() {
        Playlist p = list(3);
        p.setCurrentIndex(2);
        // With no repeat, a manual advance at the last index stays on 2, while a completed track
        // ends at -1; previous at index 0 stays at 0.
        p.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(2, p.getCurrentIndex());
        p.advance(Playlist.AdvanceReason.COMPLETED);
        assertEquals(-1, p.getCurrentIndex());
        p.setCurrentIndex(0);
        p.previous();
        assertEquals(0, p.getCurrentIndex());

        // ONE_TRACK replays the same index when a track completes, but a manual advance still
        // moves on, here from 0 to 1.
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        p.advance(Playlist.AdvanceReason.COMPLETED);
        assertEquals(0, p.getCurrentIndex());
        p.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(1, p.getCurrentIndex());

        // ALL_TRACKS wraps at both ends: previous from 0 goes to 2, and completing 2 goes back to
        // 0.
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(0);
        p.previous();
        assertEquals(2, p.getCurrentIndex());
        p.advance(Playlist.AdvanceReason.COMPLETED);
        assertEquals(0, p.getCurrentIndex());
    }

    @Test
    public void shuffledNavigationVisitsEveryTrackOnceKeepingTheCurrentOne() {
        Playlist p = list(6);
        p.setCurrentIndex(3);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Shuffling keeps the current index, 3. The next five completions must reach the other
        // five indices, and a sixth completion ends at -1.
        p.shuffle();
        assertEquals(3, p.getCurrentIndex());
        Set<Integer> seen = new HashSet<>();
        seen.add(3);
        for (int i = 0; i < 5; i++) {
            p.advance(Playlist.AdvanceReason.COMPLETED);
            seen.add(p.getCurrentIndex());
        }
        assertEquals(6, seen.size());
        int last = p.getCurrentIndex();
        p.advance(Playlist.AdvanceReason.COMPLETED);
        assertEquals(-1, p.getCurrentIndex());
        p.setCurrentIndex(last);
        // Previous followed by a manual advance returns to the same index, so stepping back does
        // not re-shuffle the order.
        p.previous();
        p.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(last, p.getCurrentIndex());
    }

    @Test
    public void unreachableListLeavesNothingToBuild() {
        // build returns null, not an empty playlist, when the only entry is a list at an address
        // that cannot be fetched.
        assertNull(new Playlist.Expander("id", "name").addTracks(new String[]{"http://127.0.0.1:9/x.m3u"},
                new String[]{"x"}, new String[]{"x"}, new String[]{"playlist"}).build());
    }
}
