/*
 * Runs the same user-level jobs against each audio screen. The parameterised runner makes one test
 * instance per entry of screens(), so every test runs once per screen class. Before each test a
 * new AppHost is made and the screen is built through its full lifecycle, and host.settle() is
 * called after each action that starts work and before anything is checked. The expected tracks
 * come from expected(), which rebuilds the playlist from the screen's own resource arrays named
 * <screen name>_track_<kind>. So the checks follow whatever those arrays list, reached the way a
 * user reaches them: list rows, row context menus, the options menu and the control buttons.
 */
package com.evvezo.droid.karaoke.nike.ardila;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import android.support.v7.view.menu.MenuBuilder;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/** The jobs of each audio screen, driven as a user drives them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenJobsTest {
    /**
     * "{0}" labels each run with the screen's simple name, which is also the name array() uses to
     * look up resources. A new screen must be added here and also to the launcher test's name list
     * and its count of 6.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        List<Object[]> screens = new ArrayList<>();
        for (Class<?> screen : new Class<?>[]{Audio368105.class, Audio368109.class, Audio368121.class,
                Audio368130.class, Audio368133.class, Audio368624.class})
            screens.add(new Object[]{screen.getSimpleName(), screen});
        return screens;
    }

    private final String name;
    private final Class<? extends AndromoActivity> screenClass;
    private AppHost host;
    private ActivityController<? extends AndromoActivity> controller;
    private AndromoActivity screen;

    public ScreenJobsTest(String name, Class<? extends AndromoActivity> screenClass) {
        this.name = name;
        this.screenClass = screenClass;
    }

    @Before
    public void startApp() throws Exception {
        host = new AppHost();
        open();
    }

    private void open() {
        // setup() takes the activity through create, start and resume, so its views and menus
        // exist before any test touches them.
        controller = Robolectric.buildActivity(screenClass).setup();
        screen = controller.get();
        host.settle();
    }

    private int array(String kind) {
        // getIdentifier returns 0 when no array has that name, so a screen without one of these
        // arrays passes 0 on to the Playlist calls.
        return screen.getResources().getIdentifier(name + "_track_" + kind, "array", screen.getPackageName());
    }

    /** The playlist as the screen's arrays make it, playlist entries expanded. */
    private Playlist expected() {
        // A new playlist is built on every call, so any playlist entries are expanded again each
        // time.
        return new Playlist.Expander("expected", name).addTracks(screen, array("files"), array("titles"),
                array("descriptions"), array("types")).build();
    }

    private RecyclerView list() {
        return AppHost.trackList(screen);
    }

    private View row(int index) {
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, so an index
        // off the screen fails here with a NullPointerException.
        return list().findViewHolderForAdapterPosition(index).itemView;
    }

    private String text(int id) {
        return String.valueOf(((TextView) screen.findViewById(id)).getText());
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private int indexOfType(AudioItem.TrackType type) {
        // Returns the first track of the type in the expected order. A screen with no such track
        // fails every test that uses this, rather than skipping it.
        Playlist playlist = expected();
        for (int i = 0; i < playlist.size(); i++)
            if (playlist.getItem(i).type == type)
                return i;
        throw new AssertionError("no " + type + " track");
    }

    /** Picks the option with this title in a track's row's context menu, as a long press offers it. */
    private void pickTrackOption(int index, int titleRes) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(index).createContextMenu(menu);
        CharSequence title = screen.getText(titleRes);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (title.equals(item.getTitle())) {
                screen.onContextItemSelected(item);
                return;
            }
        }
        // Reached only when no item's title matched, for example when the option is hidden for
        // this track.
        throw new AssertionError("no option " + title + " for track " + index);
    }

    private Menu optionsMenu() {
        Menu menu = new MenuBuilder(screen);
        // The framework calls create and then prepare, in that order; this keeps the checked and
        // visible states that prepare sets.
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    private void pickOption(int id) {
        // A new menu is built for each pick, so the item reflects the screen's current settings;
        // findItem gives null if the menu lacks the id.
        screen.onOptionsItemSelected(optionsMenu().findItem(id));
        host.settle();
    }

    @Test
    public void launcherListsTheScreensAndOpensThisOne() {
        Activity launcher = Robolectric.buildActivity(Activity000.class).setup().get();
        ListView screens = AppHost.screens(launcher);
        assertEquals(6, screens.getCount());
        // The launcher position is taken from this fixed order, so the launcher must list the
        // screens in this order.
        int position = Arrays.asList("Audio368105", "Audio368109", "Audio368121", "Audio368130", "Audio368133",
                "Audio368624").indexOf(name);
        assertEquals(screen.getTitle(), screens.getItemAtPosition(position));
        screens.performItemClick(null, position, position);
        // Clicking the row must start this screen's class, read from the launcher's record of
        // started activities.
        assertEquals(screenClass.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void listShowsTheTracksOfTheArrays() {
        Playlist playlist = expected();
        RecyclerView list = list();
        // The expected playlist has its playlist entries expanded, so the list must show the
        // expanded tracks and not the raw array entries.
        assertEquals(playlist.size(), list.getAdapter().getItemCount());
        for (int i = 0; i < playlist.size(); i++)
            assertEquals(playlist.getItem(i).title,
                    ((TextView) row(i).findViewById(R.id.row_title)).getText().toString());
    }

    @Test
    public void tappingATrackPlaysItAndTheControlsFollow() {
        row(0).performClick();
        host.settle();
        assertTrue(host.audioService.isPlaying());
        assertEquals(0, host.audioService.getPlaylist().getCurrentIndex());
        assertEquals(expected().getItem(0).title, text(R.id.track_title));
        assertEquals("0:01", text(R.id.time_total));
        // While the track plays the pause button is shown and the play button is hidden; after a
        // pause they swap, as the next test checks.
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
    }

    @Test
    public void pauseNextAndPrevious() {
        row(0).performClick();
        host.settle();
        screen.findViewById(R.id.pause).performClick();
        host.settle();
        assertTrue(host.audioService.isPaused());
        assertTrue(shown(R.id.play));
        screen.findViewById(R.id.next).performClick();
        host.settle();
        assertEquals(1, host.audioService.getPlaylist().getCurrentIndex());
        assertEquals(expected().getItem(1).title, text(R.id.track_title));
        // From index 1, previous goes back to index 0 and does not restart the current track.
        screen.findViewById(R.id.prev).performClick();
        host.settle();
        assertEquals(0, host.audioService.getPlaylist().getCurrentIndex());
    }

    @Test
    public void shuffleAndRepeatShowTheirToastAndAreRemembered() {
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        // Each tap on repeat moves one step: the first repeats the current song and the second
        // repeats all songs.
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        // The screen is rebuilt without a saved-state bundle, so the checked options menu items
        // show that the modes were stored somewhere that outlives the activity.
        controller.pause().stop().destroy();
        open();
        Menu menu = optionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws Exception {
        try (AssetFileDescriptor fd = screen.getAssets().openFd(expected().getItem(0).uri)) {
            // The shadow retriever finds metadata by data source, so the descriptor, offset and
            // length must be exactly those the screen uses when it opens the same asset.
            DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        }
        pickTrackOption(0, R.string.audio_context_menu_track_info);
        host.settle();
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Singer", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("1999", ((TextView) info.findViewById(R.id.year_text)).getText().toString());
    }

    @Test
    public void trackInfoBeingFetchedOutlivesARotation() {
        List<Runnable> fetches = new ArrayList<>();
        // Started async tasks are held in the list instead of being run, so the info fetch is
        // still pending when the screen is destroyed.
        ShadowPausedAsyncTask.overrideExecutor(fetches::add);
        pickTrackOption(0, R.string.audio_context_menu_track_info);
        Bundle state = new Bundle();
        // Saving state and then destroying the screen is the same order a rotation follows.
        controller.saveInstanceState(state).pause().stop().destroy();
        screen = Robolectric.buildActivity(screenClass).setup(state).get();
        // Android shows the progress dialog again at once, before the new screen has its playlist.
        screen.showDialog(3);
        // Tasks run inline from here on. The held fetch then runs after the new screen exists, and
        // its dialog must show track 0's title.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        fetches.forEach(Runnable::run);
        host.settle();
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals(expected().getItem(0).title, ((TextView) info.findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    public void trackInfoOfTheStreamShowsItsStatusPage() {
        pickTrackOption(indexOfType(AudioItem.TrackType.STREAM), R.string.audio_context_menu_track_info);
        host.settle();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) info.findViewById(R.id.title_text)).getText().toString().endsWith("Karaoke Tone"));
        // Formatting the listener string with 0 and 0, then replacing each 0 with \d+, gives a
        // pattern that accepts any counts; (?s) lets .* cross line breaks.
        String status = ((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString();
        // The counts follow live connections; the other fields are the host's settings.
        assertTrue(status, status.matches("(?s).*"
                + screen.getString(R.string.metadata_current_listeners, 0, 0).replace("0", "\\d+") + ".*")
                && status.contains(screen.getString(R.string.metadata_max_listeners, 32))
                && status.contains(screen.getString(R.string.metadata_bitrate, 64)));
    }

    @Test
    public void trackBecomesTheRingtoneAfterTheGrants() {
        AppOpsManager appOps = host.app.getSystemService(AppOpsManager.class);
        // Write-settings access is first set to errored, so setting the ringtone must begin with
        // the request for that grant.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        pickTrackOption(0, R.string.audio_context_menu_ringtone);
        host.settle();
        // First the rationale, then the system's write-settings page.
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        // The screen opens the system page for a result, and the same intent is handed back once
        // the access is allowed.
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        host.settle();
        // Then the storage permission.
        ShadowActivity.PermissionsRequest storage = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, storage.requestedPermissions[0]);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        host.settle();
        // A non-null default ringtone URI shows that the grants led to the sound actually being
        // set.
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void sharingATrackSendsItsText() {
        int remote = indexOfType(AudioItem.TrackType.REMOTE);
        pickTrackOption(remote, R.string.audio_context_menu_share);
        host.settle();
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        // The shared text must hold both the title and the URI of the remote track.
        assertTrue(text, text.contains(expected().getItem(remote).title) && text.contains(expected().getItem(remote).uri));
    }

    @Test
    public void refreshExpandsAndSavesTheListHoldingAPlaylist() {
        // When the arrays hold no playlist entry, the screen offers no refresh option and the test
        // ends at the null check.
        boolean expandable = Playlist.isExpandable(screen, array("types"), array("files"));
        MenuItem refresh = optionsMenu().findItem(R.id.refresh);
        if (!expandable) {
            assertNull(refresh);
            return;
        }
        File saved = screen.getFileStreamPath(name + "_playlist.json");
        // The saved file is deleted first, so its presence afterwards shows that the refresh wrote
        // it.
        saved.delete();
        pickOption(R.id.refresh);
        assertTrue(saved.exists());
        assertEquals(expected().size(), list().getAdapter().getItemCount());
    }

    @Test
    public void downloadCancelAndDeleteReachTheCache() {
        int remote = indexOfType(AudioItem.TrackType.REMOTE);
        String uri = expected().getItem(remote).uri;
        pickTrackOption(remote, R.string.audio_context_menu_download);
        pickTrackOption(remote, R.string.audio_context_menu_cancel_download);
        // The cancel request is found among the started services by its action suffix, and it must
        // carry the track's URI.
        Intent cancel = shadowOf(host.app).getAllStartedServices().stream()
                .filter(i -> String.valueOf(i.getAction()).endsWith("FileDownloader.action.CANCEL")).findFirst().get();
        assertEquals(uri, cancel.getStringExtra("com.evvezo.droid.karaoke.nike.ardila.extra.FROM_URI"));
        host.settle();
        // A queued download is not stopped by a cancel (the downloader sees it only while busy).
        assertTrue(host.cacheService.isDownloaded(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, host.cacheService.getCacheItem(uri).status);
        // The cached file's path comes from the cache service, so the delete check below looks at
        // the same file the download wrote.
        File file = new File(host.cacheService.getFilePath(uri));
        assertTrue(file.exists());
        pickTrackOption(remote, R.string.audio_context_menu_delete_cache);
        host.settle();
        assertFalse(file.exists());
        // Deleting the cache removes both the file and the downloaded record.
        assertFalse(host.cacheService.isDownloaded(uri));
    }

    @Test
    public void upReturnsToTheLauncher() {
        // Up must start the launcher, Activity000, and finish the screen.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(Activity000.class.getName(), up.getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
