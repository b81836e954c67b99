/*
 * Presents a playlist screen with now-playing controls and forwards user actions to a bound
 * AudioService and AudioCacheService. onStart binds both services and registers three local
 * broadcast receivers, and onStop reverses each of those steps, so the two must stay paired. The
 * playlist is either built at once from resource arrays or, when expandable, loaded or expanded by
 * Audio368105_PlaylistManager, whose broadcasts return it through PlaylistManagerReceiver and
 * syncServicePlaylist. Shuffle and repeat modes live in shared preferences and are copied onto
 * both the local and the service playlist. Ringtone-style context actions pass through
 * write-settings and storage permission requests before SetRingtoneService is started.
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
import android.content.res.AssetFileDescriptor;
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the control buttons and as the track-select and context-menu
 * callbacks of AudioListAdapter, which refreshList constructs with this activity passed for its
 * first three arguments. Most state lives in fields shared by the lifecycle methods, the two
 * service connections and the inner receivers, all of which work on the same instance.
 */
public class Audio368105 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.TrackSelectListener,
        AudioListAdapter.ContextMenuCreator {
    // Analytics category
    private static final String CATEGORY = "Audio";
    // Preference keys
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * Both preference keys store an enum constant's name in the file from getPrefs; getShuffleMode
     * and getRepeatMode pass the stored text to valueOf, which throws IllegalArgumentException for
     * any text that is not an exact constant name.
     */
    private static final String REPEAT_MODE = "REPEAT_MODE";
    // Request codes
    private static final int REQUEST_SET_RINGTONE = 1;
    /**
     * The three REQUEST_SET_ codes serve both as pendingRequestType values and as request codes
     * for ActivityCompat.requestPermissions, so runWithStoragePermission and
     * onRequestPermissionsResult each switch on them to pick the RingtoneManager sound type.
     */
    private static final int REQUEST_SET_NOTIFICATION = 2;
    private static final int REQUEST_SET_ALARM = 3;
    /**
     * Used only with startActivityForResult for the system write-settings screen; onActivityResult
     * matches it and, if the grant now holds, resumes the stored ringtone-style request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    // Dialog IDs
    static final int DIALOG_TRACK_INFO = 2;
    /**
     * Managed dialog ids shared by showDialog, onCreateDialog and onPrepareDialog; preparing the
     * wait dialog is what starts the metadata, artwork or lyrics task, and showTrackInfo later
     * swaps it for the track-info dialog.
     */
    static final int DIALOG_WAIT_FOR_METADATA = 3;
    // Member variables
    private static boolean flagEnabled = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it with the "material" argument.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * The value -1 marks the color as not yet set; onCreate fills it once from
     * AppInfo.getLabelResId, and the share texts pass it to AppInfo.getAppName.
     */
    int accentColor = -1;
    /**
     * Hold a ringtone, notification or alarm request while permission dialogs or the
     * write-settings screen are open; -1 in either means nothing is pending, and the result
     * handlers and cancel paths reset both to -1.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences at each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * True from the cache service's onServiceConnected until its disconnect or the unbinding in
     * onStop.
     */
    private boolean cacheBound;
    private AudioCacheApi cacheListener;
    /**
     * At most one cache reconciliation task is referenced here: a new cache connection cancels the
     * previous one, and onStop cancels and clears it.
     */
    private PlaylistCacheTask cacheTask;
    private int toolbarColor;
    /**
     * Created lazily by showToast and then reused, so a new shuffle or repeat message replaces the
     * text of the previous one rather than stacking a second toast.
     */
    private Toast toast = null;
    /**
     * Starting ARGB tint for the main control icons and time texts, replaced by applyThemeColors
     * once the theme or toolbar swatch is known.
     */
    private int defaultIconColor = 0xdfffffff;
    /**
     * Tint for the shuffle and repeat indicators in their inactive state, derived from the toolbar
     * background and defaultIconColor in applyThemeColors.
     */
    private int selectedIconColor = 0xdfffffff;
    /**
     * serviceBound turns true only in onServiceConnected; serviceBindRequested is set as soon as
     * bindService is called, so onStart does not bind a second time while a connection is still
     * pending, and onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * These flags gate both the context-menu entries and their handlers, so turning one off
     * removes the entry and also makes a stray selection of that group do nothing.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Separate from shareEnabled: this flag controls the Share item of the options menu, while
     * shareEnabled controls the per-track context-menu entry.
     */
    private boolean shareMenuEnabled = true;
    /**
     * Flipped on each blinker tick; the value read at the start of a tick decides the visibility
     * set on that tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created when the activity is constructed, so it is bound to the looper of the constructing
     * thread; showTrackInfo and the metadata fallbacks post their dialog work through it.
     */
    private final Handler handler = new Handler();
    /**
     * Self-rescheduling one-second tick that copies the service position into the seek bar and the
     * current-time text.
     */
    private Runnable progressUpdater;
    /**
     * Each receiver field is non-null exactly while that receiver is registered: onStart creates
     * and registers it, onStop unregisters it and sets the field back to null.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    // Track info dialog
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info dialog, captured in onSaveInstanceState and
     * re-applied after the description is set in onPrepareDialog; showTrackInfo resets it to 0 for
     * a new track.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in the track-info dialog's sections; onPrepareDialog hides any section whose
     * text is null or empty, and all of them survive recreation through the saved-state bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched; set before the wait dialog is shown, parcelled under
     * "GettingTrackInfo" on save, and cleared by showTrackInfo, a cancel of the wait dialog, an
     * unopenable asset or onDestroy.
     */
    AudioItem pendingItem;
    /**
     * The running fetch task, kept so that a cancel of the wait dialog or onDestroy can call
     * cancel(true) on it.
     */
    TrackInfoTask pendingTask;
    /**
     * Stream URL compared by isNewHtml; when a live stream's URL equals it, onPrepareDialog skips
     * the metadata fetch and shows the info without stream details. volatile makes a write from
     * any thread visible to later reads.
     */
    volatile String lastBadHtml;
    /**
     * Display rotation captured in onCreate.
     */
    private int lastRotation = -1;
    /**
     * True when the playlist comes from Audio368105_PlaylistManager instead of being built in
     * onCreate; it turns on saving in onStop, reloading in onRestart and the refresh action.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track is played once both the playlist and the service are ready;
     * refreshList and the audio service connection each clear it after acting on it.
     */
    private boolean autoPlayPending;
    /**
     * Set when the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Service objects taken from the binders' serviceRef in the connection callbacks; both stay
     * null until the first connection.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * The playlist this screen shows. After a service connection or a load it may be the very
     * object the service plays, so cursor moves made here are then also seen by the service.
     */
    private Playlist playlist;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none, and it is
     * reset to -1 once refreshList or the audio service connection has handled it.
     */
    private int autoPlayTrack = -1;
    private MenuItem refreshItem;
    /**
     * refreshSpinning records that the refresh spinner was requested before the menu item existed,
     * and onCreateOptionsMenu starts it once refreshItem is found; needRefreshAction decides
     * whether the refresh item stays in the menu at all.
     */
    private boolean refreshSpinning;
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is open; its OK button and cancel listener clear it, and
     * onCreate uses it to choose a zero max age for the playlist load.
     */
    boolean showingTrackInfo;
    /**
     * Drives the blinking of the current-time text while playback is paused.
     */
    private BlinkController blinker;

    // UI elements
    private SeekBar progressBar;
    /**
     * View references looked up lazily by the setters below; onStop clears trackTitleView and
     * progressBar so the next use looks them up again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Last text given to setTrackTitle, kept even when the view is missing so it can be saved and
     * restored; updatePlayerUi compares it with the no_track string to decide whether to take the
     * service's title.
     */
    private String statusText;

    /**
     * Initialize
     */
    public Audio368105() {
        // Initialize
        super();

        // Blink the current time while playback is not running
        blinker = new BlinkController(new Runnable() {

            @Override
            public final void run() {
                // Each tick flips the current-time view between visible and invisible; the tick
                // rate and start and stop come from BlinkController, and nothing happens before
                // the view has been looked up.
                if (currentTimeView != null) {
                    if (blinkVisible) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    blinkVisible = !blinkVisible;
                }
            }
        });
        progressUpdater = new Runnable() {

            @Override
            public final void run() {
                if (audioService != null) {
                    if (progressBar != null) {
                        int currentSeekPosition = audioService.getCurrentPosition();
                        // A position of -1 means the service has none to report; the text then
                        // reads 0:00.
                        if (currentSeekPosition != -1) {
                            progressBar.setProgress(currentSeekPosition);
                            setCurrentTimeText(TimeFormatter.format(currentSeekPosition));
                        } else {
                            progressBar.setProgress(currentSeekPosition);
                            setCurrentTimeText("0:00");
                        }
                        // The next tick is queued only while playing, so the loop ends by itself
                        // after a pause or stop; updatePlayerUi starts it again.
                        if (audioService.isPlaying()) {
                            progressBar.postDelayed(progressUpdater, 1000);
                        }
                    }
                }
            }
        };
    }

    /**
     * Dispatches the control buttons by view id. Play, pause and stop need the service object and
     * do nothing without it; previous and next fall back to moving this playlist's cursor when the
     * service is playing something else. Shuffle flips between two modes and repeat cycles through
     * three.
     */
    @Override
    public void onClick(View view) {
        // Validate
        if (view == null) {
            return;
        }

        // Get the view ID
        int viewId = view.getId();

        // Handle playback controls
        if (viewId == R.id.play) {
            // Play
            if (audioService != null) {
                // Hands this activity's playlist to the service before the play intent so the
                // service plays from it; the TRACK_INDEX extra starts at the playlist's current
                // index, or 0 with no playlist.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                // The intent targets the service's own class with its play action, so the command
                // arrives through startService rather than a direct method call.
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.evvezo.droid.karaoke.nike.ardila.extra.TRACK_INDEX", (playlist != null ? playlist
                        .getCurrentIndex() : 0));
                playIntent.putExtra("com.evvezo.droid.karaoke.nike.ardila.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            // Pause
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (viewId == R.id.stop) {
            // Stop
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (viewId == R.id.prev) {
            // Previous
            if (isPlayingThisPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(prevIntent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            // Next
            if (isPlayingThisPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Shuffle
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Repeat
            Playlist.RepeatMode repeat = getRepeatMode();
            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, each step showing its
            // own toast text.
            switch (repeat) {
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

    /**
     * Called by the adapter when a row is tapped; negative indexes are ignored, and any other
     * index plays that track through playTrack.
     */
    @Override
    public void onTrackSelected(int index) {
        // Validate
        if (index < 0) {
            return;
        }

        // Play the track
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the per-track menu. The group id encodes the action (6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share) and the item id carries the track index, which
     * onContextItemSelected reads back. Nothing is added for an invalid index or a missing
     * playlist.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index) {
        // Validate
        if ((playlist == null) || (playlist.isValidIndex(index) == false)) {
            return;
        }

        // Get the track
        AudioItem item = playlist.getItem(index);

        // Populate the menu
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // A ringtone entry is offered only when isPhoneCapable reports telephony, matching the
        // check setAsSound makes before setting a ringtone.
        if ((ringtoneEnabled) && (isPhoneCapable())) {
            menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
        }
        // Further cache-related entries come from AudioListAdapter; the last argument tells it
        // whether the cache service is bound.
        AudioListAdapter.addCacheMenuItems(menu, index, item, playlist, audioService, audioCacheService != null);
    }

    /**
     * Handle a context menu selection
     *
     * @param item The selected menu item
     * @return <code>true</code> if the selection was handled
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Validate
        int index = item.getItemId();
        // The item id is the track index; an id of -1 is passed to the superclass unhandled.
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        // Handle the selection by menu group
        int groupId = item.getGroupId();
        // Every group handled here returns true even when its guard fails, so a selection falls
        // through to the superclass only for an unknown group.
        switch (groupId) {
            case 6:
                // Track info
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null) {
                        track.type.isLiveStream();
                        // Storing the item before showDialog matters: onPrepareDialog reads
                        // pendingItem to choose and start the fetch task.
                        pendingItem = track;
                        showDialog(DIALOG_WAIT_FOR_METADATA);
                    }
                }
                return true;
            case 1:
                if (ringtoneEnabled) {
                    // Ringtone, notification and alarm follow one chain: without the
                    // write-settings grant the settings screen is requested first and
                    // onActivityResult resumes the request; with it, the storage permission is
                    // checked and setAsSound runs.
                    if (canWriteSettings()) {
                        runWithStoragePermission(REQUEST_SET_RINGTONE, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_RINGTONE, index);
                    }
                }
                return true;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        runWithStoragePermission(REQUEST_SET_NOTIFICATION, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION, index);
                    }
                }
                return true;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        runWithStoragePermission(REQUEST_SET_ALARM, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_ALARM, index);
                    }
                }
                return true;
            case 4:
                // Share
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            // describeTrack builds a listening_to sentence from title, artist,
                            // album, year and a shareable URI; an empty result falls back to the
                            // app's name.
                            String text = describeTrack(track);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                            }
                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            startActivity(shareIntent);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                return true;
            // Download-and-play: a play intent for this track is wrapped in a PendingIntent and
            // handed to the cache service together with the download request. Live streams,
            // non-cacheable tracks and missing items are skipped without a message.
            case 11:
                // Download and play
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if ((track != null) && (track.isCacheable()) && (!track.type.isLiveStream())) {
                        // Each PendingIntent takes its own code from RequestCodes.next();
                        // PendingIntents with equal intents and the same code would be matched
                        // and, with flags 0, reused with their old extras.
                        int requestCode = RequestCodes.next();
                        String title = track.title;
                        Intent playIntent = new Intent("com.evvezo.droid.karaoke.nike.ardila.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra("com.evvezo.droid.karaoke.nike.ardila.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.evvezo.droid.karaoke.nike.ardila.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.evvezo.droid.karaoke.nike.ardila.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.evvezo.droid.karaoke.nike.ardila.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio368105_PlaylistManager.getActionPrefix());
                        if ((title != null) && (!title.isEmpty())) {
                            playIntent.putExtra("com.evvezo.droid.karaoke.nike.ardila.extra.TITLE", title);
                        }
                        // The play intent also carries a PendingIntent for a playlist-manager load
                        // of Audio368105_playlist.json, along with the playlist id and the
                        // manager's action prefix.
                        Intent loadIntent = Audio368105_PlaylistManager.createLoadIntent(this, "Audio368105_playlist.json");
                        playIntent.putExtra("com.evvezo.droid.karaoke.nike.ardila.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // A null PendingIntent ends the action with an error toast and no
                        // download.
                        if (autoplayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service is called directly; otherwise the same request
                        // goes to AudioCacheService as a DOWNLOAD intent whose extras carry the
                        // URI, the autoplay flag and the play PendingIntent.
                        if (audioCacheService != null) {
                            audioCacheService.download(track.uri, false, true, autoplayIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.evvezo.droid.karaoke.nike.ardila.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.evvezo.droid.karaoke.nike.ardila.extra.FROM_URI", track.uri);
                            downloadIntent.putExtra("com.evvezo.droid.karaoke.nike.ardila.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.evvezo.droid.karaoke.nike.ardila.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            // Download only: the same checks as group 11, but no play intent, and AUTOPLAY is
            // false on the intent path.
            case 12:
                // Download
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if ((track != null) && (track.isCacheable()) && (!track.type.isLiveStream())) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(track.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.evvezo.droid.karaoke.nike.ardila.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.evvezo.droid.karaoke.nike.ardila.extra.FROM_URI", track.uri);
                        downloadIntent.putExtra("com.evvezo.droid.karaoke.nike.ardila.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    }
                }
                return true;
            // Cancelling needs the bound cache service; without it the selection is consumed and
            // nothing happens.
            case 13:
                // Cancel the download
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                    }
                }
                return true;
            // Both play groups route to playTrack, which also moves the playlist cursor and binds
            // the service if needed.
            case 14:
            case 15:
                // Play
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause and stop act only when the service is playing this playlist and the chosen row
            // is its current track; a menu opened on another row does nothing. The resume request
            // is cleared before the command is sent.
            case 16:
                // Pause
                if ((audioService != null) && (playlist != null)
                        && (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(index))) {
                    audioService.startIndex = 0;
                    audioService.setResumeRequested(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                return true;
            case 17:
                // Stop
                if ((audioService != null) && (playlist != null)
                        && (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(index))) {
                    audioService.startIndex = 0;
                    audioService.setResumeRequested(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                return true;
            // Rewind: for the current track of the playing playlist the player seeks to 0 and the
            // cached position is zeroed; for any other track only the cached position can be
            // zeroed, which needs the cache service. The list is redrawn only when one of these
            // happened.
            case 18:
                // Rewind to the start of the track
                if ((audioService != null) && (playlist != null)) {
                    boolean reset = false;
                    if ((playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(index))) {
                        audioService.startIndex = 0;
                        audioService.setResumeRequested(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.updateProgress(playlist.getUri(index), 0);
                        }
                        reset = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.updateProgress(playlist.getUri(index), 0);
                        reset = true;
                    }
                    if (reset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            // Deleting goes to the bound cache service when present, otherwise as a DELETE intent
            // to AudioCacheService.
            case 19:
                // Delete the cached file
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(track.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.evvezo.droid.karaoke.nike.ardila.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.evvezo.droid.karaoke.nike.ardila.extra.FROM_URI", track.uri);
                        startService(deleteIntent);
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Get the activity's title for analytics purposes
     *
     * @return The activity's title
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio368105_activity_title);
    }

    /**
     * Get the activity type for analytics purposes
     *
     * @return The activity type
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return CATEGORY;
    }

    /**
     * Get whether the activity should apply a custom window color
     *
     * @return <code>true</code> if the activity should apply the custom window color; <code>false</code> otherwise
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Get a string array of the configured parent activities
     *
     * @return A string array containing the configured parent activities
     */
    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from the activity_000_classes array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Get whether the activity is a detail activity
     *
     * @return <code>true</code> if the activity is a detail activity; <code>false</code> if it is a parent activity
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Get whether the parent activity is reachable
     *
     * @return <code>true</code> if the parent activity is reachable; <code>false</code> if it is not reachable
     */
    @Override
    protected boolean isParentReachable() {
        // Delegates to the static checker shared by all instances.
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Get whether this activity should present the toolbar
     *
     * @return <code>true</code> if the activity should show the toolbar, <code>false</code> if it shouldn't show it
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Callback that is called when the activity is launched
     *
     * @param savedInstanceState The activity's latest saved state, if it was successfully retrieved previously; <code>null</code> otherwise
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Call the superclass's method
        super.onCreate(savedInstanceState);

        // Initialize the local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set up the toolbar title
        setToolbarTitle(R.string.Audio368105_activity_title);

        // Inflate the Now Playing control stubs
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // onCreate inflates the controls, wires the listeners, restores saved state, then either
        // builds the playlist at once or asks Audio368105_PlaylistManager for it; the manager path
        // finishes later in PlaylistManagerReceiver. The stub is hidden if inflation yields no
        // view.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking an
            // id from the stub.
            stub.setInflatedId(View.NO_ID);
            View stubView = stub.inflate();
            if (stubView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Create listeners for playback controls
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Get the content view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Set the accent color if needed
        if (accentColor == -1) {
            // Runs only while accentColor still holds the -1 sentinel.
            accentColor = AppInfo.getLabelResId(this);
        }

        // Restore UI elements and member variables
        boolean gettingTrackInfo;
        // Bundle keys here must match those written in onSaveInstanceState, including the
        // "LastBad7Html" spelling; a mismatch silently yields null or false.
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A parcelled pending item means a fetch was under way at recreation, so
            // gettingTrackInfo is forced true and the playlist load below uses a zero max age.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Restores the title text only when one was saved; setTrackTitle also puts it back
                // into statusText.
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }

        // AutoPlay if necessary
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // Set up the content handlers
        if (!Audio368105_PlaylistManager.isBusy(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio368105_track_types, R.array.Audio368105_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 24 hours is 24 × 60 × 60 × 1000 = 86,400,000 ms; 0 is passed instead while track
                // info is shown or being fetched.
                long maxAge = ((showingTrackInfo == false) && (gettingTrackInfo == false) ? 86400000L : 0L); // 24 hours unless track info is being shown
                startPlaylistLoad(maxAge);
            } else {
                // Create and populate the playlist
                Playlist.Expander playlistExpander = new Playlist.Expander(this);
                playlistExpander.path = "Audio368105/playlist_835175_495624_368105";
                // Tracks come from four resource arrays for files, titles, descriptions and types;
                // the stored shuffle and repeat modes are applied before build().
                Playlist.Expander tracksExpander = playlistExpander.addTracks(this, R.array.Audio368105_track_files,
                        R.array.Audio368105_track_titles, R.array.Audio368105_track_descriptions,
                        R.array.Audio368105_track_types);
                tracksExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksExpander.shuffleMode = getShuffleMode();
                tracksExpander.repeatMode = getRepeatMode();
                tracksExpander.activityClassName = getClass().getName();
                // build() produces the playlist, and refreshList then creates the adapter for it
                // and restores the saved scroll position.
                playlist = tracksExpander.build();
                refreshList();
            }
        } else {
            // Check whether the playlist is expandable
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio368105_track_types, R.array.Audio368105_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Show the loading progress if necessary
            if (Audio368105_PlaylistManager.isExpanding(this)) {
                updateRefreshAction();
            }
        }

        // Make the volume adjust buttons control music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the ad
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);

        // Save the current rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Initialize the theme colors
        applyThemeColors(-1);
    }

    /**
     * Callback that is run when the ads are about to be loaded
     */
    @Override
    public void onDelayedAdLoad() {
        // Call the superclass's method
        super.onDelayedAdLoad();

        // Load the ad
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Same ad load as in onCreate, into the same contentAdLayout container.
        AdHelper.loadContentAd(this, adLayout);
    }

    /**
     * Perform any final cleanup before an activity is destroyed
     */
    @Override
    protected void onDestroy() {
        // cancel(true) allows the fetch thread to be interrupted; the pending item and the service
        // reference are then dropped before the superclass tears down.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Callback to create the options menu
     *
     * @param menu The menu
     * @return <code>true</code> for the menu to be displayed; <code>false</code> to not show the menu
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Create the menu
        MenuInflater inflater = getMenuInflater();
        // The menu comes from audio_list_options_menu; Share and Refresh are then kept or removed
        // according to the flags.
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Add the Share menu item if needed or remove it if not
        if (shareMenuEnabled) {
            // The Share item is forced into the toolbar with the share icon.
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(com.evvezo.droid.karaoke.nike.ardila.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Save the refresh button or remove it
        if (needRefreshAction) {
            // refreshItem is kept so updateRefreshAction and stopRefreshAction can swap its action
            // view, and a spinner requested earlier is started now.
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                updateRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Call the superclass's method
        return super.onCreateOptionsMenu(inflater, menu, false);
    }


    /**
     * Handle a selected options menu item
     *
     * @param item The menu item
     * @return <code>true</code> if the item was already handled; <code>false</code> otherwise
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Initialize
        boolean handled = false;

        // Handle clicks
        switch (item.getItemId()) {
            // The shuffle choices leave handled false, so after the mode changes the item is also
            // passed to the superclass.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat choices need a playlist; without one handled stays false and the
                // superclass gets the item.
                if (playlist == null) {
                    break;
                }
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist == null) {
                    break;
                }
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
                break;
            case R.id.repeat_mode_single:
                if (playlist == null) {
                    break;
                }
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
                break;
            case R.id.share:
                // Get the intent
                String nowPlaying = "";
                // Share text: the service's now-playing text unless it is the no_track
                // placeholder, plus the current item's URI when shareable. Without a loaded
                // service track the playlist's current item is described instead, and an empty
                // text falls back to the app name. Example: title "Song" and shareable URI "u"
                // give the listening_to text for "Song" followed by " u".
                if ((audioService != null) && (audioService.hasTrack())) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && (title.equals(getString(R.string.no_track)) == false)) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && (currentItem.isUriShareable())) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    nowPlaying = describeTrack(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);

                // Mark the event as handled
                handled = true;
                break;
            case R.id.refresh:
                // Refresh saves the scroll position and player state first, then starts a fresh
                // expansion, which also shows the spinner.
                savePreferences();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                // Shows a toast only; the list is not scrolled.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
        }

        // Call the superclass method
        if (handled == false) {
            // Unhandled items go to the superclass, whose answer is returned.
            if (super.onOptionsItemSelected(item) == true) {
                return true;
            }
            return false;
        }

        // Mark the event as handled
        return true;
    }

    /**
     * Callback when an activity is to be paused
     */
    @Override
    protected void onPause() {
        // Call the superclass's method
        super.onPause();

        // Save the current scroll position
        savePreferences();

        // Reset the retaining instance
        retainingInstance = false;
    }

    /**
     * Prepare a managed dialog for display
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Call the superclass's method
        super.onPrepareDialog(id, dialog);

        // Get the title
        String title;

        // Determine which dialog to configure
        if (id == DIALOG_TRACK_INFO) {
            // Fills the track-info dialog from the trackInfo fields. The title falls back to
            // track_has_no_title; each of the five sections (artist, album, year, stream status,
            // description) shows its heading, divider and text only when its string is non-empty
            // and is set to GONE otherwise.
            if ((showingTrackInfo) && (trackInfoView != null)) {
                TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    title = trackInfoTitle;
                    if ((title == null) || (title.length() == 0)) {
                        title = getString(R.string.track_has_no_title);
                    }
                    text.setText(title);
                }

                // Get and show/hide the UI elements as needed
                View header = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView sectionText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (sectionText != null) {
                        sectionText.setText(trackInfoArtist);
                        sectionText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (sectionText != null) {
                        sectionText.setVisibility(View.GONE);
                    }
                }
                header = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                sectionText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (sectionText != null) {
                        sectionText.setText(trackInfoAlbum);
                        sectionText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (sectionText != null) {
                        sectionText.setVisibility(View.GONE);
                    }
                }
                header = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                sectionText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (sectionText != null) {
                        sectionText.setText(trackInfoYear);
                        sectionText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (sectionText != null) {
                        sectionText.setVisibility(View.GONE);
                    }
                }
                header = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                sectionText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (sectionText != null) {
                        sectionText.setText(trackInfoShoutcast);
                        sectionText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (sectionText != null) {
                        sectionText.setVisibility(View.GONE);
                    }
                }
                header = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                sectionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (sectionText != null) {
                        sectionText.setText(trackInfoDescription);
                        sectionText.setVisibility(View.VISIBLE);
                    } else {
                        // Without a description text view the method returns here, so the scroll
                        // position is not restored.
                        return;
                    }
                    ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scroll != null) {
                        // The scroll is posted so it runs after the pending layout pass rather
                        // than inline; trackInfoScrollY is read when the runnable runs.
                        scroll.post(new Runnable() {

                            @Override
                            public final void run() {
                                scroll.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (sectionText != null) {
                        sectionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == DIALOG_WAIT_FOR_METADATA) {
            // Picks the fetch by track kind: a live stream with a URL other than lastBadHtml gets
            // a MetadataTask, a live stream whose URL matches shows its info with
            // StreamInfo.empty(), an asset gets an ArtworkTask over its file descriptor, and
            // anything else gets a LyricsTask on its URI. Each started task is kept in
            // pendingTask.
            AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if ((isNewHtml(item.uri) == true)) {
                        // Update the variables
                        pendingItem = item;

                        // Attempt to retrieve the metadata
                        MetadataTask task = new MetadataTask(new Audio368105MetadataListener(this, item));
                        pendingTask = task;
                        task.execute(new String[] {
                                item.uri
                        });
                    } else {
                        // Show the track info without stream metadata
                        showTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    // Update the variables
                    pendingItem = item;

                    // Attempt to retrieve the metadata
                    TrackInfoCallback callbacks = new Audio368105TrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        ArtworkTask task = new ArtworkTask(callbacks);
                        pendingTask = task;
                        try {
                            String path = item.uri;
                            // Assets are opened under the playlist folder when one is set: folder
                            // "music" and URI "a.mp3" open "music/a.mp3"; a null or empty folder
                            // opens the URI as it is.
                            if ((playlist.folder != null) && ("".equals(playlist.folder) == false)) {
                                path = playlist.folder + "/" + path;
                            }
                            // An IOException from opening the asset takes the fallback path below.
                            AssetFileDescriptor assetFd = getAssets().openFd(path);
                            task.execute(new AssetFileDescriptor[] {
                                    assetFd
                            });
                        } catch (IOException e) {
                            e.printStackTrace();
                            // A missing asset clears the pending state at once, and the handler
                            // shows the item's own title and description.
                            pendingTask = null;
                            pendingItem = null;
                            if (handler == null) {
                                return;
                            }
                            handler.post(new Audio368105FallbackRunnable(this, item));
                        }
                    } else {
                        LyricsTask task = new LyricsTask(callbacks);
                        pendingTask = task;
                        task.execute(new String[] {
                                item.uri
                        });
                    }
                }
            } else {
                if (handler == null) {
                    return;
                }
                // Without a pending item there is nothing to fetch, so an error runnable is posted
                // to the handler instead.
                handler.post(new Audio368105ErrorRunnable(this));
            }
        }
    }

    /**
     * Update the options menu right before it is displayed
     *
     * @param menu The menu
     * @return <code>true</code> if the menu should be displayed; <code>false</code> otherwise
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check which repeat mode is current
        MenuItem repeat = menu.findItem(R.id.repeat_mode);
        // Checks the repeat submenu entry that matches the stored mode; the off entry is the
        // starting choice if the switch matches nothing.
        if (repeat != null) {
            SubMenu subMenu = repeat.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatModeId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        repeatModeId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem item = subMenu.findItem(repeatModeId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // Check which shuffle mode is current
        MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
        if (shuffle != null) {
            SubMenu subMenu = shuffle.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int shuffleModeId = R.id.shuffle_mode_off;
                // Any mode other than SEQUENTIAL checks the "on" entry.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleModeId = R.id.shuffle_mode_off;
                } else {
                    shuffleModeId = R.id.shuffle_mode_on;
                }
                MenuItem item = subMenu.findItem(shuffleModeId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // Call the superclass's method
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Callback for when an activity's permissions request has returned
     *
     * @param requestCode  The request code passed in {@link ActivityCompat#requestPermissions(android.app.Activity, String[], int)}
     * @param permissions  The requested permissions
     * @param grantResults The grant results for the corresponding permissions which is either {@link PackageManager#PERMISSION_GRANTED} or {@link PackageManager#PERMISSION_DENIED}.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Initialize
        boolean handled = false;

        // Check if the permissions were granted
        switch (requestCode) {
            // For the three sound requests, only a non-empty result whose first entry is granted
            // runs setAsSound with the stored track index; a denial does nothing further.
            case REQUEST_SET_RINGTONE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                handled = true;
                break;
            case REQUEST_SET_NOTIFICATION:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                handled = true;
                break;
            case REQUEST_SET_ALARM:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                handled = true;
                break;
        }
        if (!handled) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The stored request is cleared after every result, including request codes passed on to
        // the superclass.
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Callback for when a started activity has exited
     *
     * @param requestCode The original request code
     * @param resultCode  The result code for the request, usually {@link #RESULT_OK} or {@link #RESULT_CANCELED}
     * @param data        The same intent that was used to start the activity
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Determine which request has finished executing
        switch (requestCode) {
            // Back from the write-settings screen: if the grant now holds and a request is stored,
            // it proceeds to the storage-permission step; if not, the stored request is dropped.
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if ((pendingRequestType != -1) && (pendingTrackIndex != -1)) {
                        runWithStoragePermission(pendingRequestType, pendingTrackIndex);
                    }
                } else {
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        // Call the superclass methods
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Called when the user presses the Back key
     */
    @Override
    public void onBackPressed() {
        // Call the superclass's method
        super.onBackPressed();
    }

    /**
     * audio_main is the content layout; onCreate looks up the music_controls stub, the buttons and
     * the recycler in it and uses the recycler without a null check.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * A swatch of -1 leaves the control bar color alone; any other value becomes toolbarColor and
     * the music_controls background. colorType goes to applyThemeColors, where -1 means derive the
     * icon color from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchType, int colorType) {
        // Set the toolbar color
        if (swatchType != -1) {
            toolbarColor = swatchType;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(colorType);
    }

    @Override
    protected void onStart() {
        // Call the superclass's method
        super.onStart();

        // Get the player type
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service if necessary
        if ((serviceBound == false) && (serviceBindRequested == false)) {
            // Both services are bound together under one guard, and onStop unbinds both together;
            // BIND_AUTO_CREATE creates a service that is not yet running. The audio bind intent
            // carries the START action.
            serviceBindRequested = true;
            Intent intent = new Intent("com.evvezo.droid.karaoke.nike.ardila.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.evvezo.droid.karaoke.nike.ardila.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Register the receivers
        if (audioServiceReceiver == null) {
            // The audio receiver listens for state, now-playing text, position, track-change and
            // error broadcasts on the LocalBroadcastManager, so only broadcasts sent through that
            // same in-process manager reach it.
            IntentFilter filter = new IntentFilter("com.evvezo.droid.karaoke.nike.ardila.broadcast.STATE_CHANGED");
            filter.addAction("com.evvezo.droid.karaoke.nike.ardila.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.evvezo.droid.karaoke.nike.ardila.broadcast.POSITION_CHANGED");
            filter.addAction("com.evvezo.droid.karaoke.nike.ardila.broadcast.TRACK_CHANGED");
            filter.addAction("com.evvezo.droid.karaoke.nike.ardila.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        // Registered for the ringtone service's success and error broadcasts.
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evvezo.droid.karaoke.nike.ardila.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.evvezo.droid.karaoke.nike.ardila.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        // Receives the playlist manager's loaded, not-loaded, saved, expanded and error broadcasts
        // that complete the loads started in onCreate, onRestart and expandPlaylist.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.evvezo.droid.karaoke.nike.ardila.Audio368105.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.evvezo.droid.karaoke.nike.ardila.Audio368105.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.evvezo.droid.karaoke.nike.ardila.Audio368105.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.evvezo.droid.karaoke.nike.ardila.Audio368105.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.evvezo.droid.karaoke.nike.ardila.Audio368105.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Update the UI
        updatePlayerUi();
    }

    /**
     * Reverses onStart: saves an expandable playlist unless the manager is still working, cancels
     * the cache task, unbinds both services, unregisters the receivers and drops two view
     * references.
     */
    @Override
    protected void onStop() {
        // Call the superclass's method
        super.onStop();

        // Save the playlist
        if (playlistExpandable) {
            // Skipped while the manager reports that it is working.
            if (Audio368105_PlaylistManager.isWorking(this) == false) {
                savePlaylist();
            }
        }

        // Cancel the cache tasks
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind from the audio service
        if ((serviceBound == true) || (serviceBindRequested == true)) {
            // Unbinding is keyed on either flag, because a bind that was requested but has not yet
            // connected still has to be undone.
            unbindService(audioServiceConnection);
            unbindService(cacheServiceConnection);
            cacheBound = false;
            serviceBound = false;
            serviceBindRequested = false;
        }

        // Unregister the receiver
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Null out the UI elements
        trackTitleView = null;
        // A null trackTitleView makes the next updatePlayerUi take the title from the service
        // again; a null progressBar keeps the position handler off the old seek bar until
        // updatePlayerUi looks it up.
        progressBar = null;

        // Stop the refresh progress bar
        stopRefreshAction();
    }

    @Override
    protected void onRestart() {
        // Call the superclass's method
        super.onRestart();

        // Refresh the playlist if necessary
        if (playlistExpandable) {
            // Clear the ads
            AdHelper.onActivityRestart();

            // Check if we need to expand the playlist or load a saved one
            PlaylistStatus status = Audio368105_PlaylistManager.getStatus(this);
            // An EXPANDED status triggers a fresh expansion; a SAVED status loads the saved file
            // with a 24-hour (86,400,000 ms) max age; any other status does nothing.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 86400000L; // 24 hours
                startPlaylistLoad(maxAge);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Call the superclass's method
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        // Call the superclass's method
        super.onResume();
    }

    /**
     * Marks that the instance is being retained across a configuration change; onPause clears the
     * flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Call the superclass's method
        super.onSaveInstanceState(outState);

        // Save the current state of the Play Controls
        if (pendingItem != null) {
            // The pending item is saved only when set; onCreate treats its presence as a fetch in
            // progress.
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if ((showingTrackInfo) && (trackInfoView != null)) {
            // The scroll offset is read from the live dialog view only while the dialog is open;
            // otherwise the key is not written and onCreate falls back to 0.
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Returns a string describing this track
     *
     * @param item The {@link com.evvezo.droid.karaoke.nike.ardila.AudioItem} to describe
     * @return A human-readable description of the track
     */
    private String describeTrack(AudioItem item) {
        // Builds the share sentence. A non-empty title gets artist, album and year in parentheses,
        // comma-separated and skipping blanks, then a shareable URI after a space; without a title
        // the URI alone is used. Example: title "Song", artist "A", no album, year "1999" gives
        // "Song (A, 1999)". The result always goes through the listening_to format.
        String text = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = ((artist != null) && (artist.length() > 0));
                boolean haveAlbum = ((album != null) && (album.length() > 0));
                boolean haveYear = ((year != null) && (year.length() > 0));
                // Parentheses are added only when at least one of the three parts is present, so a
                // bare title stays bare.
                if ((haveArtist != false) || (haveAlbum != false) || (haveYear != false)) {
                    title += " (";
                    if (haveArtist != false) {
                        title += artist;
                        if (haveAlbum != false) {
                            title += ", " + album;
                        }
                        if (haveYear != false) {
                            title += ", " + year;
                        }
                    } else if (haveAlbum != false) {
                        title += album;
                        if (haveYear != false) {
                            title += ", " + year;
                        }
                    } else {
                        if (haveYear != false) {
                            title += year;
                        }
                    }
                    title += ")";
                }
                if (item.isUriShareable()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                text = title;
            } else {
                // An untitled item falls back to its URI; with no URI either, the format receives
                // an empty string.
                if ((item.uri != null) && (item.uri.length() > 0)) {
                    text = item.uri;
                }
            }
        }

        // Return the text
        return getString(R.string.listening_to, text);
    }

    /**
     * Run the requested action with write storage permission, asking for it first if needed
     */
    private void runWithStoragePermission(int requestType, int trackIndex) {
        // Populate the member variables
        pendingRequestType = requestType;
        // Stores the request, then: without storage permission, shows a rationale dialog or asks
        // directly, using the request type as the permission request code so
        // onRequestPermissionsResult can finish it; with permission, runs setAsSound at once and
        // clears the stored request.
        pendingTrackIndex = trackIndex;

        // Check if we have the required permission already
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // We don't have permission, so determine if we should offer the user a rationale for the required permission
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show a rationale to the user
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is read from pendingRequestType when OK
                                        // is tapped, which is the type stored on entry unless
                                        // another request replaced it meanwhile.
                                        ActivityCompat.requestPermissions(Audio368105.this,
                                                new String[] {
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                }, pendingRequestType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Reset the request
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }

                        }, new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // Reset the request
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }

                        });
            } else {
                // No rationale needed; just request permission
                ActivityCompat.requestPermissions(this, new String[] {
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, requestType);
            }
        } else {
            // We already have permission, so just run the action
            int soundType = RingtoneManager.TYPE_RINGTONE;
            // An unknown request type matches no case and runs nothing, though the stored request
            // is still cleared.
            switch (requestType) {
                case REQUEST_SET_RINGTONE:
                    soundType = RingtoneManager.TYPE_RINGTONE;
                    setAsSound(pendingTrackIndex, soundType);
                    break;
                case REQUEST_SET_NOTIFICATION:
                    soundType = RingtoneManager.TYPE_NOTIFICATION;
                    setAsSound(pendingTrackIndex, soundType);
                    break;
                case REQUEST_SET_ALARM:
                    soundType = RingtoneManager.TYPE_ALARM;
                    setAsSound(pendingTrackIndex, soundType);
                    break;
            }
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Apply theme colors
     *
     * @param color The desired icon color in ARGB color format; or -1 to derive it from the toolbar theme
     */
    private void applyThemeColors(int color) {
        // Determine the default icon color
        if (color == -1) {
            // With -1 the default icon color is the contrast color of the toolbar theme's
            // background; if the toolbar_theme attribute resolves to 0, the previous
            // defaultIconColor is kept. Any other value is used as given.
            int background = -1;
            int attr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (attr != 0) {
                background = ThemeUtils.getThemeBackgroundColor(this, attr);
                defaultIconColor = ThemeUtils.getContrastColor(background);
            }
        } else {
            defaultIconColor = color;
        }

        // Derive the color of the mode indicators
        selectedIconColor = defaultIconColor;
        // The indicator color starts equal to the default and, when the theme attribute resolves,
        // becomes the inactive variant computed from the background and the default.
        int background = -1;
        int attr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (attr != 0) {
            background = ThemeUtils.getThemeBackgroundColor(this, attr);
            selectedIconColor = ThemeUtils.getInactiveColor(background, defaultIconColor);
        }

        // Set the icon colors
        ImageView icon = (ImageView) findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(defaultIconColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(defaultIconColor);
        }
        icon = (ImageView) findViewById(R.id.prev);
        if (icon != null) {
            icon.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.next);
        if (icon != null) {
            icon.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        // The shuffle and repeat indicators get the inactive color here; updateShuffleIcon and
        // updateRepeatIcon retint them by mode.
        icon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            icon.setColorFilter(selectedIconColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon != null) {
            icon.setColorFilter(selectedIconColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(defaultIconColor);
        }
    }

    /**
     * Connection to the audio service
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        // On connection the service object is taken from the binder, the player UI is refreshed
        // and, if the service is paused on this playlist, the blinker starts. The playlists are
        // then reconciled and any auto-play request is carried out.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Store the service instance locally
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();

            // Update the service binding flags
            serviceBound = true;

            // Update the player UI
            updatePlayerUi();

            // Start blinking if the player indicates that we are paused
            if ((audioService != null) && (isPlayingThisPlaylist()) && (audioService.getState() ==
                    AudioService.State.Paused)) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Update the playlist
            if ((playlist != null) && (audioService != null)) {
                // An empty service takes this playlist. A service already on the same playlist
                // wins instead: the activity and the adapter adopt the service's object so both
                // share one cursor. A different playlist in the service is left untouched.
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setResumeRequested(false);
                } else {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setResumeRequested(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // A requested track plays once and both auto-play requests are then cleared;
                // otherwise a pending auto-play starts track 0.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else {
                    if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }
            // The icons are refreshed from the stored modes.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only the bound flag is cleared here.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Update the service binding flags
            serviceBound = false;
        }
    };

    /**
     * Connection to the audio cache service
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        // On connection the cache service gets its current and preloaded cache files, and a new
        // PlaylistCacheTask replaces any running one to reconcile cache flags with the files on
        // storage.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Store the service instance locally
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();

            // Update the service binding flags
            cacheBound = true;

            // Set up the cache service instance
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preloadCache("Audio368105_cache.dat");
            if (cacheTask != null) {
                cacheTask.cancel(true);
            }
            cacheTask = new PlaylistCacheTask();
            cacheTask.execute();
        }

        // Clears the bound flag and the cache listener.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Update the service binding flags
            cacheBound = false;
            cacheListener = null;
        }
    };

    /**
     * Show a {@link Toast} message, reusing a single instance so that a new message replaces the previous one
     *
     * @param text The text to show in the {@link Toast} message
     */
    private void showToast(String text) {
        // Validate
        if (text == null || text.length() <= 0) {
            // Null or empty text shows nothing.
            return;
        }

        // Create the toast instance if necessary
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        // Show the message
        if (toast != null) {
            toast.setText(text);
            toast.show();
        }
    }

    /**
     * Display a dialog asking the user to confirm a yes/no question
     *
     * @param message        The question to show
     * @param clickListener  The listener for both buttons
     * @param cancelListener The listener for when the dialog is cancelled
     */
    private void showConfirmDialog(String message, final DialogInterface.OnClickListener clickListener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        // The same click listener serves OK and Cancel, so callers switch on the button id;
        // dismissing with Back goes to the cancel listener instead.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Refresh the play/pause buttons
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause is shown only when the service is playing and is playing this playlist; in every
        // other case play is shown. Both buttons are looked up lazily.
        boolean show = false;
        if ((isPlaying) && (isPlayingThisPlaylist())) {
            show = true;
        }

        // Update play button's visibility
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // Update pause button's visibility
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reads the stored mode with OFF as the default. Since valueOf returns a constant or throws,
     * the fallbacks to the playlist, then the service, then OFF are reached only when getPrefs
     * returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // Initialize
        Playlist.RepeatMode repeat = null;

        // Load the saved repeat mode
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeat = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }

        // Use the default if necessary
        if (repeat == null) {
            if (playlist != null) {
                // Get the repeat mode from the current playlist
                repeat = playlist.repeatMode;
            } else if (audioService != null) {
                // Get the repeat mode from the audio service
                repeat = audioService.getRepeatMode();
            } else {
                repeat = Playlist.RepeatMode.OFF;
            }
        }

        // Return the mode
        return repeat;
    }

    /**
     * Same scheme as getRepeatMode, with SEQUENTIAL as both the stored default and the last
     * fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Initialize
        Playlist.ShuffleMode shuffle = null;

        // Load the saved shuffle mode
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffle = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        // Use the default if necessary
        if (shuffle == null) {
            if (playlist != null) {
                // Get the shuffle mode from the current playlist
                shuffle = playlist.shuffleMode;
            } else if (audioService != null) {
                // Get the shuffle mode from the audio service
                shuffle = audioService.getShuffleMode();
            } else {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        // Return the mode
        return shuffle;
    }

    /**
     * Save the current scroll position and player state
     */
    private void savePreferences() {
        // Saves the first fully visible row (0 when none is) plus the playlist's player state and
        // current index into getPreferences, a different file from getPrefs. commit writes
        // synchronously, and refreshList reads listIndex back.
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when both objects exist and isSamePlaylist accepts the service's playlist; most UI
     * updates and the audio receiver depend on it.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Handle the repeat mode click
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Set the repeat mode
        if (audioService != null) {
            // Applies the mode to the service and the local playlist, updates the icon, stores the
            // name under REPEAT_MODE, then shows the message if one was given; menu callers pass
            // null for no toast.
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);

        // Save the current value
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        // Show a toast
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeat) {
        // Refresh the UI icon
        ImageView icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon != null) {
            int tint;
            // OFF shows the plain repeat icon in the inactive color; ONE_TRACK shows the
            // repeat-one icon and ALL_TRACKS the plain icon, both in the default color, so OFF and
            // ALL_TRACKS differ only by tint.
            switch (repeat) {
                case OFF:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tint = selectedIconColor;
                    break;
                case ONE_TRACK:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tint = defaultIconColor;
                    break;
                case ALL_TRACKS:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    tint = defaultIconColor;
                    break;
                default:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(selectedIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            icon.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Handle the shuffle mode click
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // Set the mode
        if (playlist != null) {
            // Shuffling reorders the local playlist. The service's playlist is reshuffled only
            // when hasSameOrder says it differs from the local order, or when there is no local
            // playlist; SEQUENTIAL only sets the mode and restores no order here.
            playlist.shuffleMode = mode;
            if (playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (servicePlaylist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (servicePlaylist.hasSameOrder(playlist) == false) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }

        // Refresh the UI icon
        updateShuffleIcon(mode);

        // Save the mode
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        // Show a toast
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        // Refresh the UI icon
        ImageButton icon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            int tint = selectedIconColor;
            // SEQUENTIAL resets the shuffle drawable and uses the inactive tint; SHUFFLE keeps the
            // current drawable and uses the default tint.
            switch (mode) {
                case SEQUENTIAL:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tint = selectedIconColor;
                    break;
                case SHUFFLE:
                    tint = defaultIconColor;
                    break;
                default:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    icon.setColorFilter(selectedIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            icon.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Stop the blinker and show the current time
     */
    void stopBlinking() {
        // Does nothing until the current-time view has been looked up; otherwise stops the blinker
        // and leaves the text visible.
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Save the playlist
     */
    private void savePlaylist() {
        // Local variables
        Intent intent = new Intent("com.evvezo.droid.karaoke.nike.ardila.Audio368105.PlaylistManager.action.SAVE", null,
                this, Audio368105_PlaylistManager.class);
        // The playlist object goes to the manager through the static setCurrentPlaylist, not
        // through the intent; it is set before the SAVE intent starts the manager, and the intent
        // names the file.
        intent.putExtra("com.evvezo.droid.karaoke.nike.ardila.PlaylistManager.extra.FILENAME", "Audio368105_playlist.json");

        // Save the playlist
        Audio368105_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Updates the play pause player UI
     */
    private void updatePlayerUi() {
        // Initialize variables
        progressBar = (SeekBar) findViewById(R.id.seekbar);

        // Update the progress bar
        if (progressBar != null) {
            // The seek bar is enabled only while the service plays this playlist. With a track
            // loaded, the bar's maximum is the duration and both time texts are filled, with -1
            // from the service shown as 0:00. Otherwise everything resets to zero, the title
            // becomes no_track and the list is redrawn.
            if ((audioService != null) && (isPlayingThisPlaylist())) {
                progressBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    progressBar.setMax(audioService.getDuration());
                    // The service's title replaces the shown one when the view was dropped,
                    // nothing has been shown yet, or only the no_track placeholder is showing.
                    if ((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentSeekPosition = audioService.getCurrentPosition();
                    if (currentSeekPosition != -1) {
                        progressBar.setProgress(currentSeekPosition);
                        setCurrentTimeText(TimeFormatter.format(currentSeekPosition));
                    } else {
                        progressBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int playbackTotalTime = audioService.getDuration();
                    if (playbackTotalTime != -1) {
                        setTotalTimeText(TimeFormatter.format(playbackTotalTime));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // Starts the one-second progress loop when playback is running.
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    progressBar.setProgress(0);
                }

                // Add a listener so that the player will update when the user changes the progress bar
                SeekBar.OnSeekBarChangeListener progressListener = new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service still plays this
                        // playlist; the time text follows the thumb either way.
                        if ((fromUser == true) && (audioService != null)) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                };
                progressBar.setOnSeekBarChangeListener(progressListener);

                // Update the play/pause buttons
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                progressBar.setEnabled(false);
                progressBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                // The list is redrawn after the reset.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Show the refresh action's progress, or remember to do so once the action exists
     */
    void updateRefreshAction() {
        // Update the progress flag as needed
        if (refreshItem != null) {
            // With the menu item available, its action view becomes the refresh_progress layout
            // and the pending flag is cleared; otherwise the flag records the request for
            // onCreateOptionsMenu.
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    /**
     * Stop the refresh action and its progress
     */
    private void stopRefreshAction() {
        // Stop the refresh's progress
        if (refreshItem != null) {
            // Clearing the action view brings back the item's normal icon; the pending flag is
            // cleared whether or not the item exists.
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        refreshSpinning = false;
    }


    /**
     * Get the shared preferences for the audio activities
     *
     * @return The shared preferences
     */
    private SharedPreferences getPrefs() {
        // The mode preferences are kept in this named private file, separate from the per-activity
        // getPreferences file used for the scroll position.
        return getSharedPreferences("com.evvezo.droid.karaoke.nike.ardila.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Get the requested event name
     *
     * @return The requested event name
     */
    private static String getEventName() {
        // CATEGORY "Audio" lowercased plus "_event" gives "audio_event".
        return CATEGORY.toLowerCase() + "_event";
    }

    /**
     * Start loading the playlist
     *
     * @param maxAge The maximum age (in milliseconds) that the playlist can be
     */
    private void startPlaylistLoad(long maxAge) {
        // Asks the manager to load Audio368105_playlist.json with the given maximum age in
        // milliseconds; the outcome is handled by PlaylistManagerReceiver.
        Intent playlistManagerIntent = new Intent("com.evvezo.droid.karaoke.nike.ardila.Audio368105.PlaylistManager.action.LOAD",
                null, this, Audio368105_PlaylistManager.class);
        playlistManagerIntent.putExtra("com.evvezo.droid.karaoke.nike.ardila.PlaylistManager.extra.FILENAME",
                "Audio368105_playlist.json");
        playlistManagerIntent.putExtra("com.evvezo.droid.karaoke.nike.ardila.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(playlistManagerIntent);
    }

    /**
     * Expand the playlist
     */
    private void expandPlaylist() {
        // Expand the playlist
        Intent expanderIntent = new Intent("com.evvezo.droid.karaoke.nike.ardila.Audio368105.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio368105_PlaylistManager.class);
        // An expander with the same path and modes as in onCreate is built and handed over through
        // setCurrentPlaylist; the intent adds the ids of the four track arrays and the file name,
        // and asks for a save after expanding. The application context is used for the intent.
        Playlist.Expander expander = new Playlist.Expander(this);
        expander.path = "Audio368105/playlist_835175_495624_368105";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();
        Audio368105_PlaylistManager.setCurrentPlaylist(expander.build());
        expanderIntent.putExtra("com.evvezo.droid.karaoke.nike.ardila.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio368105_track_files);
        expanderIntent.putExtra("com.evvezo.droid.karaoke.nike.ardila.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio368105_track_titles);
        expanderIntent.putExtra("com.evvezo.droid.karaoke.nike.ardila.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio368105_track_descriptions);
        expanderIntent.putExtra("com.evvezo.droid.karaoke.nike.ardila.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio368105_track_types);
        expanderIntent.putExtra("com.evvezo.droid.karaoke.nike.ardila.PlaylistManager.extra.FILENAME",
                "Audio368105_playlist.json");
        expanderIntent.putExtra("com.evvezo.droid.karaoke.nike.ardila.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // The spinner started below is stopped by PlaylistManagerReceiver on an EXPANDED or
        // ERROR_EXPANDING broadcast, or by onStop.
        startService(expanderIntent);

        // Show the loading progress
        updateRefreshAction();
    }

    /**
     * Refresh the list
     */
    void refreshList() {
        // Validate
        if (recyclerView == null) {
            // Needs the recycler from onCreate and returns at once without it.
            return;
        }

        // Create the adapter if necessary
        if (recyclerView.getAdapter() == null) {
            // The first call creates the adapter with this activity passed for its first three
            // arguments; later calls only swap in the current playlist.
            AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio368105);
            recyclerView.setAdapter(adapter);
        } else {
            // Refresh the list
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the last viewed entry
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Restores the row saved as listIndex by savePreferences, defaulting to 0.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // AutoPlay if needed
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                // A requested track plays only if the service is stopped, or paused on another
                // playlist; a service playing, or paused on this playlist, is left as it is. The
                // request is consumed either way.
                if ((audioService.isStopped()) || ((audioService.isPaused()) && (playlistsMatch == false))) {
                    // Play the requested track if the player is stopped
                    // or is paused on another playlist
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                if ((audioService.isStopped()) || ((audioService.isPaused()) && (playlistsMatch == false))) {
                    // Play the first track if the player is stopped
                    // or is paused on another playlist
                    playTrack(0);
                }
            } else {
                // With no auto-play request there is nothing more to do.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Play the selected track
     *
     * @param index The index of the track to play
     */
    private void playTrack(int index) {
        // Validate
        if (playlist != null) {
            // Moves the local cursor first, then needs the adapter's item at the index and the
            // service; if either is missing it returns with only the cursor moved.
            playlist.setCurrentIndex(index);
        }
        AudioItem item = null;
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if ((item == null) || (audioService == null)) {
            return;
        }

        // Set up the service
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setResumeRequested(false);

        // Start the service
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.evvezo.droid.karaoke.nike.ardila.extra.TRACK_INDEX", index);
        startService(intent);
        // Dropping the title view makes updatePlayerUi fetch the service's title for the new
        // track.
        trackTitleView = null;

        // Update play and progress buttons
        if (!serviceBound) {
            serviceBindRequested = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            updatePlayerUi();
        }
    }

    /**
     * Looks the view up on first use and does nothing if the layout lacks it.
     */
    private void setCurrentTimeText(String time) {
        // Look up the text view if needed
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        // Set the text
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        // Look up the text view if needed
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        // Set the text
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * statusText is updated before the view check, so the text survives for saving even without a
     * view.
     */
    private void setTrackTitle(String title) {
        // Look up the track title view if needed
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        // Set the text
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Get the requested sound type's name
     *
     * @param type The sound type
     * @return The name of the sound type
     */
    private String getSoundTypeName(int type) {
        // Get the name of the sound
        int resId;
        // Maps a RingtoneManager type to its display name; any other type throws
        // IllegalArgumentException, so callers must pass one of the three.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        // Return the name
        return getString(resId);
    }

    /**
     * Set an audio file as device ringtone, notification, or alarm
     *
     * @param index The index in the playlist of the file to use
     * @param type  The sound type to set it as
     */
    private void setAsSound(int index, int type) {
        // Verify external storage availability
        if ("mounted".equals(Environment.getExternalStorageState()) == false) {
            // Can't save; show an error
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
            // External storage must be mounted (the literal equals Environment.MEDIA_MOUNTED);
            // otherwise the toast names the sound type and nothing is set.
            return;
        }

        // Get the selected item
        AudioItem item = null;
        // The checks run in order: playlist present, index valid and item found, not a live
        // stream, and telephony for ringtones; each failure shows its own toast and stops.
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                item = playlist.getItem(index);
            }
        } else {
            // Can't change; show an error
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        } else if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        } else if ((isPhoneCapable() == false) && (type == RingtoneManager.TYPE_RINGTONE)) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // Set up the intent
        Intent intent = new Intent(this, SetRingtoneService.class);
        // SetRingtoneService receives the item, the playlist folder and the sound type;
        // SetRingtoneReceiver is registered for its success and error broadcasts.
        intent.putExtra("com.evvezo.droid.karaoke.nike.ardila.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.evvezo.droid.karaoke.nike.ardila.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.evvezo.droid.karaoke.nike.ardila.SetRingtoneService.RINGTONE_TYPE", type);

        // Start the service
        startService(intent);
    }

    /**
     * From API 23 the write-settings grant is checked with Settings.System.canWrite; earlier
     * versions treat it as granted.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // This handles the Android 6.0 permissions requirement
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Stores the request and asks for confirmation; OK opens the system write-settings screen for
     * this package with REQUEST_WRITE_SETTINGS, and Cancel or Back clears the stored request.
     */
    private void requestWriteSettingsPermission(int requestType, int trackIndex) {
        // Populate the member variables
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;

        // Show a rationale to the user
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" + "com.evvezo.droid.karaoke.nike.ardila"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Reset the request
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }

                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Reset the request
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }

                });
    }

    private boolean isPhoneCapable() {
        TelephonyManager manager = (TelephonyManager)
                getSystemService(TELEPHONY_SERVICE);
        // Only a phone type of PHONE_TYPE_NONE counts as not phone-capable; a missing
        // TelephonyManager counts as capable.
        if ((manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)) {
            return true;
        }
        return false;
    }

    /**
     * Check whether a cached file exists
     *
     * @param fileName The cached file's name
     * @return <code>true</code> if the file exists; <code>false</code> otherwise
     */
    private boolean cachedFileExists(String fileName) {
        // False for an unbound cache service or an empty name; otherwise checks that the cache
        // service's path for the name exists on disk.
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && (new File(audioCacheService.getFilePath(fileName)).exists());
    }

    /**
     * Hand a newly loaded playlist to the audio service, keeping the current track if possible
     *
     * @param newPlaylist The loaded playlist
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands a newly loaded or expanded playlist to the service. If the service holds another
        // object that counts as the same playlist, the new one inherits the service's current
        // track and player state; if it holds a different playlist, the service is left alone.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validate();
                // Reconciliation runs only when the service's playlist is a different object from
                // the activity's.
                if (servicePlaylist.isSameInstance(playlist) == false) {
                    if (servicePlaylist.isSamePlaylist(newPlaylist) == false) {
                        return;
                    }
                    int oldIndex = servicePlaylist.getCurrentIndex();
                    // The old index is kept if it still points at the item the service is playing.
                    // Otherwise the playing item is searched in the new playlist by identity, then
                    // by URI; for example, index -1 with the item found at 5 sets the new cursor
                    // to 5. An index not valid for the new playlist leaves its cursor as it was.
                    if ((oldIndex == -1)
                            || (AudioItem.areSame(servicePlaylist.getItem(oldIndex), audioService.getCurrentItem()) == false)) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            oldIndex = newPlaylist.indexOf(serviceItem);
                            if (oldIndex == -1) {
                                oldIndex = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            oldIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(oldIndex)) {
                        newPlaylist.setCurrentIndex(oldIndex);
                    }
                }
                // The service's player state is copied into the new playlist whether or not it was
                // the same object.
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service had no playlist, which then simply takes the new one.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Create a dialog
     *
     * @param id The dialog ID to be created
     * @return The dialog
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Create the requested type of dialog
        switch (id) {
            // The track-info view is inflated once per dialog creation and kept in trackInfoView
            // for onPrepareDialog and onSaveInstanceState; OK and cancel both clear
            // showingTrackInfo.
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }

                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }

                        })
                        .create();
            // An indeterminate wait dialog. Cancelling it cancels the fetch, clears the pending
            // state and removes the dialog so the next showDialog builds it afresh; with no task
            // running, a cancel leaves that state as it is.
            case DIALOG_WAIT_FOR_METADATA:
                final ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancel the task
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_WAIT_FOR_METADATA);
                        }
                    }
                });
                return dialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Show the requested track info
     *
     * @param item A {@link AudioItem} representing the item whose info to show; it cannot be <code>null</code>
     * @param info A {@link StreamInfo} object representing the stream information, or <code>null</code> if there is none
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        // Reset the pending task and item
        pendingTask = null;
        pendingItem = null;

        // Dismiss the dialog
        if (handler == null) {
            return;
        }
        handler.post(new Runnable() {

            @Override
            public final void run() {
                removeDialog(DIALOG_WAIT_FOR_METADATA);

                // Update the variables
                String line = "";
                // Both null and StreamInfo.empty() mean there is no stream metadata.
                if (info != null && info != StreamInfo.empty()) {
                    // With stream metadata, the song title goes two line breaks below the item
                    // title, e.g. "Radio", a blank line, then "Tune"; the status text lists online
                    // state, listener counts and bitrate one per line, and a status of 0 reads
                    // offline.
                    line = System.getProperty("line.separator");
                    if (info.getSongTitle().length() > 0) {
                        trackInfoTitle = item.title + line + line +
                                info.getSongTitle();
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = getString(info.status != 0 ?
                            R.string.metadata_status_online : R.string.metadata_status_offline) + line +
                            getString(R.string.metadata_current_listeners,
                                    info.currentListeners, info.uniqueListeners) + line +
                            getString(R.string.metadata_peak_listeners, info.peakListeners) + line +
                            getString(R.string.metadata_max_listeners, info.maxListeners) + line +
                            getString(R.string.metadata_bitrate, info.bitrate);
                } else {
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                }
                // Artist, album and year are blanked, so those sections are hidden; the
                // description comes from the item.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;

                // Show the dialog
                showDialog(DIALOG_TRACK_INFO);
                isNewHtml(item.uri);
            }
        });
    }

    /**
     * Check if this is a new HTML stream
     *
     * @param url The URL of the stream whose status to check
     * @return <code>true</code> if the URL differs from the last one that returned bad HTML; <code>false</code> otherwise
     */
    private boolean isNewHtml(String url) {
        // False for a null URL; true for any other URL unless it equals lastBadHtml, so a null
        // lastBadHtml lets every non-null URL through.
        return ((url != null) && (url.equals(lastBadHtml) == false));
    }

    /**
     * Class AudioServiceReceiver
     * defines an instance of
     * {@link android.content.BroadcastReceiver}
     * used to receive broadcast messages from
     * {@link com.evvezo.droid.karaoke.nike.ardila.AudioService}
     * in order to update the play/pause buttons and indicators
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Ignores all broadcasts unless the service is playing this playlist, so broadcasts about
         * another playlist's playback leave this screen unchanged.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Validate
            String action = intent.getAction();
            if (isPlayingThisPlaylist() == false) {
                return;
            }

            // Handle received intents
            if ("com.evvezo.droid.karaoke.nike.ardila.broadcast.STATE_CHANGED".equals(action)) {
                // Got a message from the service indicating that the status
                // changed; so update the player UI
                String state = intent.getStringExtra("com.evvezo.droid.karaoke.nike.ardila.extra.STATE");
                intent.getIntExtra("com.evvezo.droid.karaoke.nike.ardila.extra.PLAYER_TYPE", 0);
                // The STATE extra must be an exact AudioService.State name; valueOf throws
                // otherwise.
                AudioService.State newState =
                        AudioService.State.valueOf(state);
                switch (newState) {
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows the play button and starts blinking the time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    // Stopped resets the bar and time, shows play, stops blinking and blanks the
                    // title unless the no_track placeholder is showing.
                    case Stopped:
                        if (progressBar == null) {
                            progressBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if ((statusText != null) && (statusText.equals(getString(R.string.no_track)
                        ) == false)) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing shows the pause button as if already playing and puts the new
                    // now-playing text in the title.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    default:
                        break;
                }
                // The list is redrawn after any state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.evvezo.droid.karaoke.nike.ardila.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressBar != null) {
                    int seekPosition = intent.getIntExtra("com.evvezo.droid.karaoke.nike.ardila.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.evvezo.droid.karaoke.nike.ardila.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Got a message from the service indicating that the now playing text changed
                String nowPlaying = intent.getStringExtra("com.evvezo.droid.karaoke.nike.ardila.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track placeholder. A non-empty text arriving while
                // the service is stopped is blanked when a real title is showing.
                if ((nowPlaying != null) && (nowPlaying.length() != 0)) {
                    if ((audioService != null) && (audioService.getState() ==
                            AudioService.State.Stopped)) {
                        if ((statusText != null) && (statusText.equals(getString(R.string.no_track)
                        ) == false)) {
                            nowPlaying = "";
                        }
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitle(nowPlaying);
            } else if ("com.evvezo.droid.karaoke.nike.ardila.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.evvezo.droid.karaoke.nike.ardila.broadcast.ERROR".equals(action)) {
                // Error messages are shown in the title line.
                String message = intent.getStringExtra("com.evvezo.droid.karaoke.nike.ardila.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Class SetRingtoneReceiver
     * defines an instance of
     * {@link android.content.BroadcastReceiver}
     * used to receive broadcast messages from
     * {@link com.evvezo.droid.karaoke.nike.ardila.SetRingtoneService}
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        /**
         * Both registered actions are matched, but neither changes the screen.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evvezo.droid.karaoke.nike.ardila.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.evvezo.droid.karaoke.nike.ardila.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Class PlaylistManagerReceiver
     * defines an instance of
     * {@link android.content.BroadcastReceiver}
     * used to receive broadcast messages from
     * {@link com.evvezo.droid.karaoke.nike.ardila.Audio368105_PlaylistManager}
     * in order to restore the list
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Finishes the manager's work. Loaded and expanded playlists replace the local one with
         * the stored modes applied, are synced to the service and shown; not-loaded starts an
         * expansion; errors stop the spinner only for expansion failures.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Validate
            String action = intent.getAction();

            // Handle received intents
            if ("com.evvezo.droid.karaoke.nike.ardila.Audio368105.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Got a message indicating that the playlist has been loaded, so save it and refresh the screen display
                boolean playerReloaded = (audioService != null) && ((audioService.getPlaylist() == null) ||
                        (audioService.getPlaylist().isSamePlaylist(playlist) == true));

                // Retrieve the previously saved modes and use them for the new playlist
                Playlist.RepeatMode mode = getRepeatMode();
                // playerReloaded is computed before playlist is replaced, so it compares the
                // service with the old local playlist; the modes come from preferences, not from
                // the loaded file.
                Playlist.ShuffleMode shuffle = getShuffleMode();

                // Save the loaded playlist
                Playlist curPlaylist = Audio368105_PlaylistManager.getCurrentPlaylist();
                if (curPlaylist != null) {
                    playlist = curPlaylist;

                    // Set the mode
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffle;
                    // The sync runs before refreshList, so the list shows the cursor taken over
                    // from the service.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Save the playlist
                    savePlaylist();

                    // Update the service's playlist if necessary
                    if (playerReloaded) {
                        // audioService is non-null here because playerReloaded requires it.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Update the player
                    updatePlayerUi();

                    // Start blinking if the player indicates that we are paused
                    if ((audioService != null) && (isPlayingThisPlaylist()) && (audioService.getState() ==
                            AudioService.State.Paused)) {
                        // Blinks when the service is paused on the new playlist.
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.evvezo.droid.karaoke.nike.ardila.Audio368105.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No stored playlist could be loaded, so expand a new one
                expandPlaylist();
            } else if ("com.evvezo.droid.karaoke.nike.ardila.Audio368105.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Got a message indicating that the playlist has been expanded, so save it and refresh the screen display
                boolean playerReloaded = (audioService != null) && ((audioService.getPlaylist() == null) ||
                        (audioService.getPlaylist().isSamePlaylist(playlist) == true));

                // Retrieve the previously saved modes and use them for the new playlist
                Playlist.RepeatMode mode = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                // Save the expanded playlist
                Playlist curPlaylist = Audio368105_PlaylistManager.getCurrentPlaylist();
                if (curPlaylist != null) {
                    playlist = curPlaylist;

                    // Set the mode
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffle;
                    // Same steps as for a loaded playlist, but with no save here, since the expand
                    // request set SAVE_AFTER_EXPANDING, and with no player UI or blink refresh.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Update the service's playlist if necessary
                    if (playerReloaded) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Stops the spinner even when no playlist was available.
                stopRefreshAction();
            } else if ("com.evvezo.droid.karaoke.nike.ardila.Audio368105.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Got a message indicating that the playlist has been saved
            } else if ("com.evvezo.droid.karaoke.nike.ardila.Audio368105.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.evvezo.droid.karaoke.nike.ardila.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Only ERROR_EXPANDING stops the spinner; load and save errors are ignored.
                    // The STATUS extra must be a PlaylistStatus name for valueOf.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Class AudioCacheServiceReceiver
     * defines an instance of
     * {@link android.content.BroadcastReceiver}
     * for broadcast messages from
     * {@link com.evvezo.droid.karaoke.nike.ardila.AudioCacheService}
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Class PlaylistCacheTask
     * defines an {@link android.os.AsyncTask} that checks the availability of cached files
     * in order to update the UI flags of the table rows accordingly
     */
    final class PlaylistCacheTask extends AsyncTask {

        /**
         * Runs in the background and reconciles each tracked item's cache flags with storage,
         * returning whether anything changed. A cached flag is cleared when storage is unavailable
         * or the file is gone; a DOWNLOADED status without the flag either sets the flag or resets
         * the status to NONE.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if ((playlist != null) && (audioCacheService != null)) {
                boolean storageAvailable = ConnectivityCheck.isStorageAvailable();
                boolean downloadAllowed = ConnectivityCheck.isNetworkAvailable();
                if (audioService != null) {
                    boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // With another playlist playing, the comparison item is AudioItem.empty()
                    // instead of the service's current item.
                    AudioItem currentItem = playingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int numItems = playlist.size();
                    // The loop checks isCancelled before each item, so cancel(true) from onStop or
                    // a reconnect ends it early.
                    for (int index = 0; (index < numItems) && !isCancelled(); index++) {
                        AudioItem item = playlist.getItem(index);
                        if (item == null) {
                            continue;
                        }
                        String audioUri = item.uri;
                        boolean itemIsSame = item.isSameAs(currentItem);
                        if (audioCacheService.isTracked(audioUri)) {
                            CacheItem cacheItem = audioCacheService.getCacheItem(audioUri);
                            if (cacheItem.cached) {
                                if (!(storageAvailable && cachedFileExists(cacheItem.fileName))) {
                                    audioCacheService.setDownloadedFlag(audioUri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                if (storageAvailable && cachedFileExists(cacheItem.fileName)) {
                                    audioCacheService.setDownloadedFlag(audioUri, true);
                                } else {
                                    audioCacheService.setItemStatus(audioUri, CacheItem.Status.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.Status status = cacheItem.status;
                            // With a network, a QUEUED cacheable non-live item starts downloading;
                            // a PLAYING or STREAMING item that is not the current track of this
                            // playlist is set to STOPPED.
                            if (downloadAllowed && (status == CacheItem.Status.QUEUED)) {
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    audioCacheService.downloadFile(item.uri);
                                }
                            } else if (((status == CacheItem.Status.PLAYING) || (status == CacheItem.Status.STREAMING))
                                    && (!playingThisPlaylist || !itemIsSame)) {
                                audioCacheService.setItemStatus(audioUri, CacheItem.Status.STOPPED);
                                changed = true;
                            }
                        }
                        // The current item of this playlist gets STREAMING or PLAYING while
                        // playing and PAUSED while paused; in any other state its status is left
                        // as it is.
                        if (playingThisPlaylist && itemIsSame) {
                            CacheItem.Status requiredStatus;
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    requiredStatus = CacheItem.Status.STREAMING;
                                } else {
                                    requiredStatus = CacheItem.Status.PLAYING;
                                }
                            } else if (audioService.isPaused()) {
                                requiredStatus = CacheItem.Status.PAUSED;
                            } else {
                                continue;
                            }
                            audioCacheService.setItemStatus(audioUri, requiredStatus);
                            changed = true;
                        }
                    }
                } else {
                    // Without the audio service only the file-flag reconciliation runs; playback
                    // statuses are not touched.
                    int numItems = playlist.size();
                    for (int index = 0; (index < numItems) && !isCancelled(); index++) {
                        AudioItem item = playlist.getItem(index);
                        if (item == null) {
                            continue;
                        }
                        String audioUri = item.uri;
                        if (audioCacheService.isTracked(audioUri)) {
                            CacheItem cacheItem = audioCacheService.getCacheItem(audioUri);
                            if (cacheItem.cached) {
                                if (storageAvailable && cachedFileExists(cacheItem.fileName)) {
                                    continue;
                                }
                                audioCacheService.setDownloadedFlag(audioUri, false);
                            } else {
                                if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                    continue;
                                }
                                if (storageAvailable && cachedFileExists(cacheItem.fileName)) {
                                    audioCacheService.setDownloadedFlag(audioUri, true);
                                } else {
                                    audioCacheService.setItemStatus(audioUri, CacheItem.Status.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground's boolean arrives boxed as the Object result.
            Boolean changed = (Boolean) result;
            // Redraws the list only when the task was not cancelled and something changed.
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
