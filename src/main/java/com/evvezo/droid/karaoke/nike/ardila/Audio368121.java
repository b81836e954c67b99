package com.evvezo.droid.karaoke.nike.ardila;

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

public class Audio368121 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.TrackSelectListener, AudioListAdapter.ContextMenuCreator {
    /**
     * Starts at -1 as an unset marker. onCreate fills it from AppInfo.getLabelResId only while it
     * still holds -1, and the value is passed to AppInfo.getAppName when share text falls back to
     * the app name.
     */
    int accentColor = -1;
    private static boolean flag = true;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheSyncTask cacheSyncTask;
    /**
     * pendingRequestCode (1, 2 or 3 for ringtone, notification or alarm) and pendingTrackIndex
     * carry a set-as-sound request across the system settings screen and the runtime permission
     * prompt. -1 in either means nothing is pending. The dialogs' cancel paths, onActivityResult
     * and onRequestPermissionsResult put both back to -1 when the flow ends or is declined.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private Playlist playlist;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int toolbarColor;
    /**
     * highlightColor colors the active controls and tintColor the inactive mode indicators. Both
     * start from the same fixed value, and applyToolbarColor recomputes them from the toolbar
     * theme or the swatch accent.
     */
    private int highlightColor = -536870913;
    private int tintColor = -536870913;
    /**
     * serviceStarting is set as soon as a bind is requested, and serviceBound once
     * onServiceConnected runs. onStart checks both so that no second bind is requested while one
     * is pending. onStop unbinds when either is set and then clears all three flags.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    private boolean cacheBound;
    /**
     * ringtoneEnabled, notificationEnabled, alarmEnabled and shareEnabled gate the matching
     * context-menu entries twice: when onCreateTrackContextMenu adds them and again in
     * onContextItemSelected. shareMenuEnabled only decides whether the toolbar share action is
     * kept in onCreateOptionsMenu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean textVisible = false;
    private final Handler handler = new Handler();
    private ImageButton playButton;
    private ImageButton pauseButton;
    private int lastRotation = -1;
    /**
     * autoPlayTrack comes from the launching intent's AutoPlayTrack extra (-1 when absent), and
     * autoPlayPending asks for track 0. Whichever of onServiceConnected or refreshList first finds
     * both a playlist and a service acts on the request and resets it, so it is carried out once.
     * refreshList only starts it when the service is idle or busy with another playlist.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;
    /**
     * Static, so a single checker instance serves every instance of this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    private AudioCacheApi cacheApi;
    private TextView trackTitleView;
    private String statusText;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private View trackInfoView;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * needRefresh decides whether the refresh action stays in the options menu. playlistExpandable
     * records whether the track arrays need the manager. Both are saved in onSaveInstanceState and
     * restored in onCreate, so a rotation does not recompute them.
     */
    private boolean needRefresh;
    private MenuItem refreshAction;
    private boolean playlistExpandable;
    /**
     * startProgress remembers a spinner request made before the refresh menu item existed;
     * onCreateOptionsMenu honours it. retaining turns true when the framework asks for a
     * non-configuration instance and back to false on every pause.
     */
    private boolean startProgress;
    private boolean retaining;
    /**
     * Track-info dialog state. It is written in onSaveInstanceState and read back in onCreate, so
     * the dialog contents and scroll offset survive a configuration change.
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
     * pendingItem is the track whose info is being fetched and currentTask the task fetching it.
     * The progress dialog's cancel, showTrackInfo and onDestroy clear them. lastBadHtml holds a
     * stream URI that isNewHtml compares against.
     */
    AudioItem pendingItem;
    TrackInfoTask currentTask;
    volatile String lastBadHtml;

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The service instance is read from the binder's serviceRef. The later null tests on
            // audioService cover the case where that yields null.
            Audio368121.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Audio368121.this.serviceBound = true;
            // The controls are refreshed before the playlists are reconciled, so the bar shows the
            // service's state immediately. If the service is paused on this screen's playlist, the
            // time label starts blinking to match.
            Audio368121.this.refreshControls();
            if (Audio368121.this.audioService != null && Audio368121.this.isPlayingPlaylist()
                    && Audio368121.this.audioService.getState() == AudioService.State.Paused) {
                Audio368121.this.startBlinking();
            }
            // Reconciles the two playlists. When the service already holds the same playlist with
            // at least one track, this screen adopts the service's instance, so both share one
            // current index and order, and the adapter is pointed at it. When the service holds
            // none or an empty one, it is handed this screen's playlist. A different, non-empty
            // playlist in the service is left untouched. Both handover branches reset startIndex
            // to 0 and clear the resume request.
            if (Audio368121.this.playlist != null && Audio368121.this.audioService != null) {
                Playlist current = Audio368121.this.audioService.getPlaylist();
                if (current != null && current.size() != 0) {
                    if (Audio368121.this.playlist.isSamePlaylist(current)) {
                        Audio368121.this.playlist = current;
                        Audio368121.this.audioService.startIndex = 0;
                        Audio368121.this.audioService.setResumeRequested(false);
                        AudioListAdapter adapter = (AudioListAdapter) Audio368121.this.recycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(current);
                        }
                    }
                } else {
                    Audio368121.this.audioService.setPlaylist(Audio368121.this.playlist);
                    Audio368121.this.audioService.startIndex = 0;
                    Audio368121.this.audioService.setResumeRequested(false);
                }
                // An explicit AutoPlayTrack index wins over the generic autoPlayPending request,
                // which starts track 0. Both are cleared afterwards; otherwise a later reconnect
                // would act on them again.
                if (Audio368121.this.autoPlayTrack >= 0) {
                    Audio368121.this.playTrack(Audio368121.this.autoPlayTrack);
                    Audio368121.this.autoPlayTrack = -1;
                    Audio368121.this.autoPlayPending = false;
                } else if (Audio368121.this.autoPlayPending) {
                    Audio368121.this.playTrack(0);
                    Audio368121.this.autoPlayPending = false;
                }
            }
            Audio368121.this.updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared here. audioService keeps its reference until onDestroy sets
            // it to null.
            Audio368121.this.serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            Audio368121.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Audio368121.this.cacheBound = true;
            // The cache service is pointed at its working file and asked to preload a second one
            // before the reconciliation pass starts, so the pass reads loaded cache records.
            Audio368121.this.audioCacheService.setCurrentFile("audio_cache.dat");
            Audio368121.this.audioCacheService.preloadCache("Audio368121_cache.dat");
            // An earlier pass is cancelled before a new one is created. Reconnects therefore do
            // not leave an older pass still updating the list.
            if (Audio368121.this.cacheSyncTask != null) {
                Audio368121.this.cacheSyncTask.cancel(true);
            }
            Audio368121.this.cacheSyncTask = new CacheSyncTask();
            // activity must be set before execute, because doInBackground and onPostExecute read
            // everything through it.
            Audio368121.this.cacheSyncTask.activity = Audio368121.this;
            Audio368121.this.cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // cacheApi is dropped together with the flag. audioCacheService keeps its reference,
            // and the cache menu handlers test that reference.
            Audio368121.this.cacheBound = false;
            Audio368121.this.cacheApi = null;
        }
    };

    // Toggles the current time label to make it blink while paused.
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (Audio368121.this.currentTimeView != null) {
                // Each tick flips textVisible, so the label alternates between VISIBLE and
                // INVISIBLE. stopBlinking forces it back to visible.
                if (Audio368121.this.textVisible) {
                    Audio368121.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio368121.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio368121.this.textVisible = !Audio368121.this.textVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays. Each run writes the position to the seek bar
     * and the current-time label, and reposts itself only while isPlaying() holds, so the loop
     * ends by itself when playback pauses or stops. refreshControls starts the loop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (Audio368121.this.audioService != null) {
                if (Audio368121.this.seekBar != null) {
                    int position = Audio368121.this.audioService.getCurrentPosition();
                    // The service reports -1 when it has no position. The label then shows 0:00,
                    // while the -1 is passed to the seek bar as it is.
                    if (position != -1) {
                        Audio368121.this.seekBar.setProgress(position);
                        Audio368121.this.setCurrentTime(TimeFormatter.format(position));
                    } else {
                        Audio368121.this.seekBar.setProgress(position);
                        Audio368121.this.setCurrentTime("0:00");
                    }
                    if (Audio368121.this.audioService.isPlaying()) {
                        Audio368121.this.seekBar.postDelayed(Audio368121.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs every time the menu is about to show, so the checked radio entries follow mode
        // changes made with the indicator buttons since the last display. Both modes are read from
        // the stored preferences.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem item = shuffleMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                // The off entry is the default, so any repeat mode other than ONE_TRACK or
                // ALL_TRACKS checks it.
                int checkedId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = repeatMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The repeat and shuffle modes live in this named private file. savePlaybackState and
     * refreshList use the activity's own getPreferences file instead, so the two sets of keys
     * never share a file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.evvezo.droid.karaoke.nike.ardila.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE and defaults to OFF when the key is unset. Enum.valueOf throws
     * IllegalArgumentException for a name that is not a RepeatMode constant, so only names written
     * by setRepeatMode belong under that key.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same scheme as getRepeatMode, with the PLAYLIST_MODE key and SEQUENTIAL as the default. The
     * stored name must be a ShuffleMode constant, or valueOf throws.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Records the first fully visible row, so refreshList can scroll back to it, and, when a
     * playlist exists, its player state and current index. The values go to the activity's own
     * preferences file.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
            // example with an empty list. That is stored as 0, so the later scrollToPosition
            // receives a valid start.
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    // commit() writes synchronously, so the values are on disk before onPause or
                    // the refresh action continues.
                    editor.commit();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * True only when both exist and isSamePlaylist says the service's playlist is this screen's.
     * The broadcast receiver, the next and prev buttons, the seek listener and refreshControls use
     * this test, so playback started from another playlist does not drive this screen's controls.
     */
    private boolean isPlayingPlaylist() {
        if (this.audioService == null || this.playlist == null) {
            return false;
        }
        return this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Lower-cases "Audio" and appends "_event", which gives "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio368121_activity_title);
    }

    /**
     * Settings.System.canWrite exists only from API 23 (M). On older releases there is no runtime
     * check for writing system settings, and true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * The "phone" service is the TelephonyManager. PHONE_TYPE_NONE marks a device without a voice
     * radio. setAsSound uses a false result to refuse ringtones, and onCreateTrackContextMenu to
     * leave out the ringtone entry.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService("phone");
        // A missing TelephonyManager counts as having telephony.
        if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        }
        return false;
    }

    /**
     * First gate of the set-as-sound flow on API 23 and later. It stores the request, then asks
     * the user to open the system WRITE_SETTINGS screen. The screen's result returns to
     * onActivityResult under request code 50, which rechecks canWriteSettings and, when granted,
     * continues with handleStoragePermission using the stored values.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int btn) {
                switch (btn) {
                    // Any button other than BUTTON_POSITIVE clears the pending request.
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package: URI opens the write-settings screen for this app alone,
                        // instead of the list of all apps.
                        intent.setData(Uri.parse("package:com.evvezo.droid.karaoke.nike.ardila"));
                        Audio368121.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio368121.this.pendingRequestCode = -1;
                        Audio368121.this.pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Audio368121.this.pendingRequestCode = -1;
                Audio368121.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Second gate of the set-as-sound flow. Without WRITE_EXTERNAL_STORAGE it either shows a
     * rationale dialog first or requests the permission at once. The sound request code doubles as
     * the permission request code, so onRequestPermissionsResult can tell which sound was wanted.
     * With the permission already granted it runs setAsSound directly and clears the pending
     * values.
     */
    private void handleStoragePermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // The platform asks for a rationale when the user declined the permission before. The
            // OK button then sends the same request the direct path sends.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int btn) {
                        switch (btn) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The listener reads the pending field, not the parameter, because
                                // it runs after the dialog is answered. By then the field still
                                // holds the same code unless another request has replaced it.
                                ActivityCompat.requestPermissions(Audio368121.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio368121.this.pendingRequestCode);
                                return;
                            default:
                                Audio368121.this.pendingRequestCode = -1;
                                Audio368121.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio368121.this.pendingRequestCode = -1;
                        Audio368121.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // Request codes and menu groups number the sounds 1, 2 and 3, while setAsSound and
        // getSoundTypeName use the types 1, 2 and 4. So the alarm request 3 becomes type 4 here
        // and in onRequestPermissionsResult.
        switch (requestCode) {
            case 1:
                setAsSound(trackIndex, 1);
                break;
            case 2:
                setAsSound(trackIndex, 2);
                break;
            case 3:
                setAsSound(trackIndex, 4);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Applies the mode to this screen's playlist and to the service's, redraws the indicator,
     * stores the mode under PLAYLIST_MODE and shows the message when it is non-empty. The
     * options-menu path passes null and stays silent. Choosing SHUFFLE reshuffles the local
     * playlist each time.
     */
    private void setShuffleMode(Playlist.ShuffleMode newmode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = newmode;
            if (newmode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist p = null;
        if (this.audioService != null) {
            p = this.audioService.getPlaylist();
        }
        if (p != null) {
            p.shuffleMode = newmode;
            if (newmode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's copy is reshuffled only when its order differs from the local one.
                // When the service holds the same instance, as after onServiceConnected adopts it,
                // hasSameOrder holds, and the list already shuffled above is not shuffled a second
                // time.
                boolean resetOrder = true;
                if (this.playlist != null) {
                    resetOrder = !p.hasSameOrder(this.playlist);
                }
                if (resetOrder) {
                    p.shuffle();
                }
            }
        }
        updateShuffleIndicator(newmode);
        SharedPreferences sp = getPrefs();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newmode.name());
                editor.commit();
            }
        }
        // The toast only appears for the indicator buttons, which pass a message. Menu selections
        // pass null.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SEQUENTIAL draws the shuffle icon with the inactive tint and SHUFFLE colors it with
     * highlightColor. Any other value resets icon and tint and returns before the shared
     * setColorFilter at the end.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        int color;
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.tintColor;
                    break;
                case SHUFFLE:
                    color = this.highlightColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service gets the mode through its setter, while the local playlist's field is written
     * directly. The mode is then shown and stored under REPEAT_MODE, which getRepeatMode and
     * onPrepareOptionsMenu read back.
     */
    private void setRepeatMode(Playlist.RepeatMode newmode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(newmode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = newmode;
        }
        updateRepeatIndicator(newmode);
        SharedPreferences sp = getPrefs();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newmode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon, and OFF and ALL_TRACKS share the plain icon. OFF
     * ends with tintColor, while ONE_TRACK and ALL_TRACKS end with highlightColor from the filter
     * applied after the switch.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        int color;
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.tintColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.highlightColor;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = this.highlightColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Redraws both indicators from the stored modes. It runs after the service connects and after
     * a playlist is loaded or expanded, when the modes may have been copied onto a new playlist.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * A single Toast is reused so rapid taps replace its text instead of queueing several toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the button constant it
     * receives. The separate cancel listener covers the back key and taps outside the dialog,
     * which produce no button click.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancel) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancel).create().show();
    }

    /**
     * Entries this switch handles return true. Everything else goes to the superclass. That
     * includes repeat choices made while no playlist exists and, since they leave handled false,
     * the shuffle entries after they have changed the mode.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();
        Intent intent;
        switch (itemId) {
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // Saves the scroll position and player state, then rebuilds the playlist through the
            // manager. The spinner that expandPlaylist starts stays until PLAYLIST_EXPANDED or an
            // ERROR_EXPANDING status arrives.
            case R.id.refresh:
                handled = true;
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Share text is chosen in order of preference. First comes the service's now-playing
            // text plus the item's URI when it may be shared, used when the service has a track.
            // Next comes a description of this playlist's current item. Last comes the app name
            // inside listening_to. The no_track placeholder is never shared as a title; with only
            // a shareable URI the text is that URI alone.
            case R.id.share: {
                String shareText = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem stream = this.audioService.getCurrentItem();
                    if (stream != null && stream.isUriShareable()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + stream.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = describeTrack(this.playlist.getCurrentItem());
                }
                // An empty result of the branches above, for example a service track whose title
                // is the placeholder and whose URI may not be shared, falls back to the app-name
                // sentence.
                String text = shareText.length() == 0 ? getString(R.string.listening_to, AppInfo.getAppName(this, this.accentColor)) : shareText;
                intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                startActivity(intent);
                handled = true;
                break;
            }
            // The stop action is delivered through startService to the running service's class, so
            // it takes effect whether or not this screen is bound.
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Pause is shown, and play hidden, only while this playlist is the one playing.
     */
    private void updatePlayButtons(boolean playing) {
        boolean visible;
        if (!playing || !isPlayingPlaylist()) {
            visible = false;
        } else {
            visible = true;
        }
        // The buttons are looked up lazily and cached. This method can run from broadcasts and
        // service callbacks, and each lookup then happens at most once.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (visible) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (visible) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False without a bound cache service or for a null or empty name. Otherwise it tests whether
     * the path the cache service gives for the name exists on disk. CacheSyncTask calls this from
     * its background thread.
     */
    private boolean isCachedFilePresent(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getFilePath(fileName)).exists();
    }

    private void setTotalTime(String time) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is recorded even when the view is missing. refreshControls, the Stopped state
        // and the now-playing handler compare it with no_track to decide whether a real title is
        // showing.
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Puts the seek bar and the current-time label back to the start, as the Stopped state needs.
     * The seek bar is looked up if onStop had dropped it.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * The skeleton playlist, with the current modes and the activity class name, is stored in the
     * manager's static slot before the expand request starts. The resource ids match those
     * onCreate uses for a direct build.
     */
    private void expandPlaylist() {
        Intent expand = new Intent("com.evvezo.droid.karaoke.nike.ardila.Audio368121.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio368121_PlaylistManager.class);
        Playlist.Expander expander = new Playlist.Expander(this);
        // Uses the same asset path as onCreate's direct build, and the same modes and activity
        // class name, so an expanded playlist carries the settings a direct build would have.
        expander.path = "Audio368121/playlist_835175_495624_368121";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();
        // The skeleton is placed in the manager's slot before startService below, because the
        // expand request reads the playlist from that slot.
        Audio368121_PlaylistManager.setLoadedPlaylist(expander.build());
        expand.putExtra("com.evvezo.droid.karaoke.nike.ardila.PlaylistManager.extra.FILES_RES_ID", R.array.Audio368121_track_files);
        expand.putExtra("com.evvezo.droid.karaoke.nike.ardila.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio368121_track_titles);
        expand.putExtra("com.evvezo.droid.karaoke.nike.ardila.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio368121_track_descriptions);
        expand.putExtra("com.evvezo.droid.karaoke.nike.ardila.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio368121_track_types);
        expand.putExtra("com.evvezo.droid.karaoke.nike.ardila.PlaylistManager.extra.FILENAME", "Audio368121_playlist.json");
        // The result is written to the same file name that loadPlaylist and savePlaylist pass, so
        // a later load finds the expanded list.
        expand.putExtra("com.evvezo.droid.karaoke.nike.ardila.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expand);
        // Called before any menu may exist, for example from onRestart. showRefreshProgress then
        // only sets startProgress, and onCreateOptionsMenu starts the spinner later.
        showRefreshProgress();
    }

    /**
     * Asks the manager to load the saved JSON playlist with ttl as MAX_AGE_MILLISECS. onCreate
     * passes 86400000 ms (24 × 60 × 60 × 1000, one day), or 0 when track info was showing or being
     * fetched. onRestart passes one day. The answer arrives as PLAYLIST_LOADED, or as
     * PLAYLIST_NOT_LOADED, which makes the receiver call expandPlaylist.
     */
    private void loadPlaylist(long ttl) {
        Intent load = new Intent("com.evvezo.droid.karaoke.nike.ardila.Audio368121.PlaylistManager.action.LOAD", null, this, Audio368121_PlaylistManager.class);
        load.putExtra("com.evvezo.droid.karaoke.nike.ardila.PlaylistManager.extra.FILENAME", "Audio368121_playlist.json");
        load.putExtra("com.evvezo.droid.karaoke.nike.ardila.PlaylistManager.extra.MAX_AGE_MILLISECS", ttl);
        startService(load);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean restored = false;
        super.onCreate(savedInstanceState);
        // Obtained first, because onStart registers and onStop unregisters every receiver through
        // this one manager.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio368121_activity_title);
        // The control bar is inflated into the stub before any control is looked up, since play,
        // pause, prev, next, the indicators, the seek bar and the time labels live in that layout.
        // If inflation gives null, the stub is hidden instead.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated layout keeps its own id, so R.id.music_controls still
            // finds it in onToolbarSwatchReady.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Every control uses this activity as listener, and onClick tells them apart by view id.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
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
        // The recycler is used without a null check here and in later methods, so the layout must
        // contain R.id.recycler. setHasFixedSize(true) tells RecyclerView that adapter changes
        // never alter its own size, which lets it skip a full layout on item updates.
        this.recycler = (RecyclerView) findViewById(R.id.recycler);
        this.recycler.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recycler.setLayoutManager(this.layoutManager);
        // The -1 test keeps a value that is already set; AppInfo.getLabelResId's result is used as
        // the accent for getAppName.
        if (this.accentColor == -1) {
            this.accentColor = AppInfo.getLabelResId(this);
        }
        // Restores the track-info state. A saved pendingItem means a fetch was under way, which
        // sets restored, and that in turn makes loadPlaylist receive a max age of 0 below. The
        // keys, including the spelling of "LastBad7Html", must match those written in
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                restored = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.startProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack selects a track to start once the service and playlist are ready. -1
            // means no request.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // While the manager is already loading or expanding, no new request is sent, because the
        // pending result will arrive as a broadcast. Without a bundle the two flags are computed
        // here. The spinner is shown only for an expand.
        if (Audio368121_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio368121_track_types, R.array.Audio368121_track_files);
                this.needRefresh = this.playlistExpandable;
            }
            if (Audio368121_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        } else {
            // Otherwise an expandable playlist is loaded from its saved JSON file, while a fixed
            // one is built directly from the four resource arrays and shown at once.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio368121_track_types, R.array.Audio368121_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                // One day in milliseconds, replaced by 0 when a track-info dialog was showing or
                // being fetched before a configuration change.
                long ttl = 86400000;
                if (this.showingTrackInfo || restored) {
                    ttl = 0;
                }
                loadPlaylist(ttl);
            } else {
                // The directly built playlist gets the stored modes and the same path and class
                // name expandPlaylist uses, so both routes produce matching playlists.
                Playlist.Expander builder = new Playlist.Expander(this);
                builder.path = "Audio368121/playlist_835175_495624_368121";
                Playlist.Expander resourceBuilder = builder.addTracks(this, R.array.Audio368121_track_files, R.array.Audio368121_track_titles, R.array.Audio368121_track_descriptions, R.array.Audio368121_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.activityClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        }
        // STREAM_MUSIC makes the hardware volume keys change music volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // lastRotation records the display rotation at creation time. The "window" service is the
        // WindowManager.
        Display d = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (d != null) {
            this.lastRotation = d.getRotation();
        }
        // -1 means no swatch accent yet, so the colors come from the toolbar theme.
        // onToolbarSwatchReady calls this again with the real accent once it is known.
        applyToolbarColor(-1);
    }

    /**
     * Managed dialogs: id 2 is the track-info dialog and id 3 the progress dialog shown while info
     * is fetched. Each is created once and reused, and onPrepareDialog fills or starts its content
     * on every showDialog call.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dlg;
        switch (id) {
            case 2:
                // The inflated view is kept so that onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dlg = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    // OK and cancel both clear showingTrackInfo, so a closed dialog is not
                    // restored after rotation.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Audio368121.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio368121.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                // Indeterminate, because the fetch tasks report only completion.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the running task and forgets the item. removeDialog
                        // drops the cached instance, so the next showDialog(3) creates a fresh
                        // dialog.
                        if (Audio368121.this.currentTask != null) {
                            Audio368121.this.currentTask.cancel(true);
                            Audio368121.this.currentTask = null;
                            Audio368121.this.pendingItem = null;
                            Audio368121.this.removeDialog(3);
                        }
                    }
                });
                dlg = progressDialog;
                break;
            default:
                dlg = super.onCreateDialog(id);
        }
        return dlg;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog d) {
        super.onPrepareDialog(id, d);
        switch (id) {
            case 2:
                // Each of the five optional sections (artist, album, year, stream status,
                // description) has a heading, a divider line and a text view. A null or empty
                // value hides all three, and a non-empty value shows them with the text. A missing
                // title shows the track_has_no_title string instead.
                if (this.showingTrackInfo && this.trackInfoView != null) {
                    TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                            titleText.setText(getString(R.string.track_has_no_title));
                        } else {
                            titleText.setText(this.trackInfoTitle);
                        }
                    }
                    View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                    View line = this.trackInfoView.findViewById(R.id.artist_line);
                    TextView title = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                    if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (title != null) {
                            title.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (title != null) {
                            title.setText(this.trackInfoArtist);
                            title.setVisibility(View.VISIBLE);
                        }
                    }
                    heading = this.trackInfoView.findViewById(R.id.album_heading);
                    line = this.trackInfoView.findViewById(R.id.album_line);
                    title = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (title != null) {
                            title.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (title != null) {
                            title.setText(this.trackInfoAlbum);
                            title.setVisibility(View.VISIBLE);
                        }
                    }
                    heading = this.trackInfoView.findViewById(R.id.year_heading);
                    line = this.trackInfoView.findViewById(R.id.year_line);
                    title = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (title != null) {
                            title.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (title != null) {
                            title.setText(this.trackInfoYear);
                            title.setVisibility(View.VISIBLE);
                        }
                    }
                    heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    title = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (title != null) {
                            title.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (title != null) {
                            title.setText(this.trackInfoShoutcast);
                            title.setVisibility(View.VISIBLE);
                        }
                    }
                    heading = this.trackInfoView.findViewById(R.id.description_heading);
                    line = this.trackInfoView.findViewById(R.id.description_line);
                    title = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (title != null) {
                            title.setVisibility(View.GONE);
                            return;
                        }
                        return;
                    }
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (title != null) {
                        title.setText(this.trackInfoDescription);
                        title.setVisibility(View.VISIBLE);
                        // The scroll is posted so that it runs after the dialog has laid out its
                        // content. scrollTo is limited by the content height, which is not known
                        // before layout.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, Audio368121.this.trackInfoScrollY);
                                }
                            });
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            case 3:
                // Reaching this case starts the fetch for pendingItem. Live streams get a metadata
                // query on their URI unless it equals lastBadHtml. In that case the dialog goes
                // straight to the item's own info with StreamInfo.empty().
                final AudioItem item = this.pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            this.pendingItem = item;
                            MetadataTask metadataTask = new MetadataTask(new Audio368121MetadataListener(this, item));
                            this.currentTask = metadataTask;
                            metadataTask.execute(new String[]{item.uri});
                            return;
                        }
                        showTrackInfo(item, StreamInfo.empty());
                        return;
                    }
                    this.pendingItem = item;
                    TrackInfoCallback callback = new Audio368121TrackInfoCallback(this, item);
                    // Asset tracks are opened from the APK assets for an ArtworkTask. Any other
                    // track gets a LyricsTask on its URI. Either task is kept in currentTask, so
                    // cancel and onDestroy can stop it.
                    if (item.isAsset()) {
                        ArtworkTask artworkTask = new ArtworkTask(callback);
                        this.currentTask = artworkTask;
                        try {
                            String fileName = item.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            // The playlist folder prefixes the asset name. For example, folder
                            // "songs" and URI "a.mp3" open "songs/a.mp3", while a null or ""
                            // folder opens "a.mp3".
                            if (!(folder == null || "".equals(folder))) {
                                fileName = folder + "/" + fileName;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(fileName);
                            artworkTask.execute(new AssetFileDescriptor[]{afd});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.currentTask = null;
                            this.pendingItem = null;
                            if (this.handler != null) {
                                // The dialog is removed through a posted message rather than
                                // directly, because this still runs inside onPrepareDialog for
                                // that same dialog. The item's own title and description are
                                // shown instead.
                                this.handler.post(new Audio368121FallbackRunnable(this, item));
                                return;
                            }
                            return;
                        }
                    }
                    LyricsTask lyricsTask = new LyricsTask(callback);
                    this.currentTask = lyricsTask;
                    lyricsTask.execute(new String[]{item.uri});
                    return;
                }
                // With no item to fetch, an error runnable is posted rather than run directly,
                // because this still runs inside onPrepareDialog.
                if (this.handler != null) {
                    this.handler.post(new Audio368121ErrorRunnable(this));
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * True for a non-null URI that differs from lastBadHtml. With lastBadHtml null, every non-null
     * URI counts as new. A null URI is never new.
     */
    private boolean isNewHtml(String uri) {
        if (uri != null && !uri.equals(this.lastBadHtml)) {
            return true;
        }
        return false;
    }

    /**
     * Task state is cleared at once, and the UI work is posted to the main handler, so the method
     * can be called from another thread. The posted work removes progress dialog 3, fills the
     * fields for dialog 2 and shows it.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
        this.currentTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    Audio368121.this.removeDialog(3);
                    String status = "";
                    // Without usable stream info only the item's title and description appear, and
                    // the status section stays empty and hidden.
                    if (streamInfo == null || streamInfo == StreamInfo.empty()) {
                        Audio368121.this.trackInfoTitle = audioItem.title;
                    } else {
                        String newln = System.getProperty("line.separator");
                        // A known song title is appended after a blank line. For example "Radio
                        // X", then an empty line, then "Song Y".
                        if (streamInfo.getSongTitle().length() > 0) {
                            Audio368121.this.trackInfoTitle = audioItem.title + newln + newln + streamInfo.getSongTitle();
                        } else {
                            Audio368121.this.trackInfoTitle = audioItem.title;
                        }
                        // The status block has five lines joined by the platform line separator:
                        // online or offline (from status being non-zero), current and unique
                        // listeners, peak listeners, the maximum, and the bitrate.
                        status = Audio368121.this.getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newln + Audio368121.this.getString(R.string.metadata_current_listeners, Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners)) + newln + Audio368121.this.getString(R.string.metadata_peak_listeners, Integer.valueOf(streamInfo.peakListeners)) + newln + Audio368121.this.getString(R.string.metadata_max_listeners, Integer.valueOf(streamInfo.maxListeners)) + newln + Audio368121.this.getString(R.string.metadata_bitrate, Integer.valueOf(streamInfo.bitrate));
                    }
                    Audio368121.this.trackInfoShoutcast = status;
                    // Artist, album and year are blanked so values from an earlier track do not
                    // reappear. onPrepareDialog then hides those sections.
                    Audio368121.this.trackInfoArtist = "";
                    Audio368121.this.trackInfoAlbum = "";
                    Audio368121.this.trackInfoYear = "";
                    Audio368121.this.trackInfoDescription = audioItem.description;
                    Audio368121.this.trackInfoScrollY = 0;
                    Audio368121.this.showingTrackInfo = true;
                    Audio368121.this.showDialog(2);
                    Audio368121.this.isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * The refresh action exists only when needRefresh is set. A spinner requested before the menu
     * existed is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // With shareMenuEnabled the share item is pinned to the toolbar with its icon; otherwise
        // it is removed from the menu.
        if (this.shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The item reference is kept so showRefreshProgress and hideRefreshProgress can swap its
        // action view. A request that arrived before the menu existed is honoured here.
        if (this.needRefresh) {
            this.refreshAction = menu.findItem(R.id.refresh);
            if (this.startProgress) {
                showRefreshProgress();
            }
        } else {
            this.refreshAction = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Replaces the refresh item with the progress layout when the item exists. Before
     * onCreateOptionsMenu has run, it only sets startProgress, which is also saved across
     * rotation.
     */
    void showRefreshProgress() {
        this.startProgress = false;
        if (this.refreshAction != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshAction, R.layout.refresh_progress);
        } else {
            this.startProgress = true;
        }
    }

    /**
     * Clears any deferred request as well, so a later menu creation does not start a spinner for a
     * finished expand.
     */
    private void hideRefreshProgress() {
        this.startProgress = false;
        if (this.refreshAction != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshAction, (View) null);
        }
    }

    /**
     * Binding with BIND_AUTO_CREATE creates the service if needed. The null checks on the
     * receivers make repeated onStart calls register each one only once, and onStop unregisters
     * and nulls them.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        IntentFilter filter;
        if (!this.serviceBound && !this.serviceStarting) {
            this.serviceStarting = true;
            // Binding hands this intent, with its START action and PLAYER_TYPE 0, to the service's
            // onBind. It does not go through onStartCommand.
            Intent intent = new Intent("com.evvezo.droid.karaoke.nike.ardila.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.evvezo.droid.karaoke.nike.ardila.extra.PLAYER_TYPE", 0);
            bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound under the same guard, so both connections are set up
            // together. onStop unbinds both under the same condition.
            bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The audio receiver listens for state, now-playing text, position, track and error
        // broadcasts. The null check keeps a receiver registered once until onStop removes it.
        if (this.audioReceiver == null) {
            filter = new IntentFilter("com.evvezo.droid.karaoke.nike.ardila.broadcast.STATE_CHANGED");
            filter.addAction("com.evvezo.droid.karaoke.nike.ardila.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.evvezo.droid.karaoke.nike.ardila.broadcast.POSITION_CHANGED");
            filter.addAction("com.evvezo.droid.karaoke.nike.ardila.broadcast.TRACK_CHANGED");
            filter.addAction("com.evvezo.droid.karaoke.nike.ardila.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }
        // Ringtone results arrive through this local receiver for as long as the activity is
        // started.
        if (this.ringtoneReceiver == null) {
            filter = new IntentFilter("com.evvezo.droid.karaoke.nike.ardila.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.evvezo.droid.karaoke.nike.ardila.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }
        // The playlist receiver gets the manager's load, save, expand and error outcomes. Requests
        // started while the activity is stopped deliver no result to this screen.
        if (this.playlistReceiver == null) {
            filter = new IntentFilter("com.evvezo.droid.karaoke.nike.ardila.Audio368121.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.evvezo.droid.karaoke.nike.ardila.Audio368121.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.evvezo.droid.karaoke.nike.ardila.Audio368121.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.evvezo.droid.karaoke.nike.ardila.Audio368121.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.evvezo.droid.karaoke.nike.ardila.Audio368121.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }
        // On a first start audioService is still null, so this shows the idle bar.
        // onServiceConnected refreshes it again once the service arrives.
        refreshControls();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Coming back from stopped, an expandable playlist is refreshed according to the manager's
     * last status: EXPANDED triggers a new expand and SAVED a load with a one-day max age. Other
     * statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.onActivityRestart();
            PlaylistStatus status = Audio368121_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving on every pause keeps the scroll row and current track stored even when the
        // process is later killed without onStop.
        savePlaybackState();
        this.retaining = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause resets
        // the flag.
        this.retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding, so the two requests do not overlap on the same file.
        if (this.playlistExpandable && !Audio368121_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Unbinds both services, matching the pair of binds in onStart and playTrack, and resets
        // all three flags. The next onStart then binds again.
        if (this.serviceBound || this.serviceStarting) {
            unbindService(this.audioServiceConnection);
            unbindService(this.cacheServiceConnection);
            this.cacheBound = false;
            this.serviceBound = false;
            this.serviceStarting = false;
        }
        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // The views are dropped so that they are looked up again after the next start. A null
        // trackTitleView also lets refreshControls put the service's now-playing text back.
        this.trackTitleView = null;
        this.seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onDestroy() {
        // A fetch still running is cancelled so it cannot post a dialog to a destroyed activity.
        if (this.currentTask != null) {
            this.currentTask.cancel(true);
            this.currentTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 is the write-settings screen. The outcome is judged by rechecking
        // canWriteSettings, not by resultCode. With the permission, a stored request moves on to
        // the storage step; without it, the request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    handleStoragePermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The item is stored only while a fetch is pending. onCreate treats its presence as proof
        // that a fetch was interrupted.
        if (this.pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", this.lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows. Otherwise no offset
        // is written, and onCreate falls back to 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View sv = this.trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                this.trackInfoScrollY = sv.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.startProgress);
        savedInstanceState.putBoolean("NeedRefreshAction", this.needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        savedInstanceState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int itemIndex) {
        // Each entry's group id names the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6
        // info), and its item id is the track index, which onContextItemSelected reads back with
        // getItemId. Info is offered only when the item exists. An invalid index gives an empty
        // menu.
        if (this.playlist != null && this.playlist.isValidIndex(itemIndex)) {
            AudioItem item = this.playlist.getItem(itemIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, itemIndex, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // A device without a voice radio gets no ringtone entry, matching the refusal in
            // setAsSound.
            if (this.ringtoneEnabled && hasTelephony()) {
                menu.add(1, itemIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(2, itemIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(3, itemIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, itemIndex, Menu.NONE, R.string.audio_context_menu_share);
            }
            // The cache and playback entries come from AudioListAdapter.addCacheMenuItems, which
            // is told whether the cache service is bound.
            AudioListAdapter.addCacheMenuItems(menu, itemIndex, item, this.playlist, this.audioService, this.audioCacheService != null);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // grantResults can be empty when the request is interrupted, so the length is
                // checked before index 0.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared whatever the outcome, including codes passed to the
        // superclass.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Moves the local current index, then, when the adapter has an item at that index and the
     * service exists, hands the playlist to the service and sends the play action with
     * TRACK_INDEX. Without a service, only the local index moves.
     */
    private void playTrack(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        AudioListAdapter adapter = (AudioListAdapter) this.recycler.getAdapter();
        AudioItem item = adapter == null ? null : adapter.getItem(trackIndex);
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setResumeRequested(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.evvezo.droid.karaoke.nike.ardila.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Dropping the cached title view makes refreshControls replace the title with the
            // service's now-playing text, since its null-view test then holds.
            this.trackTitleView = null;
            if (this.serviceBound) {
                refreshControls();
                return;
            }
            // Not yet bound: the play intent is reused to bind, and serviceStarting is set first
            // so onStart does not request a second bind.
            this.serviceStarting = true;
            bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Creates the adapter on the first call and afterwards swaps its playlist, then scrolls to the
     * row stored by savePlaybackState (0 when none is stored). Pending autoplay runs here only
     * when the service exists and is stopped, or paused on another playlist. Playback of this
     * playlist is therefore not restarted.
     */
    void refreshList() {
        if (this.recycler != null) {
            if (this.recycler.getAdapter() == null) {
                this.recycler.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio368121));
            } else {
                AudioListAdapter adapter = (AudioListAdapter) this.recycler.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            // The row index comes from the activity's own preferences, the file savePlaybackState
            // writes.
            SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
            if (sp != null) {
                int listIndex = sp.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }
            if (this.playlist != null && this.audioService != null) {
                boolean playingPlaylist = false;
                // autoPlayTrack is reset even when playback was not started. For example, with the
                // service paused on this same playlist, the index is dropped without playing.
                if (this.autoPlayTrack >= 0) {
                    playingPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !playingPlaylist)) {
                        playTrack(this.autoPlayTrack);
                    }
                    this.autoPlayTrack = -1;
                } else if (this.autoPlayPending) {
                    playingPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !playingPlaylist)) {
                        playTrack(0);
                    }
                } else {
                    // With neither request pending, autoPlayPending is left as it is.
                    return;
                }
                this.autoPlayPending = false;
            }
        }
    }

    // Brings the service's playlist in line with a freshly loaded or expanded one.
    private void applyLoadedPlaylist(Playlist loaded) {
        // When the service holds another Playlist object that is the same playlist as the loaded
        // one, the loaded copy gets a current index pointing at what the service plays. Then the
        // service's state is copied onto it and it becomes the service's playlist. A service
        // playing a different playlist is left unchanged.
        if (this.audioService != null && loaded != null) {
            Playlist current = this.audioService.getPlaylist();
            if (current != null) {
                Playlist.validate();
                // When the service's playlist is this screen's own instance, no index matching is
                // done, and only the state copy and handover below happen.
                if (!current.isSameInstance(this.playlist)) {
                    if (!current.isSamePlaylist(loaded)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    // The service playlist's own index is trusted when its item matches the
                    // service's current item. Otherwise the current item is looked up in the
                    // loaded copy, by indexOf first and then by URI. For example, an item at index
                    // 5 of the loaded copy yields 5, and an item not found at all yields -1, which
                    // leaves the loaded index unchanged.
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem stream = this.audioService.getCurrentItem();
                        if (stream != null) {
                            index = loaded.indexOf(stream);
                            if (index == -1) {
                                index = loaded.indexOfUri(stream.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }
                // The loaded playlist takes over the service's player state, so savePlaybackState
                // records what the service is doing.
                loaded.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(loaded);
            this.audioService.startIndex = 0;
        }
    }

    @Override
    public void onTrackSelected(int trackIndex) {
        // Negative indexes are ignored, so a row without a valid position starts nothing.
        if (trackIndex >= 0) {
            playTrack(trackIndex);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Items without a track index in their id are left to the superclass.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        Intent intent;
        switch (item.getGroupId()) {
            // Sound requests first pass the write-settings check: with permission they go straight
            // to the storage step, and without it to the system settings screen, resumed in
            // onActivityResult. The item counts as handled even when the feature flag is off.
            case 1:
                if (this.ringtoneEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                return true;
            case 2:
                if (this.notificationEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                return true;
            case 3:
                if (this.alarmEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                return true;
            // Shares a description of the chosen track as plain text. A missing playlist or item
            // shows an error toast and starts nothing.
            case 4:
                if (this.shareEnabled) {
                    intent = null;
                    if (this.playlist != null) {
                        AudioItem audio = this.playlist.getItem(itemId);
                        if (audio != null) {
                            String text = describeTrack(audio);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppInfo.getAppName(this, this.accentColor));
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            // pendingItem is set before showDialog(3), because onPrepareDialog reads it to start
            // the fetch.
            case 6:
                if (this.playlist != null) {
                    AudioItem audio = this.playlist.getItem(itemId);
                    if (audio != null) {
                        audio.type.isLiveStream();
                        this.pendingItem = audio;
                        showDialog(3);
                    }
                }
                return true;
            // Download then play, for cacheable items that are not live streams. A play intent for
            // the chosen index, with the playlist id, the manager's action prefix, the title and a
            // PendingIntent that reloads the saved playlist, is wrapped in a PendingIntent. That
            // PendingIntent goes to the cache service as the autoplay intent.
            case 11:
                if (this.playlist != null) {
                    AudioItem audio = this.playlist.getItem(itemId);
                    if (audio != null && audio.isCacheable() && !audio.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from RequestCodes.next().
                        // PendingIntents for the same component with equal intents and the same
                        // request code resolve to one shared instance, and extras do not count
                        // toward that equality.
                        int playRequestCode = RequestCodes.next();
                        Playlist p = this.playlist;
                        String title = audio.title;
                        Intent playIntent = new Intent("com.evvezo.droid.karaoke.nike.ardila.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.evvezo.droid.karaoke.nike.ardila.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.evvezo.droid.karaoke.nike.ardila.extra.PLAYER_TYPE", 0);
                        if (p != null) {
                            playIntent.putExtra("com.evvezo.droid.karaoke.nike.ardila.extra.PLAYLIST_ID", p.id);
                        }
                        playIntent.putExtra("com.evvezo.droid.karaoke.nike.ardila.extra.PLAYLIST_MANAGER_PREFIX", Audio368121_PlaylistManager.getActionPrefix());
                        if (!(title == null || title.isEmpty())) {
                            playIntent.putExtra("com.evvezo.droid.karaoke.nike.ardila.extra.TITLE", title);
                        }
                        Intent playlistIntent = Audio368121_PlaylistManager.createLoadIntent(this, "Audio368121_playlist.json");
                        // The reload intent is wrapped as a service PendingIntent, so the manager
                        // can be started with it later, outside this activity.
                        playIntent.putExtra("com.evvezo.droid.karaoke.nike.ardila.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), playlistIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, playRequestCode, playIntent, 0);
                        if (pendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service is called directly. Otherwise a DOWNLOAD intent
                        // with AUTOPLAY true starts the service, carrying the same PendingIntent.
                        if (this.audioCacheService != null) {
                            this.audioCacheService.download(audio.uri, false, true, pendingIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.evvezo.droid.karaoke.nike.ardila.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.evvezo.droid.karaoke.nike.ardila.extra.FROM_URI", audio.uri);
                            downloadIntent.putExtra("com.evvezo.droid.karaoke.nike.ardila.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.evvezo.droid.karaoke.nike.ardila.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(downloadIntent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            // Same download path without autoplay, for cacheable items that are not live streams.
            case 12:
                if (this.playlist != null) {
                    AudioItem audio = this.playlist.getItem(itemId);
                    if (audio != null && audio.isCacheable() && !audio.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.downloadFile(audio.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.evvezo.droid.karaoke.nike.ardila.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.evvezo.droid.karaoke.nike.ardila.extra.FROM_URI", audio.uri);
                            cacheIntent.putExtra("com.evvezo.droid.karaoke.nike.ardila.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                return true;
            // Cancelling needs a bound cache service. Without one, nothing happens.
            case 13:
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem audio = this.playlist.getItem(itemId);
                    if (audio != null) {
                        this.audioCacheService.cancelDownload(audio.uri);
                    }
                }
                return true;
            // Both groups start playback of the chosen index through playTrack, which also binds
            // if needed.
            case 14:
            case 15:
                playTrack(itemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause acts only when this playlist is the one playing and the chosen row is its
            // current track. Any other row leaves playback alone.
            case 16:
                if (!(this.audioService == null || this.playlist == null)) {
                    int currentTrack;
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        currentTrack = 1;
                    } else {
                        currentTrack = 0;
                    }
                    if (currentTrack != 0) {
                        this.audioService.startIndex = 0;
                        this.audioService.setResumeRequested(false);
                        Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                return true;
            // Stop applies the same test as pause: this playlist playing and the row being the
            // current track.
            case 17:
                if (!(this.audioService == null || this.playlist == null)) {
                    int currentTrack;
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        currentTrack = 1;
                    } else {
                        currentTrack = 0;
                    }
                    if (currentTrack != 0) {
                        this.audioService.startIndex = 0;
                        this.audioService.setResumeRequested(false);
                        Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        startService(stopIntent);
                    }
                }
                return true;
            // Rewinds a track. For the playing current track the service seeks to 0. In either
            // case a bound cache service gets the stored progress for that URI set to 0, and the
            // list is redrawn. Without a bound cache service a non-current track is left as it is.
            case 18:
                if (!(this.audioService == null || this.playlist == null)) {
                    boolean currentTrack = false;
                    boolean playingPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (playingPlaylist && this.playlist.isCurrentIndex(itemId)) {
                        currentTrack = true;
                    }
                    if (currentTrack) {
                        this.audioService.startIndex = 0;
                        this.audioService.setResumeRequested(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.updateProgress(this.playlist.getUri(itemId), 0);
                        }
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.updateProgress(this.playlist.getUri(itemId), 0);
                    } else {
                        return true;
                    }
                    RecyclerView.Adapter adapter = this.recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                return true;
            // Deletes the cached copy, directly through a bound service or with a DELETE intent
            // that starts it.
            case 19:
                if (this.playlist != null) {
                    AudioItem audio = this.playlist.getItem(itemId);
                    if (audio != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCache(audio.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.evvezo.droid.karaoke.nike.ardila.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.evvezo.droid.karaoke.nike.ardila.extra.FROM_URI", audio.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Builds "title (artist, album, year)" from the non-empty parts and appends the URI when the
     * item may share it. Without a title, only the URI is used. For example, title "Song", artist
     * "Band" and empty album and year give "Song (Band)". With none of the three it is just
     * "Song".
     */
    private String describeTrack(AudioItem audio) {
        String trackDesc = "";
        if (audio != null) {
            String name = audio.title;
            if (name != null && name.length() > 0) {
                boolean haveArtist;
                String artist = audio.artist;
                String album = audio.album;
                String year = audio.year;
                if (artist == null || artist.length() <= 0) {
                    haveArtist = false;
                } else {
                    haveArtist = true;
                }
                boolean haveAlbum;
                if (album == null || album.length() <= 0) {
                    haveAlbum = false;
                } else {
                    haveAlbum = true;
                }
                boolean haveYear;
                if (year == null || year.length() <= 0) {
                    haveYear = false;
                } else {
                    haveYear = true;
                }
                // The parentheses are added only when at least one part exists. Commas then go
                // only between parts that are present, as in "Song (Live)" when only the album is
                // set.
                if (haveArtist || haveAlbum || haveYear) {
                    name = name + " (";
                    if (haveArtist) {
                        name = name + artist;
                        if (haveAlbum) {
                            name = name + ", " + album;
                        }
                        if (haveYear) {
                            name = name + ", " + year;
                        }
                    } else if (haveAlbum) {
                        name = name + album;
                        if (haveYear) {
                            name = name + ", " + year;
                        }
                    } else if (haveYear) {
                        name = name + year;
                    }
                    name = name + ")";
                }
                // A space separates the description from the URI, for example "Song (Band) "
                // followed by the URI.
                if (audio.isUriShareable()) {
                    if (name.length() > 0) {
                        name = name + " ";
                    }
                    name = name + audio.uri;
                }
                trackDesc = name;
            } else {
                // An item with neither title nor URI gives an empty description.
                String uri = audio.uri;
                if (uri == null || uri.length() <= 0) {
                    trackDesc = "";
                } else {
                    trackDesc = audio.uri;
                }
            }
        }
        // The result is always wrapped in the listening_to string, even when the description is
        // empty or the item is null.
        return getString(R.string.listening_to, trackDesc);
    }

    /**
     * Checks in order that external storage is mounted ("mounted" is Environment.MEDIA_MOUNTED),
     * that a playlist exists, that the index is valid, that the item is not a live stream and, for
     * a ringtone (type 1), that the device has telephony. Each failure ends with a toast. On
     * success SetRingtoneService is started with the item, the playlist folder and the type.
     */
    private void setAsSound(int trackIndex, int type) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem audio = this.playlist.isValidIndex(trackIndex) ? this.playlist.getItem(trackIndex) : null;
                if (audio != null) {
                    if (audio.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone depends on telephony. Notification and alarm sounds go
                    // ahead on devices without a voice radio.
                    if (!hasTelephony() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The folder travels with the item, as onPrepareDialog's asset lookup shows
                    // that asset names are relative to it.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.evvezo.droid.karaoke.nike.ardila.SetRingtoneService.AUDIO_ITEM", audio);
                    intent.putExtra("com.evvezo.droid.karaoke.nike.ardila.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.evvezo.droid.karaoke.nike.ardila.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * Maps the sound types 1, 2 and 4 used by setAsSound to their display names. Any other type
     * throws IllegalArgumentException, so callers must pass one of those three.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * The playlist is placed in the manager's static slot before the SAVE request starts, and it
     * is written under the same file name loadPlaylist reads.
     */
    private void savePlaylist() {
        Intent save = new Intent("com.evvezo.droid.karaoke.nike.ardila.Audio368121.PlaylistManager.action.SAVE", null, this, Audio368121_PlaylistManager.class);
        save.putExtra("com.evvezo.droid.karaoke.nike.ardila.PlaylistManager.extra.FILENAME", "Audio368121_playlist.json");
        Audio368121_PlaylistManager.setLoadedPlaylist(this.playlist);
        startService(save);
    }

    @Override
    protected void onToolbarSwatchReady(int newColor, int newAccentColor) {
        // -1 means the toolbar has no swatch color. The control bar then keeps its background, and
        // only the accent is passed on.
        if (newColor != -1) {
            this.toolbarColor = newColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColor(newAccentColor);
    }

    /**
     * With no accent (-1), highlightColor becomes the contrast color of the toolbar theme's
     * background, or keeps its current value when the theme attribute is missing. Otherwise the
     * accent becomes highlightColor.
     */
    private void applyToolbarColor(int newAccentColor) {
        if (newAccentColor == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                this.highlightColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeBackgroundColor(this, themeId));
            }
        } else {
            this.highlightColor = newAccentColor;
        }
        // tintColor starts equal to highlightColor and, when a toolbar theme exists, becomes the
        // inactive variant of that color against the theme's background.
        this.tintColor = this.highlightColor;
        int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            this.tintColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeBackgroundColor(this, theme), this.highlightColor);
        }
        // Play, pause, prev, next, the title and both time labels take highlightColor.
        ImageView ib = (ImageView) findViewById(R.id.play);
        if (ib != null) {
            ib.setColorFilter(this.highlightColor, PorterDuff.Mode.SRC_IN);
        }
        ib = (ImageView) findViewById(R.id.pause);
        if (ib != null) {
            ib.setColorFilter(this.highlightColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(this.highlightColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(this.highlightColor);
        }
        ib = (ImageView) findViewById(R.id.prev);
        if (ib != null) {
            ib.setColorFilter(this.highlightColor, PorterDuff.Mode.SRC_IN);
        }
        ib = (ImageView) findViewById(R.id.next);
        if (ib != null) {
            ib.setColorFilter(this.highlightColor, PorterDuff.Mode.SRC_IN);
        }
        // The two mode indicators take tintColor here, until updateShuffleIndicator and
        // updateRepeatIndicator color them by mode.
        ib = (ImageView) findViewById(R.id.indicator_shuffle);
        if (ib != null) {
            ib.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        ib = (ImageView) findViewById(R.id.indicator_repeat);
        if (ib != null) {
            ib.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(this.highlightColor);
        }
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.indicator_repeat:
                    // Each tap moves to the next repeat mode, OFF → ONE_TRACK → ALL_TRACKS → OFF,
                    // and shows a toast naming the new mode.
                    switch (getRepeatMode()) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            return;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            return;
                        default:
                            return;
                    }
                case R.id.indicator_shuffle:
                    // Toggles between SEQUENTIAL and SHUFFLE, with a toast for each direction.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        return;
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                        return;
                    }
                case R.id.next:
                    // When this playlist is the one playing, the service skips to the next track.
                    // Otherwise only the local current index advances and the list redraws,
                    // without starting playback. A missing playlist shows an error.
                    if (isPlayingPlaylist()) {
                        startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                        return;
                    } else if (this.playlist != null) {
                        this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return;
                        }
                        return;
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return;
                    }
                case R.id.pause:
                    if (this.audioService != null) {
                        Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        startService(pauseIntent);
                        return;
                    }
                    return;
                case R.id.stop:
                    if (this.audioService != null) {
                        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                        return;
                    }
                    return;
                // Hands this screen's playlist to the service and asks it to play the current
                // index. Unlike playTrack, nothing happens without a service; this does not bind.
                case R.id.play:
                    if (this.audioService != null) {
                        this.audioService.setPlaylist(this.playlist);
                        this.audioService.startIndex = 0;
                        Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                        // Index 0 is used when there is no playlist. Otherwise the playlist's
                        // current index is sent as it is, even -1.
                        playIntent.putExtra("com.evvezo.droid.karaoke.nike.ardila.extra.TRACK_INDEX", this.playlist == null ? 0 : this.playlist.getCurrentIndex());
                        playIntent.putExtra("com.evvezo.droid.karaoke.nike.ardila.extra.PLAYER_TYPE", 0);
                        startService(playIntent);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        return;
                    }
                    return;
                case R.id.prev:
                    // Mirrors next: the service goes back when this playlist plays, otherwise the
                    // local index steps back and the list redraws.
                    if (isPlayingPlaylist()) {
                        startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                        return;
                    } else if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return;
                        }
                        return;
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return;
                    }
                default:
                    return;
            }
        }
    }

    /**
     * Rebuilds the control bar from the service. The seek bar is looked up again each time, since
     * onStop drops it.
     */
    private void refreshControls() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            // When this playlist is not the one playing, the bar shows the idle state: a disabled
            // seek bar at 0, 0:00 for both times, the no_track title, the play button and no
            // blinking. The list is redrawn so no row keeps a playing mark.
            if (this.audioService == null || !isPlayingPlaylist()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = this.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                    return;
                }
                return;
            }
            // Otherwise the seek bar's maximum is the track duration, and the position and both
            // time labels follow the service. A -1 position or duration shows as 0:00.
            this.seekBar.setEnabled(true);
            if (this.audioService.hasTrack()) {
                this.seekBar.setMax(this.audioService.getDuration());
                // The title is replaced by the service's text only when the view was dropped, no
                // text was set yet, or it still shows no_track. A title set by a newer broadcast
                // is kept.
                if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                String time;
                int position = this.audioService.getCurrentPosition();
                if (position != -1) {
                    this.seekBar.setProgress(position);
                    time = TimeFormatter.format(position);
                } else {
                    this.seekBar.setProgress(0);
                    time = "0:00";
                }
                setCurrentTime(time);
                int duration = this.audioService.getDuration();
                setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                // The once-a-second progress loop is started only while playing. Paused or
                // prepared tracks keep the values written above.
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            // The listener is replaced on each refresh. Dragging moves the time label in any case,
            // but it seeks the service only while this playlist is still the one playing when the
            // drag happens.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && Audio368121.this.audioService != null) {
                        if (Audio368121.this.isPlayingPlaylist()) {
                            Audio368121.this.audioService.seekTo(progress);
                        }
                        Audio368121.this.setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            // Shows pause while playing and play otherwise, using the same playing test as the
            // idle branch.
            updatePlayButtons(this.audioService.isPlaying());
        }
    }

    private void startBlinking() {
        if (this.blinkController != null) {
            this.blinkController.start();
        }
    }

    /**
     * Visibility is restored after stopping, so the label is not left hidden in the blink's off
     * phase. When currentTimeView has not been looked up yet, nothing is stopped.
     */
    void stopBlinking() {
        if (this.blinkController != null && this.currentTimeView != null) {
            this.blinkController.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Background pass that aligns the cache service's records with the files on disk and with what
     * the audio service is playing. It redraws the list afterwards when anything changed. Checking
     * isCancelled() in the loop lets onStop or a reconnect end a pass between items.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean> {
        Audio368121 activity;

        @Override
        protected Boolean doInBackground(Object... params) {
            // The playlist and both services are read through activity from the background thread,
            // so the pass sees whatever the activity holds while it runs.
            Playlist playlist = this.activity.playlist;
            boolean updatedAny = false;
            if (playlist != null && this.activity.audioCacheService != null) {
                boolean storageAvailable = ConnectivityCheck.isStorageAvailable();
                boolean networkAvailable = ConnectivityCheck.isNetworkAvailable();
                if (this.activity.audioService != null) {
                    boolean playingPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // When this playlist is not playing, the placeholder from AudioItem.empty() is
                    // compared instead of a real item.
                    AudioItem playingItem = playingPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int n = this.activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem audio = this.activity.playlist.getItem(i);
                        if (audio != null) {
                            String url = audio.uri;
                            boolean currentItem = audio.isSameAs(playingItem);
                            // Disk rules for tracked items. A cached entry whose file is missing,
                            // or whose storage is unavailable, loses its downloaded flag. An entry
                            // marked DOWNLOADED but not flagged cached gets the flag when its file
                            // is present, and is reset to NONE otherwise.
                            if (this.activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    if (!(storageAvailable && this.activity.isCachedFilePresent(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setDownloadedFlag(url, false);
                                        updatedAny = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (storageAvailable && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setDownloadedFlag(url, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(url, CacheItem.Status.NONE);
                                    }
                                    updatedAny = true;
                                }
                                CacheItem.Status status = cacheItem.status;
                                // With network available, QUEUED items that are cacheable and not
                                // live streams start downloading. PLAYING or STREAMING entries
                                // that are not the service's current item become STOPPED.
                                if (networkAvailable && status == CacheItem.Status.QUEUED) {
                                    if (audio.isCacheable() && !audio.type.isLiveStream()) {
                                        this.activity.audioCacheService.downloadFile(audio.uri);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) && (!playingPlaylist || !currentItem)) {
                                    this.activity.audioCacheService.setItemStatus(url, CacheItem.Status.STOPPED);
                                    updatedAny = true;
                                }
                            }
                            // The current item's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. In any other state the item is
                            // skipped without counting a change.
                            if (playingPlaylist && currentItem) {
                                CacheItem.Status playStatus;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        playStatus = CacheItem.Status.STREAMING;
                                    } else {
                                        playStatus = CacheItem.Status.PLAYING;
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playStatus = CacheItem.Status.PAUSED;
                                }
                                this.activity.audioCacheService.setItemStatus(url, playStatus);
                                updatedAny = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service only the disk rules are applied. No item is matched
                    // against playback.
                    int n = this.activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem audio = this.activity.playlist.getItem(i);
                        if (audio != null) {
                            String url = audio.uri;
                            if (this.activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    if (storageAvailable && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setDownloadedFlag(url, false);
                                } else {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setDownloadedFlag(url, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(url, CacheItem.Status.NONE);
                                    }
                                }
                                updatedAny = true;
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(updatedAny);
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Runs on the main thread. The list is redrawn only when the pass was not cancelled and
         * changed at least one record.
         */
        @Override
        protected void onPostExecute(Boolean updatedAny) {
            if (!isCancelled() && updatedAny.booleanValue() && this.activity.recycler != null) {
                RecyclerView.Adapter adapter = this.activity.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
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
     * Turns audio service broadcasts into control-bar updates, registered in onStart and removed
     * in onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored while this screen's playlist is not the one playing, so
            // playback from another playlist does not touch this bar.
            if (!Audio368121.this.isPlayingPlaylist()) {
                return;
            }
            if ("com.evvezo.droid.karaoke.nike.ardila.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.evvezo.droid.karaoke.nike.ardila.extra.STATE");
                intent.getIntExtra("com.evvezo.droid.karaoke.nike.ardila.extra.PLAYER_TYPE", 0);
                // The STATE extra must name an AudioService.State constant; Enum.valueOf throws
                // for a null or unknown name. Preparing shows the new title with pause visible and
                // the time reset to 0:00.
                switch (AudioService.State.valueOf(state)) {
                    case Preparing:
                        if (Audio368121.this.audioService != null) {
                            Audio368121.this.setTrackTitle(Audio368121.this.audioService.getNowPlayingText());
                        }
                        Audio368121.this.updatePlayButtons(true);
                        Audio368121.this.stopBlinking();
                        if (Audio368121.this.seekBar != null) {
                            Audio368121.this.seekBar.setProgress(0);
                        }
                        Audio368121.this.setCurrentTime("0:00");
                        break;
                    // Stopped resets progress, shows play, stops blinking and blanks a real title.
                    // A no_track title is kept as it is.
                    case Stopped:
                        Audio368121.this.resetProgress();
                        Audio368121.this.updatePlayButtons(false);
                        Audio368121.this.stopBlinking();
                        if (Audio368121.this.statusText != null && !Audio368121.this.statusText.equals(Audio368121.this.getString(R.string.no_track))) {
                            Audio368121.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        Audio368121.this.refreshControls();
                        Audio368121.this.updatePlayButtons(true);
                        Audio368121.this.stopBlinking();
                        break;
                    // Paused shows play and blinks the time label. Playing instead refreshes the
                    // whole bar, which restarts the progress loop. The list is redrawn after any
                    // state.
                    case Paused:
                        Audio368121.this.updatePlayButtons(false);
                        Audio368121.this.startBlinking();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = Audio368121.this.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // Moves the seek bar and the time label to the reported position. A missing extra
            // counts as 0.
            if ("com.evvezo.droid.karaoke.nike.ardila.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio368121.this.seekBar != null) {
                    int position = intent.getIntExtra("com.evvezo.droid.karaoke.nike.ardila.extra.SEEK_POSITION", 0);
                    Audio368121.this.seekBar.setProgress(position);
                    Audio368121.this.setCurrentTime(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.evvezo.droid.karaoke.nike.ardila.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.evvezo.droid.karaoke.nike.ardila.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows no_track. A non-empty text is blanked while the
                // service is stopped and a real title is showing. For example, a late text after
                // Stopped shows "" instead of the finished track's name.
                if (text != null && text.length() != 0) {
                    if (Audio368121.this.audioService != null && Audio368121.this.audioService.getState() == AudioService.State.Stopped
                            && Audio368121.this.statusText != null
                            && !Audio368121.this.statusText.equals(Audio368121.this.getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = Audio368121.this.getString(R.string.no_track);
                }
                Audio368121.this.setTrackTitle(text);
                return;
            }
            // Only ERROR acts here, showing its message as the title. TRACK_CHANGED is received
            // but changes nothing.
            if (!"com.evvezo.droid.karaoke.nike.ardila.broadcast.TRACK_CHANGED".equals(action)
                    && "com.evvezo.droid.karaoke.nike.ardila.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.evvezo.droid.karaoke.nike.ardila.extra.ERROR_MESSAGE");
                if (message != null) {
                    Audio368121.this.setTrackTitle(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.evvezo.droid.karaoke.nike.ardila.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.evvezo.droid.karaoke.nike.ardila.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // startAutoPlay is false without a service, or when the service holds a playlist other
            // than this screen's. A service with no playlist counts as a match. The test uses the
            // old playlist, before the loaded one replaces it.
            if ("com.evvezo.droid.karaoke.nike.ardila.Audio368121.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean startAutoPlay = true;
                if (Audio368121.this.audioService == null
                        || Audio368121.this.audioService.getPlaylist() != null && !Audio368121.this.audioService.getPlaylist().isSamePlaylist(Audio368121.this.playlist)) {
                    startAutoPlay = false;
                }
                Playlist.RepeatMode repeatMode = Audio368121.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio368121.this.getShuffleMode();
                // The loaded playlist comes from the manager's slot, takes the stored repeat and
                // shuffle modes and is aligned with the service's current track. It is then shown
                // and saved back under the same file name.
                Playlist loaded = Audio368121_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {
                    Audio368121.this.playlist = loaded;
                    Audio368121.this.playlist.repeatMode = repeatMode;
                    Audio368121.this.playlist.shuffleMode = shuffleMode;
                    Audio368121.this.applyLoadedPlaylist(Audio368121.this.playlist);
                    Audio368121.this.refreshList();
                    Audio368121.this.updateModeIndicators();
                    Audio368121.this.savePlaylist();
                    // The handover happens after refreshList and applyLoadedPlaylist, so the
                    // service receives the playlist with its matched current index.
                    if (startAutoPlay) {
                        Audio368121.this.audioService.setPlaylist(Audio368121.this.playlist);
                        Audio368121.this.audioService.startIndex = 0;
                    }
                    Audio368121.this.refreshControls();
                    if (Audio368121.this.audioService != null && Audio368121.this.isPlayingPlaylist() && Audio368121.this.audioService.getState() == AudioService.State.Paused) {
                        Audio368121.this.startBlinking();
                    }
                }
                return;
            }
            // No usable saved playlist was found, so the track arrays are expanded instead. The
            // spinner then runs until the expand result arrives.
            if ("com.evvezo.droid.karaoke.nike.ardila.Audio368121.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio368121.this.expandPlaylist();
                return;
            }
            // Same handling as PLAYLIST_LOADED, without saving back (expandPlaylist already asked
            // the manager to save) and without refreshing the controls.
            if ("com.evvezo.droid.karaoke.nike.ardila.Audio368121.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean startAutoPlay = true;
                if (Audio368121.this.audioService == null
                        || Audio368121.this.audioService.getPlaylist() != null && !Audio368121.this.audioService.getPlaylist().isSamePlaylist(Audio368121.this.playlist)) {
                    startAutoPlay = false;
                }
                Playlist.RepeatMode repeatMode = Audio368121.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio368121.this.getShuffleMode();
                Playlist loaded = Audio368121_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {
                    Audio368121.this.playlist = loaded;
                    Audio368121.this.playlist.repeatMode = repeatMode;
                    Audio368121.this.playlist.shuffleMode = shuffleMode;
                    Audio368121.this.applyLoadedPlaylist(Audio368121.this.playlist);
                    Audio368121.this.refreshList();
                    Audio368121.this.updateModeIndicators();
                    if (startAutoPlay) {
                        Audio368121.this.audioService.setPlaylist(Audio368121.this.playlist);
                        Audio368121.this.audioService.startIndex = 0;
                    }
                }
                // The spinner is hidden even when the manager's slot held no playlist, so a failed
                // handover does not leave it spinning.
                Audio368121.this.hideRefreshProgress();
                return;
            }
            // Only ERROR broadcasts with a STATUS extra act, and only ERROR_EXPANDING hides the
            // spinner. Saving and loading errors change nothing here. The status name must be a
            // PlaylistStatus constant, or valueOf throws.
            if (!"com.evvezo.droid.karaoke.nike.ardila.Audio368121.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.evvezo.droid.karaoke.nike.ardila.Audio368121.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.evvezo.droid.karaoke.nike.ardila.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    switch (PlaylistStatus.valueOf(statusName)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio368121.this.hideRefreshProgress();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }
}
