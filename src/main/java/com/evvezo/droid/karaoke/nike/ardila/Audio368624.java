/*
 * Lists the Audio368624 tracks and drives playback through a bound AudioService, with a bound
 * AudioCacheService for downloads and cache marks. The playlist is either built at once from
 * resource arrays or arrives as an Audio368624_PlaylistManager load or expand broadcast. Each
 * arrival is synced into the service so both can share one instance and current index.
 * updateControls and AudioServiceReceiver mirror the service only while it plays this list.
 * Context menu groups pick per-track actions, and showing dialog 3 starts the track info fetch
 * whose result fills dialog 2. onStart binds and registers; onStop undoes both.
 */
package com.evvezo.droid.karaoke.nike.ardila;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The sixth audio screen: the Audio368624 tracks, played by AudioService, with the track info
 * dialogs of its own helpers (MetadataListener, TrackInfoLoadedCallback,
 * Audio368624FallbackRunnable, TrackInfoFailedToast).
 */
public class Audio368624 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.TrackSelectListener, AudioListAdapter.ContextMenuCreator {
    /**
     * Prefix of every action, extra, broadcast and prefs name this screen builds.
     */
    private static final String PACKAGE_PREFIX = "com.evvezo.droid.karaoke.nike.ardila.";
    private static final String PM_EXTRA = PACKAGE_PREFIX + "PlaylistManager.extra.";
    /**
     * Every manager intent carries this file name, so load, save and expand all target the same
     * file.
     */
    private static final String PLAYLIST_FILE = "Audio368624_playlist.json";
    /**
     * Set as the Expander path both in expandPlaylist and in the direct build in onCreate, so the
     * two ways of making the list give it the same path.
     */
    private static final String PLAYLIST_ID = "Audio368624/playlist_835175_495624_368624";
    /**
     * Maximum age in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long ONE_DAY = 24 * 60 * 60 * 1000L;
    /** Context menu groups 1 to 3 (also the permission request codes) → RingtoneManager types. */
    private static final int[] SOUND_TYPES =
            {0, RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private LocalBroadcastManager broadcastManager;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private PlaylistCacheTask cacheTask;
    /** serviceBinding is set while a bind is in progress, serviceBound once connected. */
    private boolean serviceBound;
    private boolean serviceBinding;

    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private Playlist playlist;
    private MenuItem refreshItem;
    private boolean progressShown;
    private boolean refreshNeeded;
    private boolean playlistExpandable;
    /** -1 when no track was requested; consumed by refreshList or onServiceConnected. */
    private int autoPlayIndex = -1;

    private SeekBar seekBar;
    private TextView trackTitleView;
    private String statusText;
    private Toast toast;
    /**
     * Both colours start at the same value. applyToolbarTheme replaces them when a toolbar theme
     * exists.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /** -1 when no sound request waits for a permission; else its group (1-3) and track. */
    private int pendingType = -1;
    private int pendingIndex = -1;

    /**
     * Created on the main thread with the activity, so posted work (track info, toasts, fallbacks)
     * runs there.
     */
    private final Handler handler = new Handler();
    private boolean blinkVisible;
    /**
     * Each tick flips time_current between visible and invisible to make the paused blink.
     * stopBlinking stops the controller and forces the view visible, so it is not left hidden.
     */
    private final BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            View time = findViewById(R.id.time_current);
            if (time != null) {
                time.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // track info dialog (2) and its progress dialog (3)
    private View trackInfoView;
    /**
     * Package-visible so that the helpers constructed with this activity in onPrepareDialog can
     * reach them. They survive recreation through onSaveInstanceState and onCreate.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * pendingItem is the item whose info dialog 3 must fetch. pendingTask is the running fetch,
     * which cancelling dialog 3 or onDestroy stops.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    /**
     * Read by hasNewBadHtml. It is volatile, so a write made on another thread is visible to the
     * main thread.
     */
    volatile String lastBadHtml;

    // ---- playlist ----

    /** A playlist manager intent for this screen's file. */
    private Intent playlistIntent(String action) {
        // The action is the manager's prefix plus "action." plus the name. For example, "SAVE"
        // gives the prefix followed by "action.SAVE", addressed explicitly to the manager class.
        return new Intent(Audio368624_PlaylistManager.getActionPrefix() + "action." + action, null, this,
                Audio368624_PlaylistManager.class).putExtra(PM_EXTRA + "FILENAME", PLAYLIST_FILE);
    }

    /** Loads the saved playlist, accepting a copy no older than maxAgeMillis (0: any age). */
    private void refreshPlaylist(long maxAgeMillis) {
        // The manager answers with a broadcast. PLAYLIST_NOT_LOADED makes PlaylistManagerReceiver
        // expand from the resources instead.
        startService(Audio368624_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE)
                .putExtra(PM_EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis));
    }

    /** Expands the tracks of the arrays in the manager, which saves the result. */
    private void expandPlaylist() {
        // Unlike the direct build in onCreate, no tracks are added here. The built list becomes
        // the manager's current playlist before EXPAND is sent, and the four arrays travel as
        // resource ids.
        Playlist.Expander expander = new Playlist.Expander(this);
        expander.path = PLAYLIST_ID;
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();
        Audio368624_PlaylistManager.setCurrentPlaylist(expander.build());
        startService(playlistIntent("EXPAND")
                .putExtra(PM_EXTRA + "FILES_RES_ID", R.array.Audio368624_track_files)
                .putExtra(PM_EXTRA + "TITLES_RES_ID", R.array.Audio368624_track_titles)
                .putExtra(PM_EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio368624_track_descriptions)
                .putExtra(PM_EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio368624_track_types)
                .putExtra(PM_EXTRA + "SAVE_AFTER_EXPANDING", true));
        // until PLAYLIST_EXPANDED or ERROR_EXPANDING
        showRefreshSpinner();
    }

    private void savePlaylist() {
        // SAVE acts on the manager's current playlist, so this activity's list is placed there
        // first.
        Audio368624_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistIntent("SAVE"));
    }

    /** Shows the playlist in the list, then plays a requested track once the service is there. */
    void refreshList() {
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        // The adapter is created once and only given the new playlist afterwards. The saved
        // listIndex (default 0) is scrolled to on every refresh.
        if (adapter == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio368624));
        } else {
            adapter.setPlaylist(playlist);
        }
        layoutManager.scrollToPosition(getPreferences(MODE_PRIVATE).getInt("listIndex", 0));
        // Both null checks matter. Before the service binds or the list arrives, the index is kept
        // for onServiceConnected or a later refreshList.
        if (playlist != null && audioService != null && autoPlayIndex >= 0) {
            // not while this list plays; the index is consumed either way
            if (audioService.isStopped()
                    || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                playTrackAt(autoPlayIndex);
            }
            autoPlayIndex = -1;
        }
    }

    private void notifyList() {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private void savePlaylistState() {
        // Returns -1 when no row is fully visible, so the value is clamped to 0. commit() writes
        // synchronously, before onPause returns.
        int first = layoutManager.findFirstCompletelyVisibleItemPosition();
        getPreferences(MODE_PRIVATE).edit().putInt("listIndex", Math.max(first, 0)).commit();
    }

    /** Hands a newly loaded list to the service, keeping its current track when it plays the same list. */
    private void syncServicePlaylist(Playlist newList) {
        if (audioService == null || newList == null) {
            return;
        }
        Playlist servicePlaylist = audioService.getPlaylist();
        // With no service list, newList is handed over as it is, without index or state copying.
        if (servicePlaylist != null) {
            Playlist.validate();
            // When the service already holds this activity's own instance, the index is not
            // recomputed and only the player state is copied.
            if (!servicePlaylist.isSameInstance(playlist)) {
                // a service on another playlist keeps it
                if (!servicePlaylist.isSamePlaylist(newList)) {
                    return;
                }
                // The service's index is trusted only while it still points at the service's
                // current item. Otherwise the item is searched in newList, first by equality, then
                // by URI.
                int index = servicePlaylist.getCurrentIndex();
                AudioItem current = audioService.getCurrentItem();
                if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), current)) {
                    index = current == null ? -1 : newList.indexOf(current);
                    if (index == -1 && current != null) {
                        index = newList.indexOfUri(current.uri);
                    }
                }
                // Example: the current item sat at service index 4 but is at 2 in the reloaded
                // list, so 2 is set. If it is not found, the index is -1 and the new list's own
                // index stays.
                if (newList.isValidIndex(index)) {
                    newList.setCurrentIndex(index);
                }
            }
            newList.playerState = audioService.getState();
        }
        audioService.setPlaylist(newList);
        audioService.startIndex = 0;
    }

    private boolean isPlayingCurrentPlaylist() {
        // Central gate. Controls, receivers and menus act on the service only when its list
        // isSamePlaylist to this one. The result is false while the service or the list is
        // missing.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    // ---- shuffle and repeat, remembered in the shared prefs ----

    private SharedPreferences getPrefs() {
        // The file name holds no screen id, so any code reading this same prefs name sees these
        // choices.
        return getSharedPreferences(PACKAGE_PREFIX + "AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // valueOf throws IllegalArgumentException for a stored name that matches no constant. The
        // OFF and SEQUENTIAL defaults apply only when the key is missing.
        return Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    private Playlist.ShuffleMode getShuffleMode() {
        return Playlist.ShuffleMode.valueOf(
                getPrefs().getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        // shuffle() is called only for SHUFFLE. Switching to SEQUENTIAL only records the mode and
        // keeps the current order.
        boolean shuffle = mode == Playlist.ShuffleMode.SHUFFLE;
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (shuffle) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // a list already in this activity's order is not shuffled twice
            if (shuffle && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        // getShuffleMode reads this pref, so the toggle in onClick flips on the value just
        // committed.
        getPrefs().edit().putString("PLAYLIST_MODE", mode.name()).commit();
        // showToast ignores null, so the menu path, which passes null, changes the mode silently.
        showToast(msg);
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        // Unlike setShuffleMode, the service's list is not touched directly; the service's own
        // setter gets the mode.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        getPrefs().edit().putString("REPEAT_MODE", mode.name()).commit();
        showToast(msg);
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setImageResource(R.drawable.ic_shuffle_black_24dp);
            view.setColorFilter(mode == Playlist.ShuffleMode.SHUFFLE ? activeColor : inactiveColor,
                    PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            // ONE_TRACK swaps to the repeat-one icon. ONE_TRACK and ALL_TRACKS both use the active
            // colour, and only OFF is dimmed.
            view.setImageResource(mode == Playlist.RepeatMode.ONE_TRACK
                    ? R.drawable.ic_repeat_one_black_24dp : R.drawable.ic_repeat_black_24dp);
            view.setColorFilter(mode == Playlist.RepeatMode.OFF ? inactiveColor : activeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // one Toast, reused, so quick messages replace each other
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            toast.setText(text);
            toast.show();
        }
    }

    // ---- player controls ----

    /** Colours the controls after the toolbar theme. */
    private void applyToolbarTheme() {
        // A result of 0 means the theme sets no toolbar theme. Then inactiveColor copies
        // activeColor, and on and off indicators look alike. With a theme, activeColor contrasts
        // the theme background and inactiveColor is derived from both.
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        inactiveColor = activeColor;
        if (toolbarTheme != 0) {
            int background = ThemeUtils.getThemeBackgroundColor(this, toolbarTheme);
            activeColor = ThemeUtils.getContrastColor(background);
            inactiveColor = ThemeUtils.getInactiveColor(background, activeColor);
        }
        for (int id : new int[]{R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle,
                R.id.indicator_repeat}) {
            ImageView button = (ImageView) findViewById(id);
            if (button != null) {
                // Shuffle and repeat start dimmed. updateShuffleIndicator and
                // updateRepeatIndicator recolour them once the modes are known.
                boolean indicator = id == R.id.indicator_shuffle || id == R.id.indicator_repeat;
                button.setColorFilter(indicator ? inactiveColor : activeColor, PorterDuff.Mode.SRC_IN);
            }
        }
        for (int id : new int[]{R.id.track_title, R.id.time_current, R.id.time_total}) {
            TextView text = (TextView) findViewById(id);
            if (text != null) {
                text.setTextColor(activeColor);
            }
        }
    }

    private void setText(int id, String text) {
        TextView view = (TextView) findViewById(id);
        if (view != null) {
            view.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        // statusText is kept even when no view is found, so onSaveInstanceState and isNoTrackShown
        // see the last text. The view stays cached until onStop or playTrackAt clears it.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private boolean isNoTrackShown() {
        // The placeholder is detected by comparing with the current no_track string.
        return statusText != null && statusText.equals(getString(R.string.no_track));
    }

    /** Play shows unless the service is playing this activity's list. */
    private void updatePlayButtons(boolean playing) {
        // Example: the service plays another screen's list, so playing becomes false; Play shows
        // and Pause hides here.
        playing = playing && isPlayingCurrentPlaylist();
        View play = findViewById(R.id.play);
        View pause = findViewById(R.id.pause);
        if (play != null) {
            play.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pause != null) {
            pause.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    private void updateControls() {
        // Looked up again on each call because onStop clears the field. Without the bar, nothing
        // at all is updated.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        // Not this list: every control is reset to its idle look, the blink stops, and the rows
        // are redrawn.
        if (!isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayButtons(false);
            setText(R.id.time_current, "0:00");
            setText(R.id.time_total, "0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            notifyList();
            return;
        }
        seekBar.setEnabled(true);
        // With no track, the maximum is left as it was and only the progress is zeroed.
        if (audioService.hasTrack()) {
            seekBar.setMax(audioService.getDuration());
            // a stream text or an error set by a broadcast stays
            if (trackTitleView == null || statusText == null || isNoTrackShown()) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            int position = audioService.getCurrentPosition();
            // A negative position is clamped to 0 for the bar only; TimeFormatter gets the raw
            // value.
            seekBar.setProgress(Math.max(position, 0));
            setText(R.id.time_current, TimeFormatter.format(position));
            setText(R.id.time_total, TimeFormatter.format(audioService.getDuration()));
            if (audioService.isPlaying()) {
                // Starts the one-second loop of seekBarUpdater, which reposts itself while the
                // service is playing.
                seekBar.postDelayed(seekBarUpdater, 1000);
            }
        } else {
            seekBar.setProgress(0);
        }
        // Each call installs a new listener that replaces the old one. Only user drags (fromTouch)
        // seek, and only while the service plays this list, but the time text follows the thumb
        // either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromTouch) {
                if (fromTouch && audioService != null) {
                    if (isPlayingCurrentPlaylist()) {
                        audioService.seekTo(progress);
                    }
                    setText(R.id.time_current, TimeFormatter.format(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
        updatePlayButtons(audioService.isPlaying());
    }

    /** Moves the seek bar every second while the service plays. */
    private final Runnable seekBarUpdater = new Runnable() {
        @Override
        public void run() {
            // The loop ends once the service is gone or onStop has cleared seekBar, and also once
            // playback stops.
            if (audioService == null || seekBar == null) {
                return;
            }
            int position = audioService.getCurrentPosition();
            seekBar.setProgress(position);
            setText(R.id.time_current, TimeFormatter.format(position));
            if (audioService.isPlaying()) {
                seekBar.postDelayed(seekBarUpdater, 1000);
            }
        }
    };

    private void resetPosition() {
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setText(R.id.time_current, "0:00");
    }

    void stopBlinking() {
        // Also sets time_current visible, since the blink may have stopped in its invisible phase.
        blinkController.stop();
        View time = findViewById(R.id.time_current);
        if (time != null) {
            time.setVisibility(View.VISIBLE);
        }
    }

    private void blinkIfPausedHere() {
        // Only the Paused state of this activity's list blinks. It is called after binding and
        // after a load, so a paused track shows as paused on return.
        if (isPlayingCurrentPlaylist() && audioService.getState() == AudioService.State.Paused) {
            blinkController.start();
        }
    }

    void showRefreshSpinner() {
        // without the menu item yet, onCreateOptionsMenu starts it
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            progressShown = false;
        } else {
            progressShown = true;
        }
    }

    private void hideRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        progressShown = false;
    }

    private Intent serviceIntent(String action) {
        return new Intent(action, null, this, AudioService.class);
    }

    private void playTrackAt(int index) {
        if (playlist != null) {
            // The list's current index moves even when the adapter has no item there or the
            // service is absent; only the play request needs both.
            playlist.setCurrentIndex(index);
        }
        // Precondition: refreshList has installed the AudioListAdapter; otherwise getAdapter() is
        // null here.
        AudioItem item = ((AudioListAdapter) recyclerView.getAdapter()).getItem(index);
        if (item == null || audioService == null) {
            return;
        }
        // The service gets this list before the play intent is sent, and TRACK_INDEX is a row of
        // that list.
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setResumeRequested(false);
        Intent playIntent = serviceIntent(audioService.getPlayAction())
                .putExtra(PACKAGE_PREFIX + "extra.TRACK_INDEX", index);
        startService(playIntent);
        // the next updateControls takes the service's title
        trackTitleView = null;
        // startService keeps the service running past an unbind. When it is not yet bound, the
        // bind's onServiceConnected refreshes the controls; when already bound, updateControls
        // runs at once.
        if (!serviceBound) {
            serviceBinding = true;
            bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateControls();
        }
    }

    // ---- services ----

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The service comes from the binder's serviceRef. The checks below allow for a null
            // result.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Controls first, then the blink check, so a paused track of this list blinks right
            // after binding.
            updateControls();
            blinkIfPausedHere();
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // takes this list, without playing
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setResumeRequested(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // share the service's instance: one current index and state
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setResumeRequested(false);
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A requested track plays here when refreshList ran before the service connected.
                // Unlike refreshList, the service's state is not checked first.
                if (autoPlayIndex >= 0) {
                    playTrackAt(autoPlayIndex);
                    autoPlayIndex = -1;
                }
            }
            // Indicators are redrawn from the stored prefs on every connection.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag drops here; audioService keeps its reference until onDestroy clears
            // it.
            serviceBound = false;
        }
    };

    private final ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The cache service is set to audio_cache.dat and preloads this screen's cache file.
            // Then a new PlaylistCacheTask reconciles the rows; onStop cancels it.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.preloadCache("Audio368624_cache.dat");
            cacheTask = new PlaylistCacheTask();
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
        }
    };

    private boolean isCacheFilePresent(String path) {
        // False without the cache service or a file name, so a tracked item with no name counts as
        // missing.
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * Brings the cache states of the tracks in line with the cached files and the audio service,
     * in the background; the list is redrawn when something changed.
     */
    final class PlaylistCacheTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            // playlist is read once into a local, so a list swapped in by a broadcast mid-loop
            // cannot mix rows of two lists.
            Playlist list = playlist;
            if (list == null || cacheService == null) {
                return false;
            }
            boolean changed = false;
            boolean storageReady = ConnectivityCheck.isStorageAvailable();
            boolean networkReady = ConnectivityCheck.isNetworkAvailable();
            boolean samePlaylist = audioService != null && list.isSamePlaylist(audioService.getPlaylist());
            // With another list playing, current is AudioItem.empty() and isCurrent stays false
            // through samePlaylist.
            AudioItem current = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
            // isCancelled is checked on each row, so the cancel(true) in onStop ends the loop
            // early.
            for (int i = 0; i < list.size() && !isCancelled(); i++) {
                AudioItem item = list.getItem(i);
                if (item == null) {
                    continue;
                }
                String uri = item.uri;
                boolean isCurrent = samePlaylist && item.isSameAs(current);
                if (cacheService.isTracked(uri)) {
                    CacheItem cacheItem = cacheService.getCacheItem(uri);
                    // Storage must be available before the file is checked; without storage the
                    // file counts as missing.
                    boolean present = storageReady && isCacheFilePresent(cacheItem.fileName);
                    // Example: cached is true but the file is gone, so the downloaded flag is
                    // cleared. Cached is false with DOWNLOADED status: the flag is set if the file
                    // exists, otherwise the status drops to NONE. Both count as a change.
                    if (cacheItem.cached) {
                        // kept only while its file is there
                        if (!present) {
                            cacheService.setDownloadedFlag(uri, false);
                            changed = true;
                        }
                    } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                        if (present) {
                            cacheService.setDownloadedFlag(uri, true);
                        } else {
                            cacheService.setItemStatus(uri, CacheItem.Status.NONE);
                        }
                        changed = true;
                    }
                    CacheItem.Status status = cacheItem.status;
                    if (audioService == null) {
                        // without a service, playback marks are left alone
                    } else if (networkReady && status == CacheItem.Status.QUEUED) {
                        // QUEUED rows start downloading only with a network, and never for live
                        // streams or items that are not cacheable.
                        if (item.isCacheable() && !item.type.isLiveStream()) {
                            cacheService.downloadFile(uri);
                        }
                    } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                            && !isCurrent) {
                        // A row still marked PLAYING or STREAMING that is not the service's
                        // current item is set to STOPPED.
                        cacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
                        changed = true;
                    }
                }
                // the current row mirrors the service while it plays or pauses
                if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
                    // Paused → PAUSED, playing a stream → STREAMING, otherwise PLAYING. This is
                    // reached only when samePlaylist holds, so audioService is not null here.
                    cacheService.setItemStatus(uri, !audioService.isPlaying() ? CacheItem.Status.PAUSED
                            : audioService.isStreaming() ? CacheItem.Status.STREAMING : CacheItem.Status.PLAYING);
                    changed = true;
                }
            }
            return changed;
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // The redraw runs on the main thread, and only when some row changed.
            if (!isCancelled() && changed) {
                notifyList();
            }
        }
    }

    /** Follows the service while it plays this activity's list. */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts from a service playing another list are dropped, so these controls never
            // show that list's state.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            String action = intent.getAction();
            if ((PACKAGE_PREFIX + "broadcast.STATE_CHANGED").equals(action)) {
                // Enum.valueOf throws NullPointerException for a missing STATE extra and
                // IllegalArgumentException for an unknown name.
                switch (AudioService.State.valueOf(intent.getStringExtra(PACKAGE_PREFIX + "extra.STATE"))) {
                    case Preparing:
                        // Preparing shows Pause and a zeroed position before playback has started.
                        setTrackTitle(audioService.getNowPlayingText());
                        updatePlayButtons(true);
                        stopBlinking();
                        resetPosition();
                        break;
                    case Playing:
                        // updateControls reads duration, position and title again and restarts the
                        // seek bar loop.
                        updateControls();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        blinkController.start();
                        break;
                    case Stopped:
                        resetPosition();
                        updatePlayButtons(false);
                        stopBlinking();
                        // The title is blanked unless it is null or already the no_track
                        // placeholder.
                        if (statusText != null && !isNoTrackShown()) {
                            setTrackTitle("");
                        }
                        break;
                }
                // Every state change redraws the rows.
                notifyList();
            } else if ((PACKAGE_PREFIX + "broadcast.POSITION_CHANGED").equals(action)) {
                // A missing position extra counts as 0.
                int position = intent.getIntExtra(PACKAGE_PREFIX + "extra.SEEK_POSITION", 0);
                if (seekBar != null) {
                    seekBar.setProgress(position);
                    setText(R.id.time_current, TimeFormatter.format(position));
                }
            } else if ((PACKAGE_PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED").equals(action)) {
                String text = intent.getStringExtra(PACKAGE_PREFIX + "extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows the no_track placeholder.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService.isStopped() && statusText != null && !isNoTrackShown()) {
                    // a text arriving after a stop blanks the title
                    text = "";
                }
                setTrackTitle(text);
            } else if ((PACKAGE_PREFIX + "broadcast.ERROR").equals(action)) {
                String message = intent.getStringExtra(PACKAGE_PREFIX + "extra.ERROR_MESSAGE");
                if (message != null) {
                    // An error message replaces the title. updateControls keeps it later, because
                    // it only retitles when the title is missing or is no_track.
                    setTrackTitle(message);
                }
            }
        }
    }

    /** Takes the loaded or expanded playlist from Audio368624_PlaylistManager. */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String prefix = Audio368624_PlaylistManager.getActionPrefix() + "broadcast.";
            if ((prefix + "PLAYLIST_NOT_LOADED").equals(action)) {
                // NOT_LOADED makes this screen expand from the resource arrays; the result comes
                // back as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ((prefix + "PLAYLIST_LOADED").equals(action) || (prefix + "PLAYLIST_EXPANDED").equals(action)) {
                boolean loaded = (prefix + "PLAYLIST_LOADED").equals(action);
                // compares the service's list with the one shown until now
                boolean sameList = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist newList = Audio368624_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    // The stored prefs override the modes the new list came with.
                    playlist.repeatMode = getRepeatMode();
                    playlist.shuffleMode = getShuffleMode();
                    // before refreshList, whose autoplay compares with the service's list
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // an expanded list was saved by the manager already
                    if (loaded) {
                        savePlaylist();
                    }
                    if (sameList) {
                        // A service that held the old list, or none, takes the new instance, even
                        // when syncServicePlaylist returned early.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // Only a load refreshes the controls here; an expand instead ends by hiding
                    // the spinner.
                    if (loaded) {
                        updateControls();
                        blinkIfPausedHere();
                    }
                }
                if (!loaded) {
                    hideRefreshSpinner();
                }
            } else if ((prefix + "ERROR").equals(action)
                    && PlaylistStatus.ERROR_EXPANDING.name().equals(intent.getStringExtra(PM_EXTRA + "STATUS"))) {
                hideRefreshSpinner();
            }
        }
    }

    // ---- ringtone, notification and alarm sounds ----

    private boolean canWriteSettings() {
        // Writing system settings needs the user's grant only from API 23 (M).
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    private boolean hasPhoneHardware() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as phone hardware; only PHONE_TYPE_NONE means there is
        // none.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Shared by the dialog's cancel, its Cancel button and the back key. It forgets the pending
     * sound request.
     */
    private final DialogInterface.OnCancelListener clearPendingSound = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            pendingType = -1;
            pendingIndex = -1;
        }
    };

    /** Asks with ok/cancel; ok runs onOk, cancel or back drop the pending sound. */
    private void showConfirmDialog(int messageRes, final Runnable onOk) {
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int button) {
                if (button == DialogInterface.BUTTON_POSITIVE) {
                    onOk.run();
                } else {
                    clearPendingSound.onCancel(dialog);
                }
            }
        };
        new AlertDialog.Builder(this)
                .setMessage(getString(messageRes))
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(clearPendingSound)
                .create().show();
    }

    /** Sets the sound of group type (1-3) once WRITE_SETTINGS and storage are granted. */
    private void setSound(final int type, int index) {
        // The request is stored first, so whichever path completes it (settings page, permission
        // result or this call) knows the group and the track.
        pendingType = type;
        pendingIndex = index;
        if (!canWriteSettings()) {
            // the settings page answers in onActivityResult (50)
            showConfirmDialog(R.string.write_settings_permission_request, new Runnable() {
                @Override
                public void run() {
                    startActivityForResult(new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS)
                            .setData(Uri.parse("package:" + getPackageName())), 50);
                }
            });
            return;
        }
        // Storage is checked only after settings access, so a sound needs both grants.
        final String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (ContextCompat.checkSelfPermission(this, storage[0]) != PackageManager.PERMISSION_GRANTED) {
            // the result (request code = type) arrives in onRequestPermissionsResult
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, storage[0])) {
                showConfirmDialog(R.string.file_save_permission_request, new Runnable() {
                    @Override
                    public void run() {
                        // The request code is the group (1-3), which onRequestPermissionsResult
                        // maps back through SOUND_TYPES.
                        ActivityCompat.requestPermissions(Audio368624.this, storage, pendingType);
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, storage, type);
            }
            return;
        }
        // Example: group 2 → SOUND_TYPES[2], which is TYPE_NOTIFICATION.
        startSetRingtoneService(index, SOUND_TYPES[type]);
        pendingType = -1;
        pendingIndex = -1;
    }

    private String getTypeLabel(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            // Any type other than ringtone or notification gets the alarm label.
            default:
                return getString(R.string.alarm_sound);
        }
    }

    private void startSetRingtoneService(int index, int type) {
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        int error = 0;
        // Checks run in order and the first failure wins: no mounted storage, no playlist, no
        // item, a live stream, then a ringtone without phone hardware. Two of them show formatted
        // toasts directly; the others set error, which is shown once at the end.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
        } else if (playlist == null) {
            error = R.string.error_no_playlist;
        } else if (item == null) {
            error = R.string.error_could_not_get_selected_item;
        } else if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
        } else if (!hasPhoneHardware() && type == RingtoneManager.TYPE_RINGTONE) {
            error = R.string.unable_to_set_ringtone_on_wifi;
        } else {
            // The item itself goes in the intent with the playlist folder. playlist cannot be null
            // here because of the checks above.
            startService(new Intent(this, SetRingtoneService.class)
                    .putExtra(PACKAGE_PREFIX + "SetRingtoneService.AUDIO_ITEM", item)
                    .putExtra(PACKAGE_PREFIX + "SetRingtoneService.AUDIO_FOLDER", playlist.folder)
                    .putExtra(PACKAGE_PREFIX + "SetRingtoneService.RINGTONE_TYPE", type));
        }
        if (error != 0) {
            Toast.makeText(this, error, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // back from the write-settings page: retry the pending sound
        if (requestCode == 50) {
            // Both pending values must survive the trip. Without the grant, or with a cleared
            // request, they are dropped.
            if (canWriteSettings() && pendingType != -1 && pendingIndex != -1) {
                setSound(pendingType, pendingIndex);
            } else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1-3 are the sound groups sent by setSound. An empty grantResults array counts as
        // not granted.
        if (requestCode >= 1 && requestCode <= 3) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startSetRingtoneService(pendingIndex, SOUND_TYPES[requestCode]);
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending values are cleared after any result, including other request codes.
        pendingType = -1;
        pendingIndex = -1;
    }

    // ---- sharing ----

    /** "Listening to Title (Artist, Album, Year) uri" for the share text. */
    private String describeItem(AudioItem item) {
        String description = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                description = item.title;
                String details = "";
                // Example: title "Song", artist "A", empty album, year "1999" gives "Song (A,
                // 1999)". " uri" is added when shareable, and all of it is wrapped in
                // listening_to.
                for (String part : new String[]{item.artist, item.album, item.year}) {
                    if (part != null && part.length() > 0) {
                        details += (details.length() > 0 ? ", " : "") + part;
                    }
                }
                if (details.length() > 0) {
                    description += " (" + details + ")";
                }
                if (item.isUriShareable()) {
                    description += " " + item.uri;
                }
            } else if (item.uri != null) {
                description = item.uri;
            }
        }
        return getString(R.string.listening_to, description);
    }

    private void share(String text) {
        // Plain-text ACTION_SEND without a chooser; startActivity throws ActivityNotFoundException
        // when nothing handles it.
        startActivity(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text));
    }

    // ---- track info ----

    private boolean hasNewBadHtml(String uri) {
        // True for any non-null URI except the one last stored in lastBadHtml.
        return uri != null && !uri.equals(lastBadHtml);
    }

    /** Shows the track info dialog of a stream, with its status page when info is not empty. */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        // the fetch is over: cancelling the progress dialog now does nothing
        pendingTask = null;
        pendingItem = null;
        // Posted to the main-thread handler, so the dialog work runs there whichever thread calls
        // this method.
        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(3);
                trackInfoTitle = item.title;
                trackInfoShoutcast = "";
                // The comparison with StreamInfo.empty() is by reference, so only that exact
                // object skips the statistics.
                if (info != null && info != StreamInfo.empty()) {
                    String nl = System.getProperty("line.separator");
                    if (info.getSongTitle().length() > 0) {
                        // Example: item "Radio" and song "Hit" give "Radio", two line separators,
                        // then "Hit".
                        trackInfoTitle = item.title + nl + nl + info.getSongTitle();
                    }
                    // A status of 0 counts as offline; any other value counts as online.
                    trackInfoShoutcast = getString(info.status != 0
                            ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl
                            + getString(R.string.metadata_current_listeners, info.currentListeners,
                            info.uniqueListeners) + nl
                            + getString(R.string.metadata_peak_listeners, info.peakListeners) + nl
                            + getString(R.string.metadata_max_listeners, info.maxListeners) + nl
                            + getString(R.string.metadata_bitrate, info.bitrate);
                }
                // Stream dialogs have no artist, album or year. The scroll is reset so a new
                // stream opens at the top.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);
            }
        });
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            // Kept in trackInfoView for onPrepareDialog and onSaveInstanceState. A managed dialog
            // is created once per id until removeDialog, so later shows reuse this view.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // OK and cancel both clear showingTrackInfo, so onSaveInstanceState
                            // stops saving the scroll position.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
        } else if (id == 3) {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // only a running fetch is cancelled
                    if (pendingTask != null) {
                        pendingTask.cancel(true);
                        pendingTask = null;
                        pendingItem = null;
                        // Removing the managed dialog makes the next showDialog(3) create it
                        // again.
                        removeDialog(3);
                    }
                }
            });
            return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    /** Shows a section's heading, line and text when its text is not empty. */
    private boolean showSection(int headingId, int lineId, int textId, String text) {
        // Null or empty text hides the heading, line and text together. The result is true only
        // when the text was set on a view that was found.
        boolean shown = text != null && text.length() > 0;
        int visibility = shown ? View.VISIBLE : View.GONE;
        for (int id : new int[]{headingId, lineId, textId}) {
            View view = trackInfoView.findViewById(id);
            if (view != null) {
                view.setVisibility(visibility);
            }
        }
        TextView view = (TextView) trackInfoView.findViewById(textId);
        if (shown && view != null) {
            view.setText(text);
        }
        return shown && view != null;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs on every showDialog, also after recreation, so the contents come only from the
        // track info fields restored in onCreate.
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Without showingTrackInfo, the dialog keeps its previous contents.
            if (showingTrackInfo && trackInfoView != null) {
                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    // A null or empty title shows track_has_no_title instead.
                    title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
                showSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
                showSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
                showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
                if (showSection(R.id.description_heading, R.id.description_line, R.id.description_text,
                        trackInfoDescription)) {
                    // after layout: 0 for a new dialog, the saved position after recreation
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else if (id == 3) {
            // Showing dialog 3 is what starts a lookup, so pendingItem must be set before
            // showDialog(3), as onContextItemSelected does.
            final AudioItem item = pendingItem;
            if (item == null) {
                // A null pendingItem posts a TrackInfoFailedToast instead of starting a fetch.
                handler.post(new TrackInfoFailedToast(this));
            } else if (item.type.isLiveStream()) {
                // a stream whose status page was bad opens at once, without statistics
                if (hasNewBadHtml(item.uri)) {
                    MetadataTask task = new MetadataTask(new MetadataListener(this, item));
                    // pendingTask lets cancelling dialog 3, or onDestroy, stop this task.
                    pendingTask = task;
                    task.execute(item.uri);
                } else {
                    showTrackInfo(item, StreamInfo.empty());
                }
            } else {
                TrackInfoCallback callback = new TrackInfoLoadedCallback(this, item);
                // Asset tracks open under playlist.folder when one is set. Example: folder "music"
                // and uri "a.mp3" give "music/a.mp3". ArtworkTask closes the descriptor.
                if (item.isAsset()) {
                    ArtworkTask task = new ArtworkTask(callback);
                    pendingTask = task;
                    String folder = playlist != null ? playlist.folder : null;
                    try {
                        task.execute(getAssets().openFd(
                                folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri));
                    } catch (IOException e) {
                        // openFd failed: the fetch state is cleared so a cancel finds nothing, and
                        // an Audio368624FallbackRunnable is posted for the item.
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        handler.post(new Audio368624FallbackRunnable(this, item));
                    }
                } else {
                    // Non-asset tracks go to LyricsTask by URI with the same callback.
                    LyricsTask task = new LyricsTask(callback);
                    pendingTask = task;
                    task.execute(item.uri);
                }
            }
        }
    }

    // ---- list, menus and clicks ----

    @Override
    public void onTrackSelected(int index) {
        // Negative indexes, meaning no row position, are ignored.
        if (index >= 0) {
            playTrackAt(index);
        }
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index) {
        // Nothing is added for a missing list or an index outside it.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        // every item id is the track index
        AudioItem item = playlist.getItem(index);
        // Track info is offered only for a real item. The sound and share entries are still added
        // for a null item, and onContextItemSelected handles that case.
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // Ringtone is offered only with phone hardware, matching the check in
        // startSetRingtoneService.
        if (hasPhoneHardware()) {
            menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
        menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
        // The adapter adds the cache entries and is told whether the cache service is bound;
        // groups 11-19 are handled in onContextItemSelected.
        AudioListAdapter.addCacheMenuItems(menu, index, item, playlist, audioService, cacheService != null);
    }

    /** An AudioCacheService start intent, for when the cache service is not bound. */
    private Intent cacheIntent(String action, String uri) {
        return new Intent(PACKAGE_PREFIX + "AudioCache.action." + action, null, getApplicationContext(),
                AudioCacheService.class)
                .putExtra(PACKAGE_PREFIX + "extra.FROM_URI", uri);
    }

    /** Plays the track when its download is done. */
    private void downloadAndPlay(AudioItem item, int position) {
        // The play intent becomes a PendingIntent for the cache download. It carries a second
        // PendingIntent that reloads this screen's playlist file.
        Intent playIntent = serviceIntent(PACKAGE_PREFIX + "audio.action.PLAY")
                .putExtra(PACKAGE_PREFIX + "extra.TRACK_INDEX", position)
                .putExtra(PACKAGE_PREFIX + "extra.PLAYER_TYPE", 0)
                .putExtra(PACKAGE_PREFIX + "extra.PLAYLIST_ID", playlist.id)
                .putExtra(PACKAGE_PREFIX + "extra.PLAYLIST_MANAGER_PREFIX",
                        Audio368624_PlaylistManager.getActionPrefix());
        if (item.title != null && !item.title.isEmpty()) {
            playIntent.putExtra(PACKAGE_PREFIX + "extra.TITLE", item.title);
        }
        // distinct request codes: PendingIntents that differ only in extras would be merged
        Intent loadIntent = Audio368624_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
        playIntent.putExtra(PACKAGE_PREFIX + "extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
        PendingIntent autoplayIntent = PendingIntent.getService(this, RequestCodes.next(), playIntent, 0);
        // A null PendingIntent shows the start error, and no download is requested.
        if (autoplayIntent == null) {
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
        } else if (cacheService != null) {
            cacheService.download(item.uri, false, true, autoplayIntent);
        } else {
            startService(cacheIntent("DOWNLOAD", item.uri)
                    .putExtra(PACKAGE_PREFIX + "extra.AUTOPLAY", true)
                    .putExtra(PACKAGE_PREFIX + "extra.AUTOPLAY_INTENT", autoplayIntent));
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // the item id is the track index
        int position = menuItem.getItemId();
        // -1 means the item carries no track index, so it goes to the superclass.
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }
        AudioItem item = playlist != null ? playlist.getItem(position) : null;
        int group = menuItem.getGroupId();
        // cacheable excludes live streams. current means the service plays this list and this row
        // is its current index.
        boolean cacheable = item != null && item.isCacheable() && !item.type.isLiveStream();
        boolean current = audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
        switch (group) {
            case 6: // track info
                if (item != null) {
                    // The fetch itself starts in onPrepareDialog of dialog 3, which reads
                    // pendingItem.
                    pendingItem = item;
                    showDialog(3);
                }
                break;
            case 1: // ringtone
            case 2: // notification sound
            case 3: // alarm sound
                // The group number doubles as the SOUND_TYPES index and the permission request
                // code.
                setSound(group, position);
                break;
            case 4: // share
                if (item != null) {
                    share(describeItem(item));
                } else {
                    Toast.makeText(this, playlist == null ? R.string.error_no_playlist
                            : R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
                break;
            case 11: // download, then play
                if (cacheable) {
                    downloadAndPlay(item, position);
                }
                break;
            case 12: // download to the cache
                if (cacheable && cacheService != null) {
                    cacheService.downloadFile(item.uri);
                } else if (cacheable) {
                    startService(cacheIntent("DOWNLOAD", item.uri).putExtra(PACKAGE_PREFIX + "extra.AUTOPLAY", false));
                }
                break;
            case 13: // cancel the download
                if (item != null && cacheService != null) {
                    cacheService.cancelDownload(item.uri);
                }
                break;
            case 14:
            case 15: // play
                playTrackAt(position);
                break;
            case 16: // pause
            case 17: // stop
                // Pause and stop act only on the row the service is playing from this list.
                if (current) {
                    audioService.startIndex = 0;
                    audioService.setResumeRequested(false);
                    startService(serviceIntent(group == 16 ? audioService.getPauseAction() : audioService.getStopAction()));
                }
                break;
            case 18: // rewind: the player when on this track, the stored position always
                if (audioService != null && playlist != null) {
                    if (current) {
                        audioService.startIndex = 0;
                        audioService.setResumeRequested(false);
                        audioService.seekTo(0);
                    }
                    // The stored progress is reset even for a row that is not playing, which is
                    // why the redraw also happens without current.
                    if (cacheService != null) {
                        cacheService.updateProgress(playlist.getUri(position), 0);
                    }
                    if (current || cacheService != null) {
                        notifyList();
                    }
                }
                break;
            case 19: // delete the cached file
                if (item != null && cacheService != null) {
                    cacheService.deleteCache(item.uri);
                } else if (item != null) {
                    // With the cache service unbound, the deletion goes out as a DELETE start
                    // intent.
                    startService(cacheIntent("DELETE", item.uri));
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == R.id.play) {
            // Play hands the service this list and starts at its current index (0 without a list).
            // With no bound service, nothing happens.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                startService(serviceIntent(audioService.getPlayAction())
                        .putExtra(PACKAGE_PREFIX + "extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0)
                        .putExtra(PACKAGE_PREFIX + "extra.PLAYER_TYPE", 0));
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                startService(serviceIntent(audioService.getPauseAction()));
            }
        } else if (viewId == R.id.prev || viewId == R.id.next) {
            boolean next = viewId == R.id.next;
            if (isPlayingCurrentPlaylist()) {
                startService(serviceIntent(next ? audioService.getNextAction() : audioService.getPrevAction()));
            } else if (playlist != null) {
                // the service plays something else: only the selection moves
                if (next) {
                    // Example: the service is idle and the current index is 3. Next calls
                    // advance(MANUAL) on the list's own selection, and no sound starts.
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                } else {
                    playlist.previous();
                }
                notifyList();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // The toggle reads the stored mode, not the list's.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF.
            switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
        MenuItem shareItem = menu.findItem(R.id.share);
        if (shareItem != null) {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
        // refresh only for a list that is expanded
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            // A spinner owed from before the menu existed is applied now.
            if (progressShown) {
                showRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Passing false adds no common items.
        return super.onCreateOptionsMenu(getMenuInflater(), menu, false);
    }

    private static void checkItem(Menu menu, int id) {
        MenuItem item = menu.findItem(id);
        if (item != null) {
            item.setChecked(true);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The radio items are checked from the stored prefs each time the menu opens.
        checkItem(menu, getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        Playlist.RepeatMode repeat = getRepeatMode();
        checkItem(menu, repeat == Playlist.RepeatMode.ONE_TRACK ? R.id.repeat_mode_single
                : repeat == Playlist.RepeatMode.ALL_TRACKS ? R.id.repeat_mode_all : R.id.repeat_mode_off);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.refresh) {
            // the position is kept for the expanded list
            savePlaylistState();
            expandPlaylist();
        } else if (id == R.id.shuffle_mode_on || id == R.id.shuffle_mode_off) {
            setShuffleMode(id == R.id.shuffle_mode_on ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL,
                    null);
            // Shuffle items also return the superclass's result, unlike the repeat items.
            return super.onOptionsItemSelected(item);
        } else if ((id == R.id.repeat_mode_all || id == R.id.repeat_mode_single || id == R.id.repeat_mode_off)
                && playlist != null) {
            setRepeatMode(id == R.id.repeat_mode_all ? Playlist.RepeatMode.ALL_TRACKS
                    : id == R.id.repeat_mode_single ? Playlist.RepeatMode.ONE_TRACK : Playlist.RepeatMode.OFF, null);
        } else if (id == R.id.share) {
            String text = "";
            if (audioService != null && audioService.hasTrack()) {
                // the playing title, and the URI of a remote track
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to, title);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isUriShareable()) {
                    text += (text.length() > 0 ? " " : "") + currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                text = describeItem(playlist.getCurrentItem());
            }
            if (text.length() == 0) {
                text = getString(R.string.listening_to, AppInfo.getAppName(this, AppInfo.getLabelResId(this)));
            }
            share(text);
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(serviceIntent(audioService.getStopAction()));
            }
        } else if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    // ---- lifecycle ----

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate calls setContentView(), so the layout exists before any findViewById
        // below.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio368624_activity_title);

        // the controls keep their own ids
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        controls.setLayoutResource(R.layout.music_controls);
        controls.setInflatedId(View.NO_ID);
        controls.inflate();
        for (int id : new int[]{R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle,
                R.id.indicator_repeat}) {
            // Every control must exist in music_controls; a missing id throws here.
            findViewById(id).setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Restores the dialog and toolbar state. Each key string must stay identical to the one in
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressShown = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // The launching intent's AutoPlayTrack extra, -1 when absent.
        autoPlayIndex = getIntent().getIntExtra("AutoPlayTrack", -1);

        // while the manager loads or expands, its broadcast brings the list
        if (!Audio368624_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandable lists load a saved copy through the manager. Others are built right here
            // from the four resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio368624_track_types,
                    R.array.Audio368624_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // any saved copy while track info is restored, else one at most a day old
                refreshPlaylist((showingTrackInfo || pendingItem != null) ? 0L : ONE_DAY);
            } else {
                Playlist.Expander expander = new Playlist.Expander(this);
                expander.path = PLAYLIST_ID;
                expander.addTracks(this, R.array.Audio368624_track_files, R.array.Audio368624_track_titles,
                        R.array.Audio368624_track_descriptions, R.array.Audio368624_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.activityClassName = getClass().getName();
                // This directly built list never goes through the manager, and onStop does not
                // save it because playlistExpandable is false.
                playlist = expander.build();
                refreshList();
            }
        } else {
            // A fresh start learns expandability now; a recreated one already has it from the
            // bundle.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio368624_track_types,
                        R.array.Audio368624_track_files);
            }
            // An expand that is already running shows the spinner; its broadcast hides it.
            if (Audio368624_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        applyToolbarTheme();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!serviceBound && !serviceBinding) {
            // serviceBinding: bind once until onServiceConnected
            serviceBinding = true;
            bindService(serviceIntent(PACKAGE_PREFIX + "audio.action.START")
                            .putExtra(PACKAGE_PREFIX + "extra.PLAYER_TYPE", 0),
                    serviceConnection, Context.BIND_AUTO_CREATE);
            // The cache service binds on the same condition and unbinds together with the audio
            // service in onStop.
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Both receivers are local broadcasts, registered at most once per start and removed in
        // onStop.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter();
            for (String name : new String[]{"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "ERROR"}) {
                filter.addAction(PACKAGE_PREFIX + "broadcast." + name);
            }
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter();
            for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "ERROR"}) {
                filter.addAction(Audio368624_PlaylistManager.getActionPrefix() + "broadcast." + name);
            }
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistReceiver, filter);
        }
        // broadcasts were missed while stopped
        updateControls();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Back from the background: EXPANDED expands again, SAVED reloads a copy up to a day old,
        // and any other status does nothing.
        if (playlistExpandable) {
            PlaylistStatus status = Audio368624_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                refreshPlaylist(ONE_DAY);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll position is saved on every pause for refreshList to restore.
        savePlaylistState();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // A manager that is busy saving or expanding gets no further save request.
        if (playlistExpandable && !Audio368624_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Cancelling stops the row loop; a new task starts on the next cache service connection.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Both services unbind together, including a bind still in progress (serviceBinding).
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            unbindService(cacheServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // looked up again on the next start
        trackTitleView = null;
        seekBar = null;
        // Also sets progressShown to false, so a spinner is not owed after the restart.
        hideRefreshSpinner();
    }

    @Override
    protected void onDestroy() {
        // A running fetch is cancelled, and the service reference is dropped.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Saving pendingItem lets onCreate restore the fetch. Its presence also makes onCreate
        // accept a saved playlist of any age.
        if (pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll is read only while the dialog shows. Otherwise the field keeps its last value
        // but is not saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", progressShown);
        bundle.putBoolean("NeedRefreshAction", refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }
}
