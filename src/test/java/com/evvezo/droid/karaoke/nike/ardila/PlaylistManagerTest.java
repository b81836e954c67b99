/*
 * Drives the two playlist-manager services on the test thread and checks the local broadcasts they
 * send and the state they leave. Before each test a receiver is registered for every broadcast of
 * both services, and it collects them in the order they are delivered. Local broadcasts are posted
 * to the main looper, so each run idles that looper before reading the list. Load tests first
 * write a playlist with Playlist.PlaylistLoader and then read it back through the service. Expand
 * tests seed the service with an empty playlist and pass the resource arrays of the tracks to add.
 */
package com.evvezo.droid.karaoke.nike.ardila;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String EXTRA = "com.evvezo.droid.karaoke.nike.ardila.PlaylistManager.extra.";
    /**
     * Actions and broadcasts carry a different prefix for each service, while the extras of both
     * share the EXTRA prefix.
     */
    private static final String PM05 = "com.evvezo.droid.karaoke.nike.ardila.Audio368105.PlaylistManager.";
    private static final String PM09 = "com.evvezo.droid.karaoke.nike.ardila.Audio368109.PlaylistManager.";
    private final Application context = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        for (String prefix : new String[]{PM05, PM09})
            for (String b : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
                filter.addAction(prefix + "broadcast." + b);
        // An intent filter matches only if it lists every category the intent has, so this keeps
        // broadcasts that carry the default category from being dropped.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // The list is only ever appended to, and JUnit makes a new test instance per test,
                // so every test starts with an empty list whose order is the order of delivery.
                broadcasts.add(intent);
            }
        }, filter);
    }

    private Intent load05(String fileName, long maxAge) {
        Intent intent = Audio368105_PlaylistManager.createLoadIntent(context, fileName);
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        // Calling onHandleIntent directly does the work before the call returns, so only the
        // broadcast delivery is still pending afterwards.
        Robolectric.buildService(Audio368105_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        // Returns the newest broadcast and leaves the earlier ones in the list; if nothing was
        // sent, remove(-1) throws IndexOutOfBoundsException.
        return broadcasts.remove(broadcasts.size() - 1);
    }

    private void save(String fileName) throws Exception {
        Playlist playlist = new Playlist.Expander("Audio368105/p", "name").addTracks(context,
                R.array.Audio368105_track_files, R.array.Audio368105_track_titles,
                R.array.Audio368105_track_descriptions, R.array.Audio368105_track_types).build();
        new Playlist.PlaylistLoader(playlist).save(context, fileName);
    }

    @Test
    public void loadHandsBackTheSavedPlaylist() throws Exception {
        save("saved.json");
        // 86400000 ms is 24 hours, so a file that was just saved is well inside the limit.
        Intent loaded = load05("saved.json", 86400000L);
        assertEquals(PM05 + "broadcast.PLAYLIST_LOADED", loaded.getAction());
        assertEquals("Audio368105/p", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        // The loaded tracks are read back through the service's static accessor; the test reads
        // only the id from the broadcast.
        assertEquals(4, Audio368105_PlaylistManager.getCurrentPlaylist().size());
        assertEquals(PlaylistStatus.FRESH, Audio368105_PlaylistManager.getStatus(context));
    }

    @Test
    public void loadReportsMissingStaleCorruptAndUnnamedFiles() throws Exception {
        Intent missing = load05("missing.json", 0);
        assertEquals(PM05 + "broadcast.PLAYLIST_NOT_LOADED", missing.getAction());
        assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));

        save("old.json");
        Thread.sleep(5);
        // After the 5 ms sleep the file is older than the 1 ms limit, so the load reports STALE
        // rather than FRESH.
        assertEquals("STALE", load05("old.json", 1).getStringExtra(EXTRA + "STATUS"));

        try (OutputStream out = context.openFileOutput("corrupt.json", Context.MODE_PRIVATE)) {
            // The JSON stops after its first key, so the file exists but cannot be parsed.
            out.write("{\"id\": ".getBytes("UTF-8"));
        }
        // With an age limit of 0, the test still expects the parse failure to be reported, not
        // STALE.
        assertEquals("ERROR_LOADING", load05("corrupt.json", 0).getStringExtra(EXTRA + "STATUS"));

        Intent unnamed = load05("", 0);
        // An empty file name gives the ERROR broadcast rather than PLAYLIST_NOT_LOADED, although
        // its status is the same ERROR_LOADING.
        assertEquals(PM05 + "broadcast.ERROR", unnamed.getAction());
        assertEquals("ERROR_LOADING", unnamed.getStringExtra(EXTRA + "STATUS"));
    }

    private Intent expand09() {
        // The playlist built here has no tracks; its path is set through the field because this
        // constructor takes none.
        Playlist.Expander skeleton = new Playlist.Expander(context);
        skeleton.path = "Audio368109/p";
        Audio368109_PlaylistManager.setCurrentPlaylist(skeleton.build());
        // One intent carries the four track arrays, the file to write and SAVE_AFTER_EXPANDING, so
        // a single run both expands the playlist and saves it.
        return new Intent(PM09 + "action.EXPAND", null, context, Audio368109_PlaylistManager.class)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio368109_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio368109_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio368109_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio368109_track_types)
                .putExtra(EXTRA + "FILENAME", "expanded.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    @Test
    public void expandFetchesThePlaylistEntryAndSavesTheResult() throws Exception {
        // Starts the local media server, so the playlist entry in the arrays can be fetched during
        // the expansion.
        DefaultMediaHost.start();
        Intent expand = expand09();
        Robolectric.buildService(Audio368109_PlaylistManager.class, expand).create().get().onHandleIntent(expand);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(PM09 + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
        // The order is checked as well: the save is reported only after the expansion.
        assertEquals(PM09 + "broadcast.PLAYLIST_SAVED", broadcasts.get(1).getAction());
        // A fresh loader reads the file, so the checks cover what was written to disk and not the
        // service's in-memory playlist.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "expanded.json");
        Playlist saved = loader.getPlaylist(context);
        assertEquals(6, saved.size());
        // Index 5 is the last of the six tracks and comes from the fetched list; it is expected to
        // be cacheable.
        assertEquals("List Song 2", saved.getItem(5).title);
        assertTrue(saved.getItem(5).isCacheable());
    }

    @Test
    public void expandAfterACancelIsReportedCancelledOnce() {
        Intent expand = expand09();
        Audio368109_PlaylistManager manager = Robolectric.buildService(Audio368109_PlaylistManager.class).create().get();
        // The cancel goes through onStartCommand with start id 1 before onHandleIntent runs, so it
        // is already in place when the expansion begins.
        manager.onStartCommand(new Intent(PM09 + "action.CANCEL"), 0, 1);
        manager.onHandleIntent(expand);
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one broadcast: neither EXPANDED nor SAVED follows, and the cancellation is not
        // reported twice.
        assertEquals(1, broadcasts.size());
        assertEquals("CANCELLED_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        // The cancelled status must also be stored, so it can be read back from the context after
        // the run.
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio368109_PlaylistManager.readStatus(context));
    }
}
