/*
 * Shows one fixed playlist of audio tracks in a RecyclerView, with player controls that steer a
 * bound AudioService by sending it action intents. The list is either built directly from resource
 * arrays or loaded and expanded by Audio368130_PlaylistManager, whose replies arrive as local
 * broadcasts to PlaylistManagerReceiver; that receiver hands the new list to the service and
 * redraws the rows. Service state broadcasts go to AudioServiceReceiver, which updates the seek
 * bar, times, title and buttons. A second bound AudioCacheService tracks downloaded copies, which
 * PlaylistCacheTask reconciles in the background. onStart binds and registers everything, onStop
 * saves and releases it, and shuffle and repeat modes persist in shared preferences.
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
import android.content.res.AssetManager;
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

public class Audio368130
        extends AndromoActivity
        implements View.OnClickListener,
        AudioListAdapter.TrackSelectListener, AudioListAdapter.ContextMenuCreator {
    private static boolean enabledByDefault = true;
    /**
     * Static, so every instance shares one checker; isParentReachable asks it about the "material"
     * parent.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Holds the last swatch colour other than -1 from onToolbarSwatchReady, used as the background
     * of the control bar.
     */
    private int toolbarColor;
    /**
     * Mirror of the last text given to setTrackTitle, kept even when the title view is missing. It
     * is compared with the no_track string to decide whether a title may be overwritten, and is
     * saved in the instance state under "StatusText".
     */
    private String statusText;

    /**
     * Taken from the binder in serviceConnection. It stays null until the first connection and is
     * cleared in onDestroy, so every use checks it for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Set when the cache service connects. While it is null, the cache menu actions send intents
     * to AudioCacheService instead of calling it directly.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Created on each cache service connection, then cancelled and cleared in onStop so a finished
     * scan cannot redraw a stopped activity.
     */
    private Audio368130.PlaylistCacheTask cacheTask;
    // playlist handling
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * True when a refresh spinner was asked for before the refresh menu item existed;
     * onCreateOptionsMenu shows the spinner once the item is created. It survives recreation as
     * "StartProgressWhenActionReady".
     */
    private boolean progressShown;
    /**
     * Decides whether the refresh menu item is kept. It is set only on the paths where the
     * playlist counts as expandable.
     */
    private boolean refreshNeeded;
    /**
     * Result of Playlist.isExpandable over the track type and file arrays. It gates saving the
     * playlist in onStop and reloading it in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * The list this activity shows. It can be replaced by the service's own instance when both
     * describe the same playlist, or by a list the playlist manager has just loaded or expanded.
     */
    private Playlist playlist;

    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    private AudioCacheApi cacheApi;

    // accent color
    int accentColor = -1;

    /**
     * Together with pendingType this remembers which track a ringtone request is for while
     * permission dialogs are open; -1 means nothing is pending.
     */
    private int pendingIndex = -1;
    /**
     * Context menu group of the pending request: 1 ringtone, 2 notification, 3 alarm. The same
     * value serves as the permission request code, so onRequestPermissionsResult can map the
     * answer back to a sound type.
     */
    private int pendingType = -1;

    // player type
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so each new message updates the same object rather than
     * creating another.
     */
    private Toast toast = null;

    /**
     * Default tint until applyToolbarTheme computes the colour for enabled controls and active
     * indicators.
     */
    private int activeColor = -536870913;
    /**
     * Tint for indicators in their off state; applyToolbarTheme derives it from the toolbar
     * background and activeColor.
     */
    private int inactiveColor = -536870913;

    /**
     * Set once serviceConnection receives the binder and cleared on disconnect or in onStop. While
     * it is false, playTrackAt binds the service again.
     */
    private boolean serviceBound = false;
    /**
     * Set when a bind is started and cleared only in onStop. It keeps onStart from binding twice
     * while a connection is still pending.
     */
    private boolean serviceBinding = false;

    /**
     * These switches decide which context menu entries are added and which selections are acted
     * on; all start enabled.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;

    // blinking
    private boolean blinkVisible = false;
    /**
     * Each run of the runnable flips the current-time view between visible and invisible. Because
     * blinkVisible starts false, the first tick hides the text and the next one shows it again.
     * The controller is started while this list is paused and halted by stopBlinking.
     */
    private BlinkController blinkController =
            new BlinkController(new Runnable() {
                @Override
                public void run() {
                    if (timeCurrentView != null) {
                        timeCurrentView.setVisibility(blinkVisible
                                ? View.VISIBLE : View.INVISIBLE);
                        blinkVisible = !blinkVisible;
                    }
                }
            });

    /**
     * Created with the constructing thread's looper, the main thread for an activity, so runnables
     * posted to it can touch views and dialogs.
     */
    private final Handler handler = new Handler();

    private int lastRotation = -1;

    /**
     * Track index from the AutoPlayTrack launch extra, or -1. It is consumed by refreshList or
     * serviceConnection, whichever first has both a playlist and a service.
     */
    private int autoPlayIndex = -1;
    /**
     * Set false in onCreate. When true, the first track is played once the list and the service
     * are both ready; autoPlayIndex takes priority over it.
     */
    private boolean autoPlayPending;

    private boolean configChanging;

    // track info dialog
    private View trackInfoView;
    /**
     * True while the track info dialog (id 2) should be visible. It is saved in the bundle so the
     * dialog can be refilled after recreation, and cleared by the dialog's OK and cancel handlers.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the track info text, captured in onSaveInstanceState and reapplied
     * when the dialog is prepared.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Holds the stream status and listener statistics assembled by showTrackInfo; an empty string
     * hides that section of the dialog.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched for the progress dialog (id 3). It is parcelled into the
     * bundle under "GettingTrackInfo".
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    /**
     * Compared with a track uri by hasNewBadHtml; restored from and saved to the bundle key
     * "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * Looked up lazily by setTrackTitle. playTrackAt and onStop set it to null, and updateControls
     * treats null as a sign that the title should be read again from the service.
     */
    private TextView trackTitleView;

    /**
     * Returns a description of the specified <code>AudioItem</code>.
     */
    private String describeItem(AudioItem item) {
        // Builds "title (artist, album, year)" from the non-empty parts, then appends the uri when
        // the item allows sharing. For example title "Song", no artist, album "A" and year "1999"
        // give "Song (A, 1999)". With an empty title only a non-empty uri is used, without the
        // shareability check.
        String description = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                description = title;

                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The parenthesis is added only if at least one of artist, album or year is
                // non-empty, and the parts present are joined with ", ".
                if (hasArtist || hasAlbum || hasYear) {
                    description += " (";

                    if (hasArtist) {
                        description += artist;
                        if (hasAlbum) {
                            description += ", " + album;
                        }
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            description += album;
                            if (hasYear) {
                                description += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                description += year;
                            }
                        }
                    }

                    description += ")";
                }

                // A separating space is added before the uri only when some text already precedes
                // it.
                if (item.isUriShareable()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    description = item.uri;
                }
            }
        }

        // The text is always wrapped in the listening_to format string, so a null item still
        // yields that sentence around an empty description.
        return getString(R.string.listening_to, description);
    }

    /**
     * Checks for current storage permissions for the track specified by the
     * given index, saving the selection as a ringtone if so, or requesting
     * permissions if not.
     *
     * @param type
     *      the context menu group of the requested sound type
     * @param selectedIndex
     *      the index of the selected track
     */
    private void saveMediaWithPermission(int type, int selectedIndex) {
        // Stored before the permission check so the dialog callbacks and
        // onRequestPermissionsResult, which receive no index, can still find the track.
        pendingType = type;
        pendingIndex = selectedIndex;

        int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            boolean showExplanation =
                    ActivityCompat.shouldShowRequestPermissionRationale(
                            this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE);

            // When Android wants a rationale, the request is made only after the user confirms the
            // dialog; otherwise it is made at once. Either way the method returns here, and saving
            // resumes in onRequestPermissionsResult.
            if (showExplanation) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int button) {
                                switch (button) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingType equals the type argument (1 to 3), and it
                                        // doubles as the request code that
                                        // onRequestPermissionsResult switches on.
                                        ActivityCompat.requestPermissions(
                                                Audio368130.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                                },
                                                pendingType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining or dismissing the rationale clears the pending
                                        // request, so a later answer cannot act on a stale index.
                                        pendingType = -1;
                                        pendingIndex = -1;
                                        break;
                                }

                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        },
                        type);
            }
            return;
        }

        // With permission already granted, the menu group is mapped to the RingtoneManager
        // constant. Other group values start nothing, and the pending state is cleared in every
        // case.
        switch (type) {
            case 1:
                startSetRingtoneService(selectedIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                startSetRingtoneService(selectedIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                startSetRingtoneService(selectedIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingType = -1;
        pendingIndex = -1;
        return;
    }

    /**
     * Asks the playlist manager to load the saved playlist of this activity,
     * accepting a saved copy no older than <code>maxAgeMillis</code>.
     */
    private void refreshPlaylist(long maxAgeMillis) {
        // Sends the LOAD action to the playlist manager with the saved file name and the maximum
        // age. The reply comes back as PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR to
        // PlaylistManagerReceiver. Callers pass 24 * 60 * 60 * 1000 = 86,400,000 ms, or 0 from
        // onCreate while track info is being restored.
        Intent loadIntent =
                new Intent(
                        "com.evvezo.droid.karaoke.nike.ardila.Audio368130.PlaylistManager.action.LOAD",
                        null,
                        this,
                        Audio368130_PlaylistManager.class);
        loadIntent.putExtra(
                "com.evvezo.droid.karaoke.nike.ardila.PlaylistManager.extra.FILENAME",
                "Audio368130_playlist.json");
        loadIntent.putExtra(
                "com.evvezo.droid.karaoke.nike.ardila.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Shows track info for specified <code>item</code> and <code>StreamInfo</code>.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        // The pending task and item are cleared first, so cancelling the progress dialog after
        // this point no longer cancels a task that has already delivered its result.
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Drops the "getting track info" progress dialog before the info dialog is
                    // shown.
                    removeDialog(3);

                    String description = "";

                    // The StreamInfo.empty() instance is compared by reference and means there are
                    // no stream statistics, so only the item title is shown.
                    if (info != null && info != StreamInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");

                        // With a song title, the item title and song title are separated by a
                        // blank line; for example "Radio" and "Song" give "Radio", an empty line,
                        // then "Song".
                        trackInfoTitle = info.getSongTitle().length() > 0
                                ? item.title + lineSeparator + lineSeparator + info.getSongTitle()
                                : item.title;

                        // stream status and listener statistics
                        description =
                                getString(info.status != 0
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline) + lineSeparator
                                        + getString(
                                        R.string.metadata_current_listeners,
                                        info.currentListeners,
                                        info.uniqueListeners) + lineSeparator
                                        + getString(
                                        R.string.metadata_peak_listeners,
                                        info.peakListeners) + lineSeparator
                                        + getString(
                                        R.string.metadata_max_listeners,
                                        info.maxListeners) + lineSeparator
                                        + getString(
                                        R.string.metadata_bitrate,
                                        info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }

                    // Artist, album and year are blanked so values from an earlier track do not
                    // remain in the dialog. The scroll offset is reset to the top, and
                    // onPrepareDialog(2) reads all of these fields.
                    trackInfoShoutcast = description;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Updates the shuffle mode indicator.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode order) {
        // SEQUENTIAL and any other value restore the plain shuffle icon with the inactive tint.
        // SHUFFLE keeps the icon the view already has and applies the active tint.
        ImageButton view = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            int color;

            switch (order) {
                case SEQUENTIAL:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;

                case SHUFFLE:
                    color = activeColor;
                    break;

                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    return;
            }

            view.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Enables and saves the specified shuffle <code>mode</code> in the playlist,
     * active service, shuffle mode indicator, and instance state in shared
     * preferences, then displays a <code>Toast</code> with text <code>msg</code>,
     * if specified.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        // The local list is reordered first. The service's list is then shuffled only when it does
        // not already have the same order as the local list, or when there is no local list.
        Playlist playlist = this.playlist;
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist =
                this.audioService != null ? this.audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (this.playlist != null
                        ? !servicePlaylist.hasSameOrder(this.playlist) : true) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        // The mode is stored by enum name under "PLAYLIST_MODE", and getShuffleMode turns it back
        // with valueOf; commit writes it synchronously.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Updates the repeat mode indicator.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        // ONE_TRACK switches to the repeat-one icon with the active tint, ALL_TRACKS uses the
        // plain repeat icon in the active tint, and OFF uses the plain icon in the inactive tint.
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;

            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;

                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;

                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(Audio368130.this, R.attr.colorPrimary));
                    color = activeColor;
                    break;

                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    return;
            }

            view.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Enables and saves the specified repeat <code>mode</code> in the playlist,
     * active service, repeat mode indicator, and instance state in shared
     * preferences, then displays a <code>Toast</code> with text <code>msg</code>,
     * if specified.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        // The mode is pushed to the service, the local list, the indicator and then the
        // "REPEAT_MODE" preference that getRepeatMode reads back.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Both buttons share one listener, which switches on the button constant it is given. The
     * cancel listener covers a back press or a tap outside, where no button is reported.
     */
    private void showConfirmDialog(
            String message,
            final DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Updates buttons based on the value of the <code>playing</code> parameter,
     * which should be set if the audio service is in the process of playing.
     */
    private void updatePlayButtons(boolean playing) {
        // A playing service counts only when it holds this activity's list. Exactly one of play
        // and pause is visible, and both buttons are looked up lazily.
        playing = playing && isPlayingCurrentPlaylist();

        // update play/pause
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns true if the cached file at <code>path</code> exists.
     */
    private boolean isCacheFilePresent(String path) {
        // Resolves the cache file name to a full path through the bound cache service. It returns
        // false when the service is not bound or the name is empty, and is called from the
        // background cache task.
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * Returns true if <code>html</code> is non-null and not the same
     * as the last bad HTML; otherwise returns false.
     */
    private boolean hasNewBadHtml(String html) {
        // For example, with lastBadHtml "x", the value "x" returns false and "y" returns true;
        // null returns false.
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Asks the user to allow this app to write settings.
     */
    private void requestWriteSettingsAndRecord(int type, int selectedIndex) {
        // On OK this opens the system screen where the user can let this app's package write
        // settings, using request code 50. onActivityResult then checks canWriteSettings and
        // continues with saveMediaWithPermission.
        pendingType = type;
        pendingIndex = selectedIndex;

        CharSequence message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(
                message.toString(),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // this requires permission to
                                // android.permission.WRITE_SETTINGS
                                Intent permissionIntent =
                                        new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                permissionIntent.setData(Uri.parse("package:com.evvezo.droid.karaoke.nike.ardila"));
                                startActivityForResult(permissionIntent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }

                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                }
        );
    }

    /**
     * Hands a newly loaded playlist to the audio service, keeping the current
     * track selected when the service already plays the same list.
     */
    private void syncServicePlaylist(Playlist newList) {
        // Runs after a load or an expansion, when the playlist field already refers to newList. If
        // the service holds another instance that is not the same playlist, the service keeps its
        // own list and nothing is handed over. If there is no service list, newList is handed over
        // as it is.
        if (audioService != null && newList != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validate();
                if (!servicePlaylist.isSameInstance(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newList)) {
                        return;
                    }
                    // The service index is trusted only when it points at the item actually
                    // playing. Otherwise the playing item is searched in newList, first by item
                    // and then by uri; for example, a current item at index 3 of an identical list
                    // makes index 3 current in newList.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newList.indexOf(current);
                            if (index == -1) {
                                index = newList.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one outside newList leaves newList's own current index
                    // untouched.
                    if (newList.isValidIndex(index)) {
                        newList.setCurrentIndex(index);
                    }
                }
                // Copies the service's player state so the rows show the same playing or paused
                // state after the swap.
                newList.playerState = audioService.getState();
            }
            audioService.setPlaylist(newList);
            // startIndex is reset to 0, as at every other place in this activity that gives the
            // service a playlist.
            audioService.startIndex = 0;
        }
    }

    /**
     * Shows <code>text</code> in a <code>Toast</code> if the parameter
     * is not <code>null</code> and is non-empty.
     */
    private void showToast(String text) {
        // The toast is made once with empty text and then reused; null or empty text shows
        // nothing.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Applies the specified color to the player controls.
     *
     * @param autoColorPrimary
     *      -1 to take the color from the toolbar theme
     */
    private void applyToolbarTheme(int autoColorPrimary) {
        // -1 means the colour is derived as the contrast colour of the toolbar theme's background;
        // if there is no toolbar theme, activeColor keeps its earlier value. Any other value is
        // taken as the active colour directly.
        if (autoColorPrimary == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                autoColorPrimary = ThemeUtils.getContrastColor(ThemeUtils.getThemeBackgroundColor(this, toolbarTheme));
                activeColor = autoColorPrimary;
            }
        } else {
            activeColor = autoColorPrimary;
        }

        // inactiveColor starts equal to activeColor and is replaced by a colour derived from the
        // toolbar background when a toolbar theme exists.
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor =
                    ThemeUtils.getInactiveColor(ThemeUtils.getThemeBackgroundColor(this, toolbarTheme), activeColor);
        }

        // Buttons, the title and both times take the active tint, while the shuffle and repeat
        // indicators take the inactive tint until their update methods tint them for the current
        // mode.
        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(activeColor);
        }

        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(activeColor);
        }

        button = (ImageView) findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(activeColor);
        }
    }

    /**
     * Starts the <code>SetRingtoneService</code> to set the selected track of the
     * current playlist as a ringtone, notification, or alarm sound.
     *
     * @param selectedIndex the index of the selected track
     */
    private void startSetRingtoneService(int selectedIndex, int type) {
        // Checks in order that external storage is mounted, a playlist exists, the index gives an
        // item, the item is not a live stream, and, for ringtones, the device has a phone; each
        // failure shows a long toast. On success SetRingtoneService receives the item, the
        // playlist folder and the type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item =
                        playlist.isValidIndex(selectedIndex)
                                ? playlist.getItem(selectedIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(
                                        R.string.unable_to_set_live_stream,
                                        getTypeLabel(type)),
                                Toast.LENGTH_LONG).show();

                    } else {
                        if (!hasPhoneHardware() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(
                                    this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent =
                                    new Intent(
                                            this,
                                            SetRingtoneService.class);

                            intent.putExtra("com.evvezo.droid.karaoke.nike.ardila.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.evvezo.droid.karaoke.nike.ardila.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.evvezo.droid.karaoke.nike.ardila.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(
                            R.string.unable_to_set_no_external_storage,
                            getTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Updates the total time text of the track time view widget.
     */
    private void setTotalTimeText(String text) {
        // Looks the view up lazily and does nothing while the layout lacks it.
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    /**
     * Plays the specified track in the playlist being presented by this activity.
     */
    private void playTrackAt(int index) {
        // The local current index is set before the item is read. The item comes from the list
        // adapter, so this needs recyclerView and, to play anything, an adapter created by
        // refreshList and a connected service.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem item = adapter != null ? ((AudioListAdapter) adapter).getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                // The service gets this list and then a play intent carrying the track index.
                // trackTitleView is cleared so the next updateControls reads the new title from
                // the service.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setResumeRequested(false);

                Intent playIntent =
                        new Intent(
                                audioService.getPlayAction(),
                                null,
                                this,
                                audioService.getClass());
                playIntent.putExtra(
                        "com.evvezo.droid.karaoke.nike.ardila.extra.TRACK_INDEX",
                        index);
                startService(playIntent);
                trackTitleView = null;

                // If the service is not bound, the same play intent is used to bind it, and
                // serviceConnection updates the controls once connected; otherwise the controls
                // are refreshed now.
                if (!serviceBound) {
                    // start playing uninitialized service after binding
                    serviceBinding = true;
                    bindService(
                            playIntent,
                            serviceConnection,
                            Context.BIND_AUTO_CREATE);
                } else {
                    updateControls();
                }
            }
        }
    }

    /**
     * Updates the current time text of the track time view widget.
     */
    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    // analytics event name
    private static String buildEventName() {
        // Returns "audio_event", the lower-cased activity type followed by "_event".
        String activityType = "Audio";

        return new StringBuilder()
                .append(activityType.toLowerCase())
                .append("_event")
                .toString();
    }

    /**
     * Get a label for the specified <code>type</code> of ringtone, etc.
     */
    private String getTypeLabel(int type) {
        // Only the three RingtoneManager types are accepted; any other value throws
        // IllegalArgumentException.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Updates the title text of the track time view widget.
     */
    private void setTrackTitle(String text) {
        // statusText is updated even when the view is missing, so the text can be saved and
        // restored with the instance state.
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Expands the playlist metadata of the track files using
     * <code>Audio368130_PlaylistManager</code>.
     */
    private void expandPlaylist() {
        // Builds a skeleton playlist with the asset path, the saved shuffle and repeat modes and
        // this class name, and leaves it with the manager through its static setter. The intent
        // adds the resource array ids and the file name and asks for a save afterwards. The
        // spinner shown here is hidden on PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
        Intent expandIntent =
                new Intent(
                        "com.evvezo.droid.karaoke.nike.ardila.Audio368130.PlaylistManager.action.EXPAND",
                        null,
                        getApplicationContext(),
                        Audio368130_PlaylistManager.class);
        Playlist.Expander expander = new Playlist.Expander(this);
        expander.path = "Audio368130/playlist_835175_495624_368130";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();

        Audio368130_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra(
                "com.evvezo.droid.karaoke.nike.ardila.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio368130_track_files);
        expandIntent.putExtra(
                "com.evvezo.droid.karaoke.nike.ardila.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio368130_track_titles);
        expandIntent.putExtra(
                "com.evvezo.droid.karaoke.nike.ardila.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio368130_track_descriptions);
        expandIntent.putExtra(
                "com.evvezo.droid.karaoke.nike.ardila.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio368130_track_types);
        expandIntent.putExtra(
                "com.evvezo.droid.karaoke.nike.ardila.PlaylistManager.extra.FILENAME",
                "Audio368130_playlist.json");
        expandIntent.putExtra(
                "com.evvezo.droid.karaoke.nike.ardila.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(expandIntent);
        showRefreshSpinner();
    }

    /**
     * Refreshes the <code>RecyclerView</code> list of files being played and plays the
     * selected track if configured to autoplay on launch.
     */
    void refreshList() {

        // Does nothing before onCreate has set up the RecyclerView.
        if (recyclerView == null) return;

        // The first call creates the adapter with this activity as all three callback arguments;
        // later calls only swap in the current playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new AudioListAdapter(
                            this,
                            this,
                            this,
                            playlist,
                            R.layout.audio_list_row_audio368130));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Restores the scroll position that savePlaylistState wrote to the activity's own
        // preferences, defaulting to the top.
        SharedPreferences prefs =
                getPreferences(android.content.Context.MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt(
                    "listIndex",
                    0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
        // While the playlist or the service is missing, both autoplay values are kept, and
        // serviceConnection acts on them once the service connects.
        if (playlist != null && audioService != null) {
            // A track index from the AutoPlayTrack extra takes priority over autoPlayPending. It
            // is played only while the service is stopped, or is paused on another list, so a
            // track already playing from this list is not restarted. The index is consumed either
            // way.
            if (autoPlayIndex >= 0) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !sameList)) {
                    playTrackAt(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else {
                if (autoPlayPending) {
                    boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !sameList)) {
                        playTrackAt(0);
                    }
                } else {
                    // Returning here skips clearing autoPlayPending, which on this path is already
                    // false.
                    return;
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Get the application's shared prefs.
     */
    private SharedPreferences getPrefs() {
        // Named preference file for the shuffle and repeat modes. List position, player state and
        // current track go to getPreferences instead.
        return getSharedPreferences(
                "com.evvezo.droid.karaoke.nike.ardila.AudioActivity",
                MODE_PRIVATE);
    }

    /**
     * Get the saved repeat mode from shared prefs if it exists, otherwise the default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // Because the missing-key default is OFF's name, repeat is null only when getPrefs returns
        // null; then the playlist's mode, the service's mode or OFF is used, in that order.
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeat = null;
        if (prefs != null) {
            // A missing key yields OFF. The stored string must be a RepeatMode constant name, because
            // valueOf throws IllegalArgumentException otherwise.
            repeat = Playlist.RepeatMode.valueOf(
                    prefs.getString(
                            "REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name()));
        }
        if (repeat == null) {
            Playlist playlist = this.playlist;
            if (playlist != null) {
                return playlist.repeatMode;
            }
            AudioService audioService = this.audioService;
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            repeat = Playlist.RepeatMode.OFF;
        }
        return repeat;
    }

    /**
     * Get the saved shuffle mode from shared prefs if it exists, otherwise the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // A missing key yields SEQUENTIAL. valueOf throws IllegalArgumentException for a stored
        // string that names no ShuffleMode constant. The playlist and service fallbacks apply only
        // when no preferences object is returned.
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode order = null;
        if (prefs != null) {
            order = Playlist.ShuffleMode.valueOf(
                    prefs.getString(
                            "PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (order == null) {
            Playlist playlist = this.playlist;
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            AudioService audioService = this.audioService;
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            order = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return order;
    }

    /**
     * Save the state of the playlist: list position and selected track.
     */
    private void savePlaylistState() {
        // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, and 0 is
        // stored then. Nothing is saved before the layout manager exists.
        if (layoutManager != null) {
            int first = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (first == -1) {
                first = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(
                            "listIndex",
                            first);
                    Playlist playlist = this.playlist;
                    if (playlist != null) {
                        // Player state and current index are written only when a playlist exists,
                        // and the scroll position alone is committed otherwise.
                        editor.putString(
                                "playerState",
                                playlist.playerState.name());
                        editor.putInt(
                                "currentTrack",
                                playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // Checks that the service holds the same playlist as this activity, not that audio is
        // playing; it is also true while paused or stopped on this list.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before API 23 the write-settings permission is granted at install, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Returns true if this device has phone hardware.
     */
    private boolean hasPhoneHardware() {
        TelephonyManager manager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as phone hardware, so only a reported
        // PHONE_TYPE_NONE counts as no phone.
        return manager == null
                || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Shows the progress spinner wheel for the refresh action.
     */
    void showRefreshSpinner() {
        // Without the menu item the request is remembered in progressShown, and
        // onCreateOptionsMenu shows the spinner later.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            progressShown = false;
        } else {
            progressShown = true;
        }
    }

    /**
     * Hides the progress spinner wheel for the refresh action.
     */
    private void hideRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        progressShown = false;
    }

    /**
     * Updates all the activity player controls.
     */
    private void updateControls() {
        // The seek bar is looked up afresh each time, because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Controls are live only when the service holds this activity's list; otherwise the
            // else branch resets everything to the no-track state.
            if (audioService != null && isPlayingCurrentPlaylist()) {

                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only if no title view is cached, no text has been set,
                    // or the placeholder is showing, so error text or cleared text is otherwise
                    // kept.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    String time;
                    int timePosition = audioService.getCurrentPosition();
                    // getCurrentPosition and getDuration return -1 when unknown, and both times then show
                    // 0:00.
                    if (timePosition != -1) {
                        seekBar.setProgress(timePosition);
                        time = TimeFormatter.format(timePosition);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTimeText(time);

                    timePosition = audioService.getDuration();
                    if (timePosition != -1) {
                        time = TimeFormatter.format(timePosition);
                    } else {
                        time = "0:00";
                    }
                    setTotalTimeText(time);

                    if (audioService.isPlaying()) {
                        // Starts the one-second chain of seekBarUpdater while playing. The updater
                        // reposts itself only as long as the service keeps playing.
                        seekBar.postDelayed(seekBarUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A fresh listener is set on each call. Only user drags seek the service, and only
                // while this list is loaded; the time text follows the drag whenever a service
                // exists.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(
                                    SeekBar bar,
                                    int progress,
                                    boolean fromTouch) {
                                if (fromTouch) {
                                    if (audioService != null) {
                                        if (isPlayingCurrentPlaylist()) {
                                            audioService.seekTo(progress);
                                        }
                                        setCurrentTimeText(TimeFormatter.format(progress));
                                    }
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(
                                    SeekBar bar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar bar) {
                            }
                        });

                updatePlayButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                // Redraws the rows so no track stays marked as playing.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Saves the current playlist to Audio368130_playlist.json using the
     * playlist manager.
     */
    private void savePlaylist() {
        // The playlist goes to the manager through its static setter before the SAVE intent is
        // sent; the reply is PLAYLIST_SAVED or ERROR.
        Intent saveIntent =
                new Intent(
                        "com.evvezo.droid.karaoke.nike.ardila.Audio368130.PlaylistManager.action.SAVE",
                        null,
                        this,
                        Audio368130_PlaylistManager.class);
        saveIntent.putExtra(
                "com.evvezo.droid.karaoke.nike.ardila.PlaylistManager.extra.FILENAME",
                "Audio368130_playlist.json");
        Audio368130_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private ServiceConnection serviceConnection =
            new ServiceConnection() {
                @Override
                public void onServiceConnected(
                        ComponentName className,
                        IBinder binder) {
                    // The binder is expected to be a ServiceBinder whose serviceRef leads to the
                    // AudioService instance.
                    ServiceBinder serviceBinder = (ServiceBinder) binder;
                    audioService = (AudioService) serviceBinder.serviceRef.get();
                    serviceBound = true;

                    // activity controls
                    updateControls();

                    // A connection made while this list is paused starts the blinking at once,
                    // since no Paused broadcast will arrive for it.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.State.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }

                    if (playlist != null && audioService != null) {
                        Playlist servicePlaylist =
                                audioService.getPlaylist();
                        // An empty service receives this activity's list. When the service already
                        // holds the same playlist, the activity and adapter adopt the service's
                        // instance, so index and order are shared. A different non-empty list in
                        // the service is left alone.
                        if (servicePlaylist == null
                                || servicePlaylist.size() == 0) {
                            audioService.setPlaylist(playlist);
                            audioService.startIndex = 0;
                            audioService.setResumeRequested(false);
                        } else if (playlist.isSamePlaylist(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.startIndex = 0;
                            audioService.setResumeRequested(false);
                            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                        // An autoplay index wins over autoPlayPending; both are consumed here so
                        // refreshList does not play the track a second time.
                        if (autoPlayIndex >= 0) {
                            playTrackAt(autoPlayIndex);
                            autoPlayIndex = -1;
                            autoPlayPending = false;
                        } else if (autoPlayPending) {
                            playTrackAt(0);
                            autoPlayPending = false;
                        }
                    }

                    // Indicators are set last so they match the modes that were just applied.
                    updateShuffleIndicator(getShuffleMode());

                    updateRepeatIndicator(getRepeatMode()); //setting the initial indicator icon
                }

                @Override
                public void onServiceDisconnected(
                        ComponentName className) {
                    // Only the flag is cleared; audioService keeps its last reference.
                    serviceBound = false;
                }
            };

    private ServiceConnection cacheServiceConnection =
            new ServiceConnection() {
                @Override
                public void onServiceConnected(
                        ComponentName className,
                        IBinder binder) {
                    ServiceBinder serviceBinder = (ServiceBinder) binder;
                    cacheService = (AudioCacheService) serviceBinder.serviceRef.get();
                    cacheBound = true;
                    // Points the cache service at its data file and preloads this activity's cache
                    // file before the reconciliation task reads cache states.
                    cacheService.setCurrentFile("audio_cache.dat");
                    cacheService.preloadCache("Audio368130_cache.dat");
                    cacheTask = new PlaylistCacheTask();
                    cacheTask.execute();
                }

                @Override
                public void onServiceDisconnected(
                        ComponentName className) {
                    cacheBound = false;
                    cacheApi = null;
                }
            };

    void stopBlinking() {
        // Only acts once the time view is known, and leaves the view visible so a stop between
        // ticks does not leave the time hidden.
        if (blinkController != null) {
            if (this.timeCurrentView != null) {
                blinkController.stop();
                timeCurrentView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Broadcast receiver for media service events.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service holds this activity's list, so another
            // list's playback does not change these controls.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.evvezo.droid.karaoke.nike.ardila.broadcast.STATE_CHANGED"
                    .equals(action)) {
                String name =
                        intent.getStringExtra(
                                "com.evvezo.droid.karaoke.nike.ardila.extra.STATE");
                int playerType =
                        intent.getIntExtra(
                                "com.evvezo.droid.karaoke.nike.ardila.extra.PLAYER_TYPE",
                                0);
                // Enum.valueOf throws when the STATE extra is missing or names no
                // AudioService.State constant.
                AudioService.State state =
                        Enum.valueOf(
                                AudioService.State.class,
                                name);
                switch (state) {
                    // While preparing, the pause button is shown before playback begins and the
                    // position is reset to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        // updateControls reads the duration and title and starts the one-second
                        // seek updates.
                        updateControls();

                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayButtons(false);

                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                    // The seek bar is fetched again because onStop may have cleared it. The title
                    // is blanked unless it already shows the no_track placeholder.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayButtons(false);
                        stopBlinking();

                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                // Each state change redraws the rows so their per-track playing state follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.evvezo.droid.karaoke.nike.ardila.broadcast.POSITION_CHANGED"
                    .equals(action)) {
                // Position updates are dropped while the seek bar is not known.
                if (seekBar != null) {
                    int seekPosition =
                            intent.getIntExtra(
                                    "com.evvezo.droid.karaoke.nike.ardila.extra.SEEK_POSITION",
                                    0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }

            } else if ("com.evvezo.droid.karaoke.nike.ardila.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                String nowPlayingText =
                        intent.getStringExtra("com.evvezo.droid.karaoke.nike.ardila.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder. Non-empty text is blanked while the
                // service is stopped and the title is not the placeholder, matching the Stopped
                // branch.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText =
                            getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.State.Stopped
                                && statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);

            } else if ("com.evvezo.droid.karaoke.nike.ardila.broadcast.TRACK_CHANGED"
                    .equals(action)) {

            } else if ("com.evvezo.droid.karaoke.nike.ardila.broadcast.ERROR"
                    .equals(action)) {
                final String errorMessage =
                        intent.getStringExtra(
                                "com.evvezo.droid.karaoke.nike.ardila.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // Service errors are shown in the title line; a missing message changes
                    // nothing.
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Broadcast receiver for playlist ringtone events.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evvezo.droid.karaoke.nike.ardila.SetRingtoneService.RINGTONE_SET"
                    .equals(action)) {
            } else if ("com.evvezo.droid.karaoke.nike.ardila.SetRingtoneService.ERROR"
                    .equals(action)) {
            }
        }
    }

    /**
     * Broadcast receiver for playlist manager events.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.evvezo.droid.karaoke.nike.ardila.Audio368130.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Worked out before playlist is replaced, because it compares the old list: true
                // when the service is bound and holds no list or the same playlist, and false when
                // no service is bound.
                boolean sameList = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                // Modes come from preferences, so the user's current choice overrides whatever the
                // loaded file holds.
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode order = getShuffleMode();
                Playlist newList =
                        Audio368130_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = order;
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The list is saved again so the file carries the modes that were just
                    // applied.
                    savePlaylist();

                    // When the service had no list or the same playlist, it is given the new
                    // instance even if syncServicePlaylist handed it over already.
                    if (sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateControls();

                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.State.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }

            } else if ("com.evvezo.droid.karaoke.nike.ardila.Audio368130.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // With no saved copy available, the list is rebuilt from the resource arrays, and
                // the manager later replies with PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();

            } else if ("com.evvezo.droid.karaoke.nike.ardila.Audio368130.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Handled like PLAYLIST_LOADED, except that the controls are not refreshed and the
                // list is not saved here, since the expand intent asked the manager to save it.
                boolean sameList = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode order = getShuffleMode();
                Playlist newList =
                        Audio368130_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = order;
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner is hidden even when the manager supplies no playlist.
                hideRefreshSpinner();

            } else if ("com.evvezo.droid.karaoke.nike.ardila.Audio368130.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {

            } else if ("com.evvezo.droid.karaoke.nike.ardila.Audio368130.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // valueOf throws for a STATUS value that names no PlaylistStatus. Only
                // ERROR_EXPANDING hides the spinner, since only expansion shows it.
                String value =
                        intent.getStringExtra(
                                "com.evvezo.droid.karaoke.nike.ardila.PlaylistManager.extra.STATUS");
                if (value != null) {
                    PlaylistStatus status =
                            PlaylistStatus.valueOf(value);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Brings the cache states of the playlist items in line with the cached
     * files and the audio service, in the background.
     */
    final class PlaylistCacheTask extends AsyncTask {

        @Override
        protected final Object doInBackground(Object[] params) {
            // Runs off the main thread and only adjusts cache records, then reports through its
            // Boolean result whether anything changed.
            Playlist currentPlaylist = playlist;
            boolean changed = false;
            if (currentPlaylist != null && cacheService != null) {
                boolean storageReady = ConnectivityCheck.isStorageAvailable();
                boolean networkReady = ConnectivityCheck.isNetworkAvailable();
                if (audioService != null) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another list, an empty item stands in for the current
                    // track.
                    AudioItem current = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    changed = false;
                    // Stops early once the task is cancelled, which onStop does.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(current);
                            if (cacheService.isTracked(uri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);
                                // A record marked cached loses the flag when storage is
                                // unavailable or its file is gone. A DOWNLOADED record without the
                                // flag gets it back if the file exists, or falls back to NONE.
                                if (cacheItem.cached) {
                                    if (!(storageReady && isCacheFilePresent(cacheItem.fileName))) {
                                        cacheService.setDownloadedFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (storageReady && isCacheFilePresent(cacheItem.fileName)) {
                                        cacheService.setDownloadedFlag(uri, true);
                                    } else {
                                        cacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                                // Queued downloads start only with a network, and never for items
                                // that cannot be cached or for live streams. A PLAYING or
                                // STREAMING mark on any track other than the service's current one
                                // becomes STOPPED.
                                CacheItem.Status status = cacheItem.status;
                                if (networkReady && status == CacheItem.Status.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        cacheService.downloadFile(item.uri);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING
                                        || status == CacheItem.Status.STREAMING)
                                        && (!samePlaylist || !isCurrent)) {
                                    cacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track takes its state from the service:
                            // STREAMING or PLAYING while playing, PAUSED while paused. In any
                            // other state it is left unchanged by continue.
                            if (samePlaylist && isCurrent) {
                                CacheItem.Status newStatus;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        newStatus = CacheItem.Status.STREAMING;
                                    } else {
                                        newStatus = CacheItem.Status.PLAYING;
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.Status.PAUSED;
                                }
                                cacheService.setItemStatus(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the cached flag and the DOWNLOADED status are
                    // reconciled, because no current track can be known.
                    int count = playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (cacheService.isTracked(uri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (storageReady && isCacheFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    cacheService.setDownloadedFlag(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && isCacheFilePresent(cacheItem.fileName)) {
                                        cacheService.setDownloadedFlag(uri, true);
                                    } else {
                                        cacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Redraws the rows only when the scan finished uncancelled and changed at least one
            // record.
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Seekbar updater. Call via seekBar.postDelayed(seekBarUpdater, 1000);
     */
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public void run() {
            // The chain ends when the service is gone or onStop has cleared the seek bar.
            if (audioService == null || seekBar == null) {
                return;
            }

            int position = audioService.getCurrentPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }

            // Reposting only while playing gives one update per second and stops after pause or
            // stop.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(seekBarUpdater, 1000);
            }
        }
    };

    // activity interface
    @Override
    public void onTrackSelected(int index) {
        // Negative indices are ignored.
        if (index < 0) {
            return;
        }
        playTrackAt(index);
        String event = buildEventName();
        String title = getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateTrackContextMenu(
            ContextMenu menu,
            int index
    ) {
        // Each entry carries the track's playlist index as its item id and a group number that
        // onContextItemSelected switches on: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share.
        // The cache entries are added by AudioListAdapter.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // track info
                menu.add(
                        6,
                        index,
                        Menu.NONE,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is hidden on devices without a phone, matching the check in
            // startSetRingtoneService.
            if (ringtoneEnabled && hasPhoneHardware()) {
                menu.add(
                        1,
                        index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(
                        2,
                        index,
                        Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(
                        3,
                        index,
                        Menu.NONE,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(
                        4,
                        index, Menu.NONE,
                        R.string.audio_context_menu_share);
            }
            AudioListAdapter.addCacheMenuItems(menu, index, item, playlist, audioService, cacheService != null);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio368130_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return (getResources().getStringArray(R.array.activity_000_classes));
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(
                this,
                "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(
            int requestCode,
            int resultCode,
            Intent intent) {
        // Code 50 is the write-settings screen opened by requestWriteSettingsAndRecord. If writing
        // is now allowed and a request is pending, saving resumes with the storage permission
        // check; otherwise the request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingIndex != -1) {
                    saveMediaWithPermission(pendingType, pendingIndex);
                }
            } else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // Each control sends an action intent to the service class. The play button passes the
        // playlist's current index, or 0 without a playlist, and player type 0.
        if (view == null) {
            return;
        }

        int viewId = view.getId();

        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent playIntent =
                        new Intent(
                                audioService.getPlayAction(),
                                null,
                                this,
                                audioService.getClass());
                playIntent.putExtra(
                        "com.evvezo.droid.karaoke.nike.ardila.extra.TRACK_INDEX",
                        playlist != null
                                ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra(
                        "com.evvezo.droid.karaoke.nike.ardila.extra.PLAYER_TYPE",
                        0);
                startService(playIntent);
                String event = buildEventName();
                String title = getActivityTitleForAnalytics();
            }

        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent =
                        new Intent(
                                audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                startService(pauseIntent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent =
                        new Intent(
                                audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                startService(stopIntent);
            }
        } else if (viewId == R.id.prev) {
            // When the service holds this list it moves the track; otherwise only the local
            // selection moves and the rows are redrawn.
            if (isPlayingCurrentPlaylist()) {
                startService(
                        new Intent(
                                audioService.getPrevAction(),
                                null,
                                this,
                                audioService.getClass()));
            } else {
                // when the audioService is not playing this playlist, just change the selection
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(
                            Audio368130.this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                startService(
                        new Intent(
                                audioService.getNextAction(),
                                null,
                                this,
                                audioService.getClass()));
            } else {
                // when the audioService is not playing this playlist, just change the selection
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(
                            Audio368130.this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE, starting from the saved mode rather than the
            // indicator.
            Playlist.ShuffleMode order = getShuffleMode();
            if (order == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(
                        Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(
                        Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming the new mode.
            Playlist.RepeatMode mode = getRepeatMode();

            // go to the next repeat mode
            switch (mode) {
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
    public boolean onContextItemSelected(MenuItem menuItem) {
        // the item id carries the playlist index of the track
        int position = menuItem.getItemId();
        // An id of -1 carries no track index and goes to the superclass.
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }

        // Cases that break out of the switch still return true at the end; only the default case
        // reaches the superclass.
        switch (menuItem.getGroupId()) {
            case 6: // track info
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        item.type.isLiveStream();
                        // The item is stored before showDialog(3), because onPrepareDialog(3)
                        // reads pendingItem to choose how the info is fetched.
                        pendingItem = item;
                        showDialog(3);
                    }
                }
                return true;
            case 1: // ringtone
                if (ringtoneEnabled) {
                    // The write-settings check comes first; the storage check and the save follow
                    // in saveMediaWithPermission.
                    if (canWriteSettings()) {
                        saveMediaWithPermission(1, position);
                    } else {
                        requestWriteSettingsAndRecord(1, position);
                    }
                    return true;
                }
                break;
            case 2: // notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        saveMediaWithPermission(2, position);
                    } else {
                        requestWriteSettingsAndRecord(2, position);
                    }
                    return true;
                }
                break;
            case 3: // alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        saveMediaWithPermission(3, position);
                    } else {
                        requestWriteSettingsAndRecord(3, position);
                    }
                    return true;
                }
                break;
            case 4: // share
                if (shareEnabled) {
                    Intent sendIntent = null;

                    String text = "";
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(position);
                        if (item != null) {
                            // The share text is the item's description, with the app name in the
                            // listening_to string as a fallback.
                            text = describeItem(item);
                            if (text.length() == 0) {
                                text = getString(
                                        R.string.listening_to,
                                        AppInfo.getAppName(this, accentColor));
                            }

                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                        return true;
                    }
                }
                break;
            case 11: // download and play when done
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isCacheable()
                            && !item.type.isLiveStream()) {
                        // The play intent is wrapped in a PendingIntent that the cache service
                        // fires when the download completes. Taking fresh request codes from
                        // RequestCodes.next keeps these pending intents apart from earlier ones
                        // with the same intent shape.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = this.playlist;
                        String trackTitle = item.title;
                        Intent playIntent =
                                new Intent(
                                        "com.evvezo.droid.karaoke.nike.ardila.audio.action.PLAY",
                                        null,
                                        this,
                                        AudioService.class);
                        playIntent.putExtra(
                                "com.evvezo.droid.karaoke.nike.ardila.extra.TRACK_INDEX",
                                position);
                        playIntent.putExtra(
                                "com.evvezo.droid.karaoke.nike.ardila.extra.PLAYER_TYPE",
                                0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra(
                                    "com.evvezo.droid.karaoke.nike.ardila.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra(
                                "com.evvezo.droid.karaoke.nike.ardila.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio368130_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra(
                                    "com.evvezo.droid.karaoke.nike.ardila.extra.TITLE",
                                    trackTitle);
                        }
                        // A pending load intent travels with the play request, so the playlist can
                        // be loaded again when playback starts later.
                        Intent loadIntent = Audio368130_PlaylistManager.createLoadIntent(
                                this,
                                "Audio368130_playlist.json");
                        playIntent.putExtra(
                                "com.evvezo.droid.karaoke.nike.ardila.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoplayIntent =
                                PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent == null) {
                            Toast.makeText(
                                    this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service is called directly; otherwise a DOWNLOAD intent
                        // with the autoplay intent starts the service.
                        if (cacheService != null) {
                            cacheService.download(item.uri, false, true, autoplayIntent);
                        } else {
                            Intent downloadIntent =
                                    new Intent(
                                            "com.evvezo.droid.karaoke.nike.ardila.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                            downloadIntent.putExtra(
                                    "com.evvezo.droid.karaoke.nike.ardila.extra.FROM_URI",
                                    item.uri);
                            downloadIntent.putExtra(
                                    "com.evvezo.droid.karaoke.nike.ardila.extra.AUTOPLAY",
                                    true);
                            downloadIntent.putExtra(
                                    "com.evvezo.droid.karaoke.nike.ardila.extra.AUTOPLAY_INTENT",
                                    autoplayIntent);
                            startService(downloadIntent);
                        }
                        buildEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;
            case 12: // download to cache
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isCacheable()
                            && !item.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(item.uri);
                        } else {
                            Intent downloadIntent =
                                    new Intent(
                                            "com.evvezo.droid.karaoke.nike.ardila.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                            downloadIntent.putExtra(
                                    "com.evvezo.droid.karaoke.nike.ardila.extra.FROM_URI",
                                    item.uri);
                            downloadIntent.putExtra(
                                    "com.evvezo.droid.karaoke.nike.ardila.extra.AUTOPLAY",
                                    false);
                            startService(downloadIntent);
                        }
                        return true;
                    }
                }
                break;
            case 13: // cancel download
                // Cancelling needs the bound cache service; without it the selection falls through
                // the switch.
                if (playlist != null && cacheService != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        cacheService.cancelDownload(item.uri);
                        return true;
                    }
                }
                break;
            case 14:
            case 15: // play
                playTrackAt(position);
                buildEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause and stop act only when the service holds this list and the chosen row is its
            // current track.
            case 16: // pause
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(
                            audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setResumeRequested(false);
                        Intent pauseIntent =
                                new Intent(
                                        audioService.getPauseAction(),
                                        null,
                                        this,
                                        audioService.getClass());
                        startService(pauseIntent);
                        return true;
                    }
                }
                break;
            case 17: // stop
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(
                            audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setResumeRequested(false);
                        Intent stopIntent =
                                new Intent(
                                        audioService.getStopAction(),
                                        null,
                                        this,
                                        audioService.getClass());
                        startService(stopIntent);
                        return true;
                    }
                }
                break;
            case 18: // rewind
                if (audioService != null && playlist != null) {
                    // The current track is sought to 0 in the service, and any track's stored
                    // cache progress is reset when the cache service is bound.
                    boolean seek =
                            playlist.isSamePlaylist(
                                    audioService.getPlaylist())
                                    && playlist.isCurrentIndex(position);
                    boolean rewound = false;
                    if (seek) {
                        audioService.startIndex = 0;
                        audioService.setResumeRequested(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.updateProgress(
                                    playlist.getUri(position),
                                    0);
                        }
                        rewound = true;
                    } else if (cacheService != null) {
                        cacheService.updateProgress(
                                playlist.getUri(position),
                                0);
                        rewound = true;
                    }
                    if (rewound) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            case 19: // delete cached file
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        if (cacheService != null) {
                            cacheService.deleteCache(item.uri);
                        } else {
                            Intent deleteIntent =
                                    new Intent(
                                            "com.evvezo.droid.karaoke.nike.ardila.AudioCache.action.DELETE",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                            deleteIntent.putExtra(
                                    "com.evvezo.droid.karaoke.nike.ardila.extra.FROM_URI",
                                    item.uri);
                            startService(deleteIntent);
                        }
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The superclass runs first, so the layout views below can be found.
        super.onCreate(savedInstanceState);

        broadcastManager =
                LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio368130_activity_title);

        // setup the player controls
        ViewStub controlsView =
                (ViewStub) findViewById(R.id.music_controls);
        // Inflates the controls into the stub. NO_ID keeps the id declared by the inflated layout,
        // and the stub is hidden if inflation returns nothing.
        if (controlsView != null) {
            controlsView.setLayoutResource(R.layout.music_controls);
            controlsView.setInflatedId(View.NO_ID);
            View controlsInflated = controlsView.inflate();
            if (controlsInflated == null) {
                controlsView.setVisibility(View.GONE);
            }
        }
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
        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setOnClickListener(this);
        }
        ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setOnClickListener(this);
        }

        // setup the playlist layout
        recyclerView =
                (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // accentColor keeps the value from AppInfo.getLabelResId and is later passed to
        // AppInfo.getAppName.
        if (accentColor == -1) {
            accentColor = AppInfo.getLabelResId(this);
        }

        // Restores the track info dialog state, the title and the refresh flags saved by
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

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the launch intent has no AutoPlayTrack extra.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is idle, an expandable list is loaded from its saved copy, with a
        // maximum age of 0 while track info is being restored and 86,400,000 ms otherwise. A list
        // that cannot be expanded is built from the resource arrays right away.
        if (!Audio368130_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio368130_track_types, R.array.Audio368130_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                refreshPlaylist((showingTrackInfo || pendingItem != null) ? 0L : 24 * 60 * 60 * 1000L);
            } else {
                Playlist.Expander expander = new Playlist.Expander(this);
                expander.path = "Audio368130/playlist_835175_495624_368130";
                Playlist.Expander tracksExpander =
                        expander.addTracks(
                                this,
                                R.array.Audio368130_track_files,
                                R.array.Audio368130_track_titles,
                                R.array.Audio368130_track_descriptions,
                                R.array.Audio368130_track_types);
                tracksExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksExpander.shuffleMode = getShuffleMode();
                tracksExpander.repeatMode = getRepeatMode();
                tracksExpander.activityClassName = getClass().getName();
                playlist = tracksExpander.build();
                refreshList();
            }
        } else {
            // While the manager is busy its reply arrives by broadcast after onStart registers the
            // receiver. The flags are recomputed only on a fresh start, since a restored bundle
            // already holds them.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio368130_track_types, R.array.Audio368130_track_files);
            }

            if (Audio368130_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout contentAdLayout =
                (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentAdLayout);

        WindowManager wm =
                (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes the controls take a colour derived from the toolbar theme until a swatch colour
        // arrives.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // The info dialog is built once around an inflated view that onPrepareDialog fills in
            // each time. OK and cancel both clear showingTrackInfo so it is not reopened after
            // recreation.
            case 2: // track info
                trackInfoView = LayoutInflater.from(this)
                                .inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        showingTrackInfo = false;
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                });
                return builder.create();
            case 3: // getting track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                // Cancelling the progress dialog cancels the running fetch and forgets the item.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
        }

        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share action is pinned to the toolbar with its icon, or removed when sharing is off.
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable lists, and a spinner requested earlier is
        // shown on it now.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressShown) {
                showRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentAdLayout);
    }

    @Override
    protected void onDestroy() {
        // Cancels any running info fetch. Unbinding happens in onStop, and only the reference to
        // the service is dropped here.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh: {
                // The list position is saved before the list is rebuilt from the resource arrays.
                savePlaylistState();

                expandPlaylist();

                String event = buildEventName();
                String title = getActivityTitleForAnalytics();

                handled = true;
                break;
            }

            // The shuffle choices leave handled false, so the superclass still receives them.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.share: {
                String text = "";
                // With a loaded track the now-playing text is shared, plus the uri when the item
                // allows it. Otherwise the playlist's current item is described, and the app name
                // is the last fallback.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUriShareable()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        text = describeItem(playlist.getCurrentItem());
                    }
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);

                handled = true;
                break;
            }

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent =
                            new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
                break;

            default:
                break;
        }

        if (!handled) {
            return super.onOptionsItemSelected(item) ? true : false;
        }

        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the scroll position, player state and current track whenever the activity leaves
        // the foreground.
        savePlaylistState();

        configChanging = false;
    }

    /**
     * Fills in the track info dialog, or starts fetching the track info while
     * the progress dialog is shown.
     *
     * @param id     an int identifying the dialog
     * @param dialog the dialog
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each section is shown with its heading and rule only when its text is non-empty, and an
        // empty title is replaced by track_has_no_title.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;
                TextView view;
                View titleView = trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    textView = (TextView) titleView;
                    String text =
                            (trackInfoTitle != null && trackInfoTitle.length() > 0)
                                    ? trackInfoTitle
                                    : getString(R.string.track_has_no_title);
                    textView.setText(text);
                }

                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                view = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoArtist);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                view = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoAlbum);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                view = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoYear);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoShoutcast);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                view = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoDescription);
                        view.setVisibility(View.VISIBLE);

                        // finish by scrolling the scrollview
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Scrolling is posted so it runs after the dialog has laid out the
                            // text.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Live streams fetch stream metadata unless the uri equals lastBadHtml, in which case
            // info is shown at once with empty statistics. Asset items read the file through an
            // ArtworkTask, and other items use a LyricsTask.
            final AudioItem item = pendingItem;

            if (item != null) {
                if (item.type.isLiveStream()) {
                    // track info for streaming items
                    if (hasNewBadHtml(item.uri)) {
                        pendingItem = item;
                        MetadataTask.Listener listener =
                                new TrackInfoMetadataListener(this, item);
                        MetadataTask updateTask =
                                new MetadataTask(listener);
                        pendingTask = updateTask;
                        updateTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                    return;
                }

                pendingItem = item;

                TrackInfoCallback listener =
                        new TrackInfoLoadCallback(this, item);
                // track info for asset folder items
                if (item.isAsset()) {
                    ArtworkTask updateTask =
                            new ArtworkTask(listener);
                    pendingTask = updateTask;
                    try {
                        String path = item.uri;
                        String assetFolder = playlist != null ? playlist.folder : null;
                        // The playlist folder, when set, is prefixed to the uri to form the asset
                        // path.
                        if (assetFolder != null && !"".equals(assetFolder)) {
                            path = assetFolder + "/" + path;
                        }
                        AssetManager assets = getAssets();
                        AssetFileDescriptor afd = assets.openFd(path);
                        updateTask.execute(afd);
                    } catch (IOException e) {
                        e.printStackTrace();

                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new TrackInfoFallback(this, item));
                        }
                    }
                    return;
                }

                // track info for remote items
                LyricsTask updateTask =
                        new LyricsTask(listener);
                pendingTask = updateTask;
                updateTask.execute(item.uri);
            } else if (handler != null) {
                // Without a pending item, UnableToGetInfoToast is posted instead.
                handler.post(new UnableToGetInfoToast(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(android.view.Menu menu) {
        int shuffleItemId;
        int repeatItemId;

        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                // Checks the submenu entries that match the saved shuffle and repeat modes, so the
                // menu mirrors the indicators.
                shuffleItemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = submenu.findItem(shuffleItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        repeatItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        repeatItemId = R.id.repeat_mode_off;
                        break;
                }
                item = submenu.findItem(repeatItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults
    ) {
        // Request codes 1 to 3 are the menu groups passed by saveMediaWithPermission; the pending
        // request is cleared after any answer, granted or not.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    startSetRingtoneService(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    startSetRingtoneService(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    startSetRingtoneService(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists reload. EXPANDED triggers a fresh expansion and SAVED a load
        // accepting a copy up to 86,400,000 ms old; other statuses do nothing.
        if (playlistExpandable) {
            AdHelper.onActivityRestart();

            PlaylistStatus status = Audio368130_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                refreshPlaylist(24 * 60 * 60 * 1000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        if (pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows; otherwise the
        // last stored value is kept.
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds both services once per start; the guard stops a second bind while one is still
     * pending.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // get the player type
        playerType =
                PodcastPreferences.getPlayerType(this);

        // start and bind audio service
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent =
                    new Intent(
                            "com.evvezo.droid.karaoke.nike.ardila.audio.action.START",
                            null,
                            this,
                            AudioService.class);
            intent.putExtra(
                    "com.evvezo.droid.karaoke.nike.ardila.extra.PLAYER_TYPE",
                    0);
            bindService(
                    intent,
                    serviceConnection,
                    Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only while its field is null, and onStop
        // unregisters it and clears the field, so registrations never pile up.
        if (audioServiceReceiver == null) {
            // init and register AudioService broadcast receiver
            IntentFilter iFilter =
                    new IntentFilter("com.evvezo.droid.karaoke.nike.ardila.broadcast.STATE_CHANGED");
            iFilter.addAction(
                    "com.evvezo.droid.karaoke.nike.ardila.broadcast.NOW_PLAYING_TEXT_CHANGED");
            iFilter.addAction(
                    "com.evvezo.droid.karaoke.nike.ardila.broadcast.POSITION_CHANGED");
            iFilter.addAction(
                    "com.evvezo.droid.karaoke.nike.ardila.broadcast.TRACK_CHANGED");
            iFilter.addAction(
                    "com.evvezo.droid.karaoke.nike.ardila.broadcast.ERROR");
            iFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            audioServiceReceiver =
                    new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(
                        audioServiceReceiver,
                        iFilter);
            }
        }

        if (ringtoneReceiver == null) {
            // init and register SetRingtoneService broadcast receiver
            IntentFilter iFilter =
                    new IntentFilter("com.evvezo.droid.karaoke.nike.ardila.SetRingtoneService.RINGTONE_SET");
            iFilter.addAction(
                    "com.evvezo.droid.karaoke.nike.ardila.SetRingtoneService.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver =
                    new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(
                        ringtoneReceiver,
                        iFilter);
            }
        }

        if (playlistReceiver == null) {
            // init and register PlaylistManager broadcast receiver
            IntentFilter iFilter =
                    new IntentFilter("com.evvezo.droid.karaoke.nike.ardila.Audio368130.PlaylistManager.broadcast.PLAYLIST_LOADED");
            iFilter.addAction(
                    "com.evvezo.droid.karaoke.nike.ardila.Audio368130.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            iFilter.addAction(
                    "com.evvezo.droid.karaoke.nike.ardila.Audio368130.PlaylistManager.broadcast.PLAYLIST_SAVED");
            iFilter.addAction(
                    "com.evvezo.droid.karaoke.nike.ardila.Audio368130.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            iFilter.addAction(
                    "com.evvezo.droid.karaoke.nike.ardila.Audio368130.PlaylistManager.broadcast.ERROR");
            iFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            playlistReceiver =
                    new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(
                        playlistReceiver,
                        iFilter);
            }
        }

        // Shows the current state at once instead of waiting for the next broadcast.
        updateControls();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The list is saved unless the manager is still saving or expanding it.
        if (playlistExpandable) {
            if (!Audio368130_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Both services are unbound together, matching the single guard under which onStart binds
        // them.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            unbindService(cacheServiceConnection);
            cacheBound = false;
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cleared views are looked up again on the next start, and a null seek bar also ends the
        // chain of seekBarUpdater posts.
        trackTitleView = null;
        seekBar = null;
        hideRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(
            int swatchColor,
            int toolbarColor) {
        // -1 means no swatch colour. The toolbar colour is still passed to applyToolbarTheme,
        // where -1 makes it derive the colour from the theme.
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;

            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(
                                this.toolbarColor);
            }
        }
        applyToolbarTheme(toolbarColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // The layout must provide the recycler, the controls stub and the ad layout that onCreate
        // looks up.
        setContentView(R.layout.audio_main);
    }
}
