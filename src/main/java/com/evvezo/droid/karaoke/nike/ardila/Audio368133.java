/*
 * Shows a playlist of audio tracks in a RecyclerView and drives playback through a bound
 * AudioService, with downloads tracked by a bound AudioCacheService. onStart binds both services
 * and registers three local broadcast receivers; onStop saves the playlist, cancels the cache sync
 * task, unbinds and unregisters them. The playlist is either built directly from resource arrays
 * in onCreate or requested from Audio368133_PlaylistManager, which loads, expands or saves it and
 * hands the result back through a static slot and a broadcast to PlaylistManagerReceiver. Shuffle
 * and repeat modes live in shared preferences and are copied into both this activity's playlist
 * and the service's. Setting a ringtone, notification or alarm sound runs context menu,
 * write-settings check, storage permission, trySetMedia and SetRingtoneService in turn, with
 * pendingRequestCode and pendingTrackIndex carrying the request across dialogs and callbacks.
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

public class Audio368133 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.TrackSelectListener, AudioListAdapter.ContextMenuCreator
{
    /**
     * Static, so one checker is shared by every instance; isParentReachable asks it with the key
     * "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Created on first use by showToast and then reused, so a new message replaces the text of the
     * visible toast instead of queuing another one.
     */
    private Toast toast = null;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing; it is saved in
     * the instance state, and comparing it with the no_track string tells whether a real title is
     * showing.
     */
    private String statusText;

    /**
     * Starting tint until applyThemeColors derives a color from the toolbar theme or takes the one
     * from onToolbarSwatchReady; active controls and the shuffle and repeat indicators in their
     * "on" state use it.
     */
    private int primaryColor = -536870913;
    private int toolbarColor;
    /**
     * Tint for the shuffle and repeat indicators in their "off" state; applyThemeColors sets it to
     * an inactive variant of primaryColor.
     */
    private int iconColor = -536870913;
    /**
     * serviceBound becomes true in onServiceConnected, while bindRequested is set as soon as
     * bindService is called, so onStart and playTrackAt don't bind a second time before the
     * connection arrives; onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Feature switches, all true here; they decide which context menu entries
     * onCreateTrackContextMenu adds and which of them onContextItemSelected acts on, and
     * shareMenuEnabled keeps the share item in the options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Alternated by the blink runnable on each tick to flip the current-time text between visible
     * and invisible.
     */
    private boolean titleBlinkOn = false;
    private final Handler handler = new Handler();
    /**
     * Filled from the default display's rotation in onCreate; -1 means it was not read.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, -1 for none. Whichever of
     * refreshList and onServiceConnected first has both a playlist and a service consumes it and
     * resets it to -1, so it is acted on once.
     */
    private int pendingAutoPlayTrack = -1;

    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private CacheSyncTask cacheSyncTask;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Inflated in onCreateDialog for dialog 2 and filled in onPrepareDialog; onSaveInstanceState
     * reads its scroll view to keep the scroll position.
     */
    private View trackInfoView;
    // Save these in case the device is rotated while the dialog is open.
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Media type (1 ringtone, 2 notification, 3 alarm) and track waiting for a permission or
     * settings grant; -1 in both means nothing is pending. They outlive the dialogs, the system
     * settings screen and the permission request, and every ending path resets them.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Item whose info is being looked up; saved as the "GettingTrackInfo" parcelable so a lookup
     * under way at rotation is started again.
     */
    AudioItem pendingItem;
    /**
     * Running info lookup; the progress dialog's cancel and onDestroy cancel it.
     */
    TrackInfoTask currentTask;
    /**
     * Uri compared by hasNewHtml; it is saved and restored under the key "LastBad7Html", which
     * both sides must keep spelled the same.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays describe a playlist that Audio368133_PlaylistManager must
     * expand; it turns on the refresh action, saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, refreshList or onServiceConnected starts track 0 once; onCreate sets it false.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Remembers a request to show the refresh spinner made while refreshItem was still null;
     * onCreateOptionsMenu replays it, and it is saved across rotation.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; onCreateOptionsMenu removes the item when this
     * is false.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be open; saved so the dialog content survives
     * rotation, and cleared by the dialog's OK button and cancel.
     */
    boolean showingTrackInfo;

    /**
     * The list shown and acted on. After onServiceConnected it can be the very object the service
     * holds, which syncServicePlaylist detects with isSameInstance.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheApi cacheApi;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * String resource of the app label, looked up once in onCreate; share falls back to it when no
     * track label can be built.
     */
    int appLabelRes = -1;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Read from PodcastPreferences at every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Runs the storage-permission step of setting a ringtone, notification or alarm sound. With
     * the permission held, it calls trySetMedia at once for request code 1, 2 or 3 and clears the
     * pending values. Without it, it either shows a rationale dialog whose OK button requests the
     * permission, or requests it directly; the grant then ends in onRequestPermissionsResult. For
     * example, requestCode 2 and trackIndex 5 with the permission held give trySetMedia(5,
     * TYPE_NOTIFICATION).
     */
    private void checkStoragePermission(final int requestCode, final int trackIndex)
    {
        // Stored first so the dialog listeners and onRequestPermissionsResult, which run later,
        // can read which request this was.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        boolean hasStoragePermission  = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if ( ! hasStoragePermission)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                final DialogInterface.OnClickListener choiceListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick (DialogInterface dialog,int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Requests with the field, which holds the code stored above
                                // unless a newer request replaced it while the dialog was open.
                                ActivityCompat.requestPermissions(Audio368133.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                return;
                            // The Cancel button and any other button value drop the request.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                };

                // Back press or a touch outside the dialog reaches this listener rather than
                // onClick, so both paths clear the pending values.
                final DialogInterface.OnCancelListener cancelled = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel (DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                final String msg = getString(R.string.file_save_permission_request);
                showConfirmDialog(msg, choiceListener, cancelled);
                return;
            }
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            // Returns without clearing: onRequestPermissionsResult still needs pendingTrackIndex.
            return;
        }

        // The same 1, 2, 3 mapping appears in onRequestPermissionsResult and in the group ids of
        // the context menu; keep them in step.
        switch (requestCode)
        {
            case 1:
                trySetMedia(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                trySetMedia(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                trySetMedia(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        // The request finished synchronously, so nothing is left pending.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Before API 23 (M) writing system settings needs no runtime grant, so the result is true.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE, as on a device
     * with no phone radio, gives false. False hides the ringtone entry in the context menu and
     * makes trySetMedia refuse the ringtone type.
     */
    private boolean hasTelephony()
    {
        final TelephonyManager telManager =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Asks the user to grant system-settings write access. OK opens the system screen for this
     * package with request code 50; onActivityResult then checks canWriteSettings again and, if
     * the grant was given, continues with checkStoragePermission using the stored pending values.
     */
    private void requestWriteSettingsPermission (final int requestCode, final int trackIndex)
    {
        final DialogInterface.OnClickListener choiceListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick (DialogInterface dialog,int which)
            {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        final Intent goToSettings =
                                new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package uri makes the settings screen show this app's own toggle
                        // rather than a list of apps.
                        goToSettings.setData(Uri.parse("package:com.evvezo.droid.karaoke.nike.ardila"));
                        startActivityForResult(goToSettings, 50);
                        return;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        return;
                }
            }
        };
        final DialogInterface.OnCancelListener cancelled = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel (DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        // Stored before the dialog shows so onActivityResult can resume the same request after the
        // settings screen returns.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        final String msg = getString(R.string.write_settings_permission_request);
        showConfirmDialog(msg, choiceListener, cancelled);
    }

    /**
     * Lowercases the literal and appends the suffix, so the result is "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; the cancel
     * listener covers dismissal without a button.
     */
    private void showConfirmDialog (String msg,
                                    DialogInterface.OnClickListener listenerYesNo,
                                    DialogInterface.OnCancelListener listenerCancel)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, listenerYesNo)
                .setNegativeButton(android.R.string.cancel, listenerYesNo)
                .setOnCancelListener(listenerCancel)
                .create()
                .show();
    }

    /**
     * Checks, in this order, that external storage is mounted, a playlist exists, the index is
     * valid, the item is not a live stream, and, for the ringtone type only, that the device has
     * telephony. The first failing check shows a long toast and returns. Otherwise the item, the
     * playlist folder and the type go to SetRingtoneService, which reports back with RINGTONE_SET
     * or ERROR broadcasts to SetRingtoneReceiver.
     */
    private void trySetMedia (int trackIndex, int type)
    {
        final String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state))
        {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)),
                    Toast.LENGTH_LONG)
                    .show();
            return;
        }

        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // An invalid index yields null and so the same "could not get selected item" toast as a
        // missing item.
        final AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
        if (audioItem == null)
        {
            Toast.makeText(this,
                    R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG)
                    .show();
            return;
        }

        if (audioItem.type.isLiveStream())
        {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream, getTypeLabel(type)),
                    Toast.LENGTH_LONG)
                    .show();
            return;
        }

        // Notification and alarm sounds are still allowed without telephony; only the ringtone
        // type is refused.
        if ( ! hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
        {
            Toast.makeText(this,
                    R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG)
                    .show();
            return;
        }

        final Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.evvezo.droid.karaoke.nike.ardila.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.evvezo.droid.karaoke.nike.ardila.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.evvezo.droid.karaoke.nike.ardila.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * Maps the three RingtoneManager types to their display strings and throws
     * IllegalArgumentException for any other value; trySetMedia, its only caller, gets one of the
     * three constants from every call shown.
     */
    private String getTypeLabel (int type)
    {
        int resId;
        switch (type)
        {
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
        return getString(resId);
    }

    /**
     * Starts playing the track at trackIndex. The playlist's current index is set first, so it
     * moves even when a missing adapter item or an unbound service makes the method return early.
     * The service receives this playlist with startIndex reset and resume turned off, then a play
     * intent carrying TRACK_INDEX.
     */
    private void playTrackAt (int trackIndex)
    {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        AudioItem clickedItem = null;
        final AudioListAdapter listAdapter = (AudioListAdapter)recyclerView.getAdapter();
        if (listAdapter != null)
            clickedItem = listAdapter.getItem(trackIndex);
        if (clickedItem == null)
            return;

        if (audioService == null)
            return;

        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setResumeRequested(false);
        final String playAction = audioService.getPlayAction();
        final Intent intent = new Intent(playAction, null, Audio368133.this, audioService.getClass());
        intent.putExtra("com.evvezo.droid.karaoke.nike.ardila.extra.TRACK_INDEX", trackIndex);
        startService(intent);

        // Dropping the cached view makes updatePlaybackUi treat the title as missing and refill it
        // with the service's now-playing text.
        titleView = null;

        // Binding uses the play intent itself; onServiceConnected then refreshes the UI, so the UI
        // is refreshed directly here only when the connection already exists.
        if ( ! serviceBound)
        {
            bindRequested = true;
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        else
            updatePlaybackUi();
    }

    /**
     * Builds the share text for one item: the title, then the non-empty parts of artist, album and
     * year in brackets, then the uri if the item reports it shareable. For example, title "Song",
     * artist "Ann", no album, year "1999" and shareable uri "u" give "Song (Ann, 1999) u". With no
     * title the uri stands alone, unchecked for shareability; a null item yields an empty label.
     * The result is formatted into the listening_to string.
     */
    private String buildTrackLabel (AudioItem audioItem)
    {
        String label = "";
        if (audioItem != null)
        {
            if (audioItem.title != null && audioItem.title.length() > 0)
            {
                label = audioItem.title;
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;

                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear)
                {
                    label += " (";
                    if (hasArtist)
                    {
                        label += artist;
                        if (hasAlbum)
                            label += ", " + album;
                        if (hasYear)
                            label += ", " + year;
                    }
                    else if (hasAlbum)
                    {
                        label += album;
                        if (hasYear)
                            label += ", " + year;
                    }
                    else if (hasYear)
                        label += year;
                    label += ")";
                }
                if (audioItem.isUriShareable())
                {
                    if (label.length() > 0)
                        label += " ";
                    label += audioItem.uri;
                }
            }
            else if (audioItem.uri != null && audioItem.uri.length() > 0)
                label = audioItem.uri;
        }

        return getString(R.string.listening_to, label);
    }

    /**
     * Fills the track info fields and shows dialog 2; lookup callbacks call it with their result.
     * The work is posted to the handler so it runs on the thread that created the handler, the UI
     * thread for this activity. The progress dialog 3 is removed before the info dialog appears.
     */
    void showTrackInfo (final AudioItem audioItem, final StreamInfo streamMetadata)
    {
        currentTask = null;
        pendingItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);
                    final StreamInfo metadata = streamMetadata;
                    final AudioItem item = audioItem;

                    final String nl = System.getProperty("line.separator");
                    // Compares by reference with the object StreamInfo.empty() returns, so that
                    // object means "no stream metadata" and falls to the else branch.
                    if (metadata != null && metadata != StreamInfo.empty())
                    {
                        // A non-empty song title is added under the item title after a blank line,
                        // for example "Radio" and "Tune" give "Radio", an empty line, then "Tune".
                        trackInfoTitle = metadata.getSongTitle().length() > 0 ?
                                item.title + nl + nl + metadata.getSongTitle() : item.title;

                        // A non-zero status reads as online; the listener counts and bitrate
                        // follow on separate lines.
                        trackInfoShoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        trackInfoShoutcast += nl;
                        trackInfoShoutcast += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
                        trackInfoShoutcast += nl;
                        trackInfoShoutcast += getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        trackInfoShoutcast += nl;
                        trackInfoShoutcast += getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        trackInfoShoutcast += nl;
                        trackInfoShoutcast += getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blanked, so onPrepareDialog hides those sections
                    // for info shown through here.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;
                    // New info opens scrolled to the top; only a restored value from rotation
                    // differs.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Hands a newly loaded or expanded playlist to the service while keeping the service's current
     * track. If the service already holds another instance of the same playlist, the current track
     * is carried over by index or, failing that, by item and then by uri. If the service holds a
     * different playlist, the method returns and the service keeps it. The player state is copied
     * in both same-playlist cases, and the service gets the new list with startIndex 0.
     */
    private void syncServicePlaylist (Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.validate();
                if ( ! servicePlaylist.isSameInstance(playlist) )
                {
                    if ( ! servicePlaylist.isSamePlaylist(newPlaylist))
                        return;
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // The old index is kept when it still points at the service's current item.
                    // Otherwise the item is looked up in the new list, for example an item at
                    // index 5 there gives 5; if neither lookup finds it, -1 leaves the new list's
                    // current index unchanged.
                    if (trackIndex == -1 || ! AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
                    {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1)
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                            trackIndex = -1;
                    }
                    if (newPlaylist.isValidIndex(trackIndex))
                        newPlaylist.setCurrentIndex(trackIndex);
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * True only with a bound cache service, a non-empty path, and a file at the location the cache
     * service maps that path to; the background sync task calls it.
     */
    private boolean isCachedFilePresent (String path)
    {
        return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * Applies a repeat mode to the service, this playlist and the indicator icon, then stores its
     * name under REPEAT_MODE. commit writes synchronously, so getRepeatMode, which reads the
     * preference back, sees the new mode at once. A non-empty message is shown as a toast.
     */
    private void setRepeatMode (Playlist.RepeatMode mode, final String toastMessage)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIcon(mode);
        final SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * OFF shows the plain repeat icon in the inactive color. ONE_TRACK breaks out of the switch to
     * the repeat-one icon in primaryColor. ALL_TRACKS shows the plain icon in primaryColor: the
     * second setColorFilter call replaces the first, so primaryColor is the tint that remains.
     */
    private void updateRepeatIcon (Playlist.RepeatMode mode)
    {
        final ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null)
        {
            int repeatIcon;
            switch (mode)
            {
                case OFF:
                    repeatIcon = R.drawable.ic_repeat_black_24dp;
                    indicator.setImageDrawable(getResources().getDrawable(repeatIcon));
                    indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;

                case ONE_TRACK:
                    repeatIcon = R.drawable.ic_repeat_one_black_24dp;
                    break;

                case ALL_TRACKS:
                    repeatIcon = R.drawable.ic_repeat_black_24dp;
                    indicator.setImageDrawable(getResources().getDrawable(repeatIcon));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    return;

                default:
                    repeatIcon = R.drawable.ic_repeat_black_24dp;
                    indicator.setImageDrawable(getResources().getDrawable(repeatIcon));
                    indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            // Reached only by ONE_TRACK, since every other case returns inside the switch.
            indicator.setImageDrawable(getResources().getDrawable(repeatIcon));
            indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the shuffle mode on this playlist and on the service's, reshuffling when switching to
     * SHUFFLE; switching back to SEQUENTIAL reorders nothing here. Then it updates the icon and
     * stores the mode name under PLAYLIST_MODE with a synchronous commit, as setRepeatMode does.
     */
    private void setShuffleMode (Playlist.ShuffleMode mode, String toastMessage)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // Shuffles the service's list only when hasSameOrder says it is not this activity's
                // list, which was shuffled above.
                if (playlist == null || ! servicePlaylist.hasSameOrder(playlist))
                    servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);

        final SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * SHUFFLE keeps whatever drawable is set and only recolors it to primaryColor; every other
     * mode resets the drawable and uses the inactive color.
     */
    private void updateShuffleIcon (Playlist.ShuffleMode mode)
    {
        final ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Both getters read the stored preferences, so the icons follow what was last saved rather
     * than the playlist objects.
     */
    private void updateModeIcons()
    {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Shows exactly one of play and pause. Pause shows only when the argument is true and the
     * service holds this playlist; for example, when another playlist is in the service, play
     * shows even if the argument is true. The buttons are looked up on first use and cached.
     */
    private void updatePlayButtons (boolean forcePlayButton)
    {
        final boolean playing = forcePlayButton && isOurPlaylistPlaying();
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True when the uri is non-null and differs from lastBadHtml; a null uri gives false, and
     * while lastBadHtml is null every non-null uri counts as new.
     */
    private boolean hasNewHtml (final String uri)
    {
        boolean retVal = false;
        if (uri != null)
        {
            retVal = ! uri.equals(lastBadHtml);
        }
        return retVal;
    }

    /**
     * Null or empty messages are ignored; otherwise the shared toast gets the new text and is
     * shown again.
     */
    private void showToast (String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Rebuilds the player controls from the service. The seek bar is looked up again on every call
     * because onStop clears it. If the service holds this playlist, the bar is enabled and filled
     * from the track's duration and position, the progress updater is started while playing, and a
     * seek listener is attached. Otherwise the controls are reset to the "0:00" times and the
     * no_track title, and the list is redrawn.
     */
    private void updatePlaybackUi()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isOurPlaylistPlaying())
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The title is refilled when the cached view was dropped, when no text was
                    // ever set, or when the no_track placeholder is showing, so a real title set
                    // earlier stays.
                    final boolean noTitle = titleView == null || statusText == null || statusText.equals(getString(R.string.no_track));
                    if (noTitle)
                        setTrackTitle(audioService.getNowPlayingText());
                    final int curPos = audioService.getCurrentPosition();
                    String timeStr;
                    // A position of -1 means none is known; the bar and the text then show zero.
                    if (curPos != -1)
                    {
                        seekBar.setProgress(curPos);
                        timeStr = TimeFormatter.format(curPos);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        timeStr = "0:00";
                    }
                    setCurrentTimeText(timeStr);
                    final int dur = audioService.getDuration();
                    timeStr = dur != -1 ? TimeFormatter.format(dur) : "0:00";
                    setTotalTimeText(timeStr);
                    // Starts the once-a-second progressUpdater chain, which keeps rescheduling
                    // itself while the service is playing.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
                else
                    seekBar.setProgress(0);
                // A new listener replaces the old one on each call. Only user drags act; the
                // service seeks only while it holds this playlist, but the time text follows the
                // drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged (SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isOurPlaylistPlaying())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch (SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch (SeekBar seekBar)
                    {
                    }
                });
                updatePlayButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                toggleTitleBlink();
                // recyclerView is set in onCreate and never cleared here, so it is dereferenced
                // without a check.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * True whenever the service holds a playlist that isSamePlaylist matches this one, whether it
     * is playing, paused or stopped; it gates receiver updates, seeking and prev/next.
     */
    private boolean isOurPlaylistPlaying()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Sets primaryColor and iconColor and tints the player controls. A value of -1 derives
     * primaryColor as the contrast color of the toolbar theme's background; any other value is
     * used as it is. iconColor is an inactive variant against the same background, or equals
     * primaryColor when the theme has no toolbar_theme attribute. onCreate calls it with -1,
     * onToolbarSwatchReady with the toolbar text color.
     */
    private void applyThemeColors(int newColor)
    {
        if (newColor == -1)
        {
            final int themeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0)
                primaryColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeBackgroundColor(this, themeRes));
        }
        else
            primaryColor = newColor;
        iconColor = primaryColor;
        final int themeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeRes != 0)
            iconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeBackgroundColor(this, themeRes), primaryColor);

        final ImageView playIcon = (ImageView)findViewById(R.id.play);
        if (playIcon != null)
            playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        final ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        if (pauseIcon != null)
            pauseIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        final TextView titleText = (TextView)findViewById(R.id.track_title);
        if (titleText != null)
            titleText.setTextColor(primaryColor);

        final TextView currentText = (TextView)findViewById(R.id.time_current);
        if (currentText != null)
            currentText.setTextColor(primaryColor);

        final ImageView prevIcon = (ImageView)findViewById(R.id.prev);
        if (prevIcon != null)
            prevIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        final ImageView nextIcon = (ImageView)findViewById(R.id.next);
        if (nextIcon != null)
            nextIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        final ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null)
            shuffleIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

        final ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null)
            repeatIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

        final TextView totalText = (TextView)findViewById(R.id.time_total);
        if (totalText != null)
            totalText.setTextColor(primaryColor);
    }

    /**
     * The view is looked up on first use and cached; a missing view makes the call a no-op.
     */
    private void setCurrentTimeText(String time)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    private void setTotalTimeText(String time)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    /**
     * statusText is updated even when the title view is missing, so the saved state and the
     * no_track checks still see the latest text.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(title);
    }

    /**
     * Started when the service is paused; the blinker's runnable toggles the current-time text,
     * not the title.
     */
    private void startTitleBlink()
    {
        if (titleBlinker != null)
            titleBlinker.start();
    }

    /**
     * Stops the blinker and leaves the current-time text visible; it does nothing until
     * currentTimeView has been looked up.
     */
    void toggleTitleBlink()
    {
        if (titleBlinker != null && currentTimeView != null)
        {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onTrackSelected (int position)
    {
        if (position < 0)
            return;
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Asks Audio368133_PlaylistManager to load the saved playlist file, passing the age limit
     * through. The answer comes back to PlaylistManagerReceiver as PLAYLIST_LOADED, which installs
     * the list, or PLAYLIST_NOT_LOADED, which triggers an expansion.
     */
    private void loadPlaylist (long maxAgeMilliseconds)
    {
        final Intent intent = new Intent("com.evvezo.droid.karaoke.nike.ardila.Audio368133.PlaylistManager.action.LOAD",
                null, this, Audio368133_PlaylistManager.class);
        intent.putExtra("com.evvezo.droid.karaoke.nike.ardila.PlaylistManager.extra.FILENAME", "Audio368133_playlist.json");
        intent.putExtra("com.evvezo.droid.karaoke.nike.ardila.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Shows the current playlist: the adapter is created once, with this activity as selection
     * listener and context-menu creator, and later calls only swap its playlist. The saved scroll
     * position is restored, then a pending auto-play is run if a service is bound.
     */
    void refreshList()
    {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null)
        {
            final AudioListAdapter listAdapter = new AudioListAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio368133);
            recyclerView.setAdapter(listAdapter);
        }
        else
        {
            final AudioListAdapter listAdapter = (AudioListAdapter)recyclerView.getAdapter();
            if (listAdapter != null)
                listAdapter.setPlaylist(playlist);
        }

        // getPreferences is the activity's own store, separate from the getPrefs file; "listIndex"
        // is written by savePlaylistState.
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            final int firstElement = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(firstElement);
        }

        if (playlist != null && audioService != null)
        {
            if (pendingAutoPlayTrack >= 0)
            {
                final boolean sameAsService = playlist.isSamePlaylist(audioService.getPlaylist());
                // This reads as isStopped() || (isPaused() && !sameAsService). Playback starts
                // if the service is stopped, or if it is paused on another playlist. A service
                // that is already playing is never interrupted.
                if (audioService.isStopped() || audioService.isPaused() && ! sameAsService)
                    playTrackAt(pendingAutoPlayTrack);
                // The pending track is cleared whether or not it played, so a later refresh won't
                // start it again.
                pendingAutoPlayTrack = -1;
                autoPlayPending = false;
                return;
            }

            // The first-track auto-play uses the same stopped-or-paused-elsewhere condition as
            // above.
            if ( autoPlayPending )
            {
                final boolean sameAsService = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && ! sameAsService)
                    playTrackAt(0);
                autoPlayPending = false;
            }
        }
    }

    /**
     * Named preferences file holding REPEAT_MODE and PLAYLIST_MODE.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.evvezo.droid.karaoke.nike.ardila.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF. A stored string that names no RepeatMode
     * constant makes valueOf throw IllegalArgumentException. The fallbacks to the playlist and the
     * service are used only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeat = null;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            final String repeatStr = prefs.getString(
                    "REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            repeat = Playlist.RepeatMode.valueOf(repeatStr);
        }
        if (repeat == null)
        {
            if (playlist != null)
                repeat = playlist.repeatMode;
            else if (audioService != null)
                repeat = audioService.getRepeatMode();
            else
                repeat = Playlist.RepeatMode.OFF;
        }
        return repeat;
    }

    /**
     * Same scheme as getRepeatMode for the shuffle mode, defaulting to SEQUENTIAL under the
     * PLAYLIST_MODE key.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode sort = null;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            final String sortStr = prefs.getString(
                    "PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            sort = Playlist.ShuffleMode.valueOf(sortStr);
        }
        if (sort == null)
        {
            if (playlist != null)
                sort = playlist.shuffleMode;
            else if (audioService != null)
                sort = audioService.getShuffleMode();
            else
                sort = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return sort;
    }

    /**
     * Connection to AudioService. On connect it stores the service, refreshes the controls and
     * then ties the playlists together: a non-empty service list that matches this playlist
     * replaces the activity's object, and an empty or missing one receives this playlist. A
     * non-empty service list for another playlist is left alone. Pending auto-play waiting for the
     * service runs here.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected (ComponentName className, IBinder binder)
        {
            // The service comes out of the binder's reference holder, which may yield null; the
            // checks below allow for that.
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            // A service paused on this playlist restarts the blink that marks the paused state.
            if (audioService != null && isOurPlaylistPlaying()
                    && audioService.getState() == AudioService.State.Paused)
                startTitleBlink();

            // Establish connection with the current playlist in AudioService.
            if (playlist != null && audioService != null)
            {
                final Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if ( playlist.isSamePlaylist(servicePlaylist) )
                    {
                        // From here on, playlist and the service's list are the same object.
                        // syncServicePlaylist depends on this through isSameInstance.
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setResumeRequested(false);
                        final AudioListAdapter listAdapter = (AudioListAdapter)recyclerView.getAdapter();
                        if (listAdapter != null)
                            listAdapter.setPlaylist(servicePlaylist);
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setResumeRequested(false);
                }
                // A track requested by the launch intent takes precedence over playing the first
                // track, and each is consumed here if refreshList ran before the service was
                // bound.
                if (pendingAutoPlayTrack >= 0)
                {
                    playTrackAt(pendingAutoPlayTrack);
                    pendingAutoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            updateModeIcons();
        }

        // Only the flag is cleared; the audioService reference stays until onDestroy.
        @Override
        public final void onServiceDisconnected (ComponentName className)
        {
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. On connect it points the service at its data files, then
     * starts a fresh CacheSyncTask, cancelling any earlier one so two don't run at once. host is
     * set before execute because the task reads the activity's fields through it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected (ComponentName className, IBinder binder)
        {
            cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.preloadCache("Audio368133_cache.dat");
            if (cacheSyncTask != null)
                cacheSyncTask.cancel(true);
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.host = Audio368133.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected (ComponentName className)
        {
            cacheBound = false;
            cacheApi = null;
        }
    };

    /**
     * Each tick flips the current-time text between visible and invisible; BlinkController decides
     * the timing.
     */
    private BlinkController titleBlinker = new BlinkController(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * Moves the seek bar and time text to the service's position and reschedules itself one second
     * later while the service plays. The chain ends when playback stops, the service reference is
     * null, or onStop clears seekBar; a position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService == null)
                return;
            if (seekBar == null)
                return;

            final int position = audioService.getCurrentPosition();
            if (position != -1)
            {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            }
            else
            {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000L);
        }
    };

    /**
     * The playlist template goes through a static slot before the intent starts. The manager
     * broadcasts PLAYLIST_EXPANDED, and the receiver collects the result with getCurrentPlaylist. Progress
     * shows until then.
     */
    private void expandPlaylist()
    {
        final Intent intent = new Intent("com.evvezo.droid.karaoke.nike.ardila.Audio368133.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio368133_PlaylistManager.class);
        // The modes come from the stored preferences, so an expanded list starts with the user's
        // last shuffle and repeat choices.
        final Playlist.Expander playlistExpander = new Playlist.Expander(this);
        playlistExpander.path = "Audio368133/playlist_835175_495624_368133";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.activityClassName = getClass().getName();
        Audio368133_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        // Resource array ids are passed rather than their contents; the manager reads the files,
        // titles, descriptions and types itself.
        intent.putExtra("com.evvezo.droid.karaoke.nike.ardila.PlaylistManager.extra.FILES_RES_ID", R.array.Audio368133_track_files);
        intent.putExtra("com.evvezo.droid.karaoke.nike.ardila.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio368133_track_titles);
        intent.putExtra("com.evvezo.droid.karaoke.nike.ardila.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio368133_track_descriptions);
        intent.putExtra("com.evvezo.droid.karaoke.nike.ardila.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio368133_track_types);
        intent.putExtra("com.evvezo.droid.karaoke.nike.ardila.PlaylistManager.extra.FILENAME", "Audio368133_playlist.json");
        // SAVE_AFTER_EXPANDING asks the manager to write the expanded list to the same JSON file
        // loadPlaylist reads.
        intent.putExtra("com.evvezo.droid.karaoke.nike.ardila.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status reaches
        // PlaylistManagerReceiver.
        showRefreshProgress();
    }

    /**
     * Writes the current playlist to the JSON file; it goes through the static slot before the
     * SAVE intent starts, and the PLAYLIST_SAVED reply needs no action.
     */
    private void savePlaylist()
    {
        final Intent intent = new Intent ("com.evvezo.droid.karaoke.nike.ardila.Audio368133.PlaylistManager.action.SAVE", null,
                this, Audio368133_PlaylistManager.class);
        intent.putExtra("com.evvezo.droid.karaoke.nike.ardila.PlaylistManager.extra.FILENAME", "Audio368133_playlist.json");
        Audio368133_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Puts the spinner layout on the refresh item; while the item hasn't been found yet, the
     * request is remembered in startProgressWhenReady for onCreateOptionsMenu.
     */
    void showRefreshProgress()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        }
        else
            startProgressWhenReady = true;
    }

    private void hideRefreshProgress()
    {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        startProgressWhenReady = false;
    }

    /**
     * Saves the first fully visible row, or 0 when no row is fully visible, together with the
     * playlist's player state and current track index. Of these, refreshList reads back only
     * "listIndex".
     */
    private void savePlaylistState()
    {
        if (layoutManager != null)
        {
            int firstElement = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstElement == RecyclerView.NO_POSITION)
                firstElement = 0;
            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstElement);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt ("currentTrack", playlist.getCurrentIndex ());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Pins the share item as an action with its icon, or removes it when sharing is off. The
     * refresh item is kept and remembered only when needRefreshAction is set, and a spinner
     * requested earlier is applied to it here.
     */
    @Override
    public boolean onCreateOptionsMenu (Menu menu)
    {
        MenuInflater inflater = getMenuInflater ();
        inflater.inflate (R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled)
        {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);
        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                showRefreshProgress();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Sets up the view in this order: controls stub, click listeners, list, restored state, launch
     * extras, then the playlist, and finally volume, content ad, rotation and colors. When the
     * manager is idle, the playlist is either requested from it or built here and shown at once;
     * when the manager is busy, its broadcast delivers the list. Services are bound later, in
     * onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio368133_activity_title);

        final ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
        if (controls != null)
        {
            controls.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated view keeps the id from its own layout.
            controls.setInflatedId(View.NO_ID);
            final View inflated = controls.inflate();
            // A failed inflation hides the stub so no empty controls area is left.
            if (inflated == null)
                controls.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        final ImageButton prev = (ImageButton)findViewById(R.id.prev);
        if (prev != null)
            prev.setOnClickListener(this);

        final ImageButton next = (ImageButton)findViewById(R.id.next);
        if (next != null)
            next.setOnClickListener(this);

        final ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
            shuffle.setOnClickListener(this);

        final ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeat != null)
            repeat.setOnClickListener(this);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appLabelRes == -1)
            appLabelRes = AppInfo.getLabelResId(this);

        boolean showFreshTrackInfo = false;
        if (savedInstanceState != null)
        {
            // These keys must match those written in onSaveInstanceState.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup under way at save time is reloaded fresh; it also makes loadPlaylist below
            // get an age limit of 0.
            showFreshTrackInfo = pendingItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();
        if (intent != null)
        {
            // -1 when the extra is absent, meaning no auto-play track.
            pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // With the manager idle, an expandable playlist is loaded from the saved file and any
        // other one is built here from the four resource arrays.
        if ( ! Audio368133_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio368133_track_types,
                    R.array.Audio368133_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // An age limit of 0 is passed while track info is showing or loading, 86400000 ms
                // (24 hours) otherwise.
                loadPlaylist(showingTrackInfo || showFreshTrackInfo ? 0L : 86400000L);
            }
            else
            {
                final Playlist.Expander playlistExpander = new Playlist.Expander(this);
                playlistExpander.path = "Audio368133/playlist_835175_495624_368133";
                final Playlist.Expander trackExpander = playlistExpander.addTracks(this,
                        R.array.Audio368133_track_files,
                        R.array.Audio368133_track_titles,
                        R.array.Audio368133_track_descriptions,
                        R.array.Audio368133_track_types);
                trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.activityClassName = getClass().getName();
                playlist = trackExpander.build();
                refreshList();
            }
        }
        else
        {
            // After a recreation the flags already came from the bundle; only a fresh start reads
            // the resources again.
            if (savedInstanceState == null)
            {
                final boolean expandable = Playlist.isExpandable(this,
                        R.array.Audio368133_track_types,
                        R.array.Audio368133_track_files);
                playlistExpandable = expandable;
                needRefreshAction = expandable;
            }
            if (Audio368133_PlaylistManager.isExpanding(this))
                this.showRefreshProgress();
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd (this, (LinearLayout)findViewById (R.id.contentAdLayout));
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();
        // -1 derives the colors from the toolbar theme until onToolbarSwatchReady supplies real
        // ones.
        applyThemeColors(-1);
    }

    @Override
    protected void onToolbarSwatchReady (int color, int textColor)
    {
        // -1 means no swatch color, leaving the controls background unchanged; the text color
        // still drives applyThemeColors, where -1 means derive.
        if (color != -1)
        {
            toolbarColor = color;
            final LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(textColor);
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd (this, (LinearLayout)findViewById (R.id.contentAdLayout));
    }

    /**
     * Cancels a running info lookup before its result can reach a finished activity and drops the
     * service reference; unbinding already happened in onStop.
     */
    @Override
    protected void onDestroy()
    {
        if (currentTask != null)
        {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * The list position and current track are saved each time the activity leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle state)
    {
        super.onRestoreInstanceState(state);
    }

    /**
     * Marks that the instance is being kept across a configuration change; onPause clears it
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Writes the keys onCreate reads back. The dialog's scroll position is read from the live view
     * only while the info dialog is showing; otherwise the last stored value is saved as it
     * stands.
     */
    @Override
    public void onSaveInstanceState (Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null )
        {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Coming back from the stopped state with an expandable playlist, the manager's last status
     * decides: EXPANDED expands again, SAVED reloads with a 24-hour age limit, and any other
     * status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdHelper.onActivityRestart();
            final PlaylistStatus status = Audio368133_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Binds AudioService and AudioCacheService together, once per start, guarded by the two bind
     * flags, and registers each local receiver only if it isn't already registered; onStop undoes
     * both. The controls are refreshed at the end with whatever service reference is held.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if ( ! serviceBound && ! bindRequested )
        {
            bindRequested = true;
            final Intent startIntent = new Intent("com.evvezo.droid.karaoke.nike.ardila.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.evvezo.droid.karaoke.nike.ardila.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
            // Bound in the same guarded block as the player, so onStop unbinds both under one
            // check.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            final IntentFilter filter = new IntentFilter("com.evvezo.droid.karaoke.nike.ardila.broadcast.STATE_CHANGED");
            filter.addAction("com.evvezo.droid.karaoke.nike.ardila.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.evvezo.droid.karaoke.nike.ardila.broadcast.POSITION_CHANGED");
            filter.addAction("com.evvezo.droid.karaoke.nike.ardila.broadcast.TRACK_CHANGED");
            filter.addAction("com.evvezo.droid.karaoke.nike.ardila.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null)
        {
            final IntentFilter filter = new IntentFilter("com.evvezo.droid.karaoke.nike.ardila.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.evvezo.droid.karaoke.nike.ardila.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null)
        {
            final IntentFilter filter = new IntentFilter("com.evvezo.droid.karaoke.nike.ardila.Audio368133.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.evvezo.droid.karaoke.nike.ardila.Audio368133.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.evvezo.droid.karaoke.nike.ardila.Audio368133.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.evvezo.droid.karaoke.nike.ardila.Audio368133.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.evvezo.droid.karaoke.nike.ardila.Audio368133.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        updatePlaybackUi();
    }

    /**
     * Reconciles each playlist item's cache record with storage and playback in the background.
     * Downloaded flags are kept only while storage is available and the file exists, finished
     * downloads are flagged or reset, and queued downloads start when the network is up. Playback
     * statuses are set only while the service is bound. It returns whether anything changed, and
     * onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set by cacheConnection before execute; every field of the activity is read through it
         * from the background thread.
         */
        Audio368133 host;

        @Override
        protected final Object doInBackground (Object[] params)
        {
            boolean changed = false;
            if (host.playlist != null && host.cacheService != null)
            {
                final boolean storageAvailable = ConnectivityCheck.isStorageAvailable();
                final boolean networkAvailable = ConnectivityCheck.isNetworkAvailable();

                if (host.audioService != null)
                {
                    // When the service holds another playlist, the empty item stands in for the
                    // current item, so no item here matches it.
                    final boolean ours = host.playlist.isSamePlaylist(host.audioService.getPlaylist());
                    final AudioItem currentItem = ours ? host.audioService.getCurrentItem() : AudioItem.empty();
                    final int size = host.playlist.size();
                    // Stops early on cancel, so a cancelled run may leave only some items
                    // reconciled.
                    for (int i = 0; i < size && ! isCancelled(); ++i)
                    {
                        final AudioItem item = host.playlist.getItem(i);
                        if (item == null)
                            continue;
                        final String uri = item.uri;
                        final boolean isCurrentItem = item.isSameAs(currentItem);

                        // Items with no cache record skip reconciliation, but the current item
                        // still gets a playback status below.
                        if ( host.cacheService.isTracked(uri) )
                        {
                            final CacheItem cached = host.cacheService.getCacheItem(uri);
                            if (cached.cached)
                            {
                                // A downloaded flag survives only with storage and the cached file
                                // present. Otherwise it is cleared.
                                if ( ! (storageAvailable && host.isCachedFilePresent(cached.fileName)) )
                                {
                                    // We're either without storage or the file doesn't exist.
                                    host.cacheService.setDownloadedFlag(uri, false);
                                    changed = true;
                                }
                            }
                            else if (cached.status == CacheItem.Status.DOWNLOADED)
                            {
                                // The download has finished.
                                if ( storageAvailable && host.isCachedFilePresent(cached.fileName) )
                                    host.cacheService.setDownloadedFlag(uri, true);
                                else
                                    host.cacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                changed = true;
                            }
                            // Read from the record fetched before the updates above, so a change
                            // made earlier in this pass doesn't affect the checks below.
                            final CacheItem.Status itemStatus = cached.status;
                            // Queued items start downloading only while the network is available,
                            // and only if they are cacheable and not streams. A PLAYING or
                            // STREAMING record goes back to STOPPED once its track is no longer
                            // the current one of this playlist.
                            if (networkAvailable && itemStatus == CacheItem.Status.QUEUED)
                            {
                                if (item.isCacheable() && ! item.type.isLiveStream())
                                    host.cacheService.downloadFile(item.uri);
                            }
                            else if ( (itemStatus == CacheItem.Status.PLAYING ||
                                    itemStatus == CacheItem.Status.STREAMING) &&
                                    (! ours || ! isCurrentItem) )
                            {
                                // No longer playing.
                                host.cacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
                                changed = true;
                            }
                        }
                        // The current item of this playlist is marked STREAMING or PLAYING while
                        // the service plays and PAUSED while paused; in any other state its status
                        // is left as it is.
                        if (ours && isCurrentItem)
                        {
                            if ( host.audioService.isPlaying() )
                            {
                                host.cacheService.setItemStatus(uri, host.audioService.isStreaming() ?
                                        CacheItem.Status.STREAMING :
                                        CacheItem.Status.PLAYING);
                                changed = true;
                            }
                            else if ( host.audioService.isPaused() )
                            {
                                host.cacheService.setItemStatus(uri, CacheItem.Status.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the storage reconciliation runs; no playback statuses
                    // are set.
                    final int size = host.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i)
                    {
                        final AudioItem item = host.playlist.getItem(i);
                        if (item == null)
                            continue;
                        final String uri = item.uri;

                        if ( host.cacheService.isTracked(uri) )
                        {
                            final CacheItem cached = host.cacheService.getCacheItem(uri);
                            if (cached.cached)
                            {
                                // A consistent record is skipped with continue, so it does not set
                                // changed.
                                if ( storageAvailable && host.isCachedFilePresent(cached.fileName) )
                                    continue;
                                // We're either without storage or the file doesn't exist.
                                host.cacheService.setDownloadedFlag(uri, false);
                            }
                            else
                            {
                                if (cached.status != CacheItem.Status.DOWNLOADED)
                                    continue;
                                // The download has finished.
                                if ( storageAvailable && host.isCachedFilePresent(cached.fileName) )
                                    host.cacheService.setDownloadedFlag(uri, true);
                                else
                                    host.cacheService.setItemStatus(uri, CacheItem.Status.NONE);
                            }
                            // Reached only after one of the updates above, so changed counts
                            // actual changes.
                            changed = true;
                        }
                    }
                }
            }

            return changed;
        }

        /**
         * AsyncTask calls onCancelled instead of onPostExecute after a cancel, and this one does
         * nothing, so a cancelled run never redraws the list.
         */
        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute (Object result)
        {
            // doInBackground returns a boxed Boolean, so the cast always succeeds.
            final Boolean changed =(Boolean)result;
            if ( ! isCancelled() && changed && host.recyclerView != null )
            {
                final RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Receives the results of load, expand and save requests. The playlist itself is not in the
     * broadcast; it is collected with Audio368133_PlaylistManager.getCurrentPlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.evvezo.droid.karaoke.nike.ardila.Audio368133.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist is replaced: true when the service has no playlist
                // or holds the one this activity showed until now.
                final boolean ours =
                        audioService != null &&
                                (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                final Playlist.RepeatMode repeat = getRepeatMode();
                final Playlist.ShuffleMode sort = getShuffleMode();
                final Playlist newPlaylist = Audio368133_PlaylistManager.getCurrentPlaylist();
                // A null result leaves the current list and controls as they were.
                if (newPlaylist == null)
                    return;
                playlist = newPlaylist;
                // The stored shuffle and repeat choices override whatever modes the loaded list
                // carried.
                playlist.repeatMode = repeat;
                playlist.shuffleMode = sort;
                syncServicePlaylist(playlist);

                refreshList();
                updateModeIcons();
                // The loaded list is written back to the file right away.
                savePlaylist();
                if (ours)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                }
                updatePlaybackUi();
                if (audioService != null && isOurPlaylistPlaying()
                        && audioService.getState() == AudioService.State.Paused)
                    startTitleBlink();
            }
            else if ("com.evvezo.droid.karaoke.nike.ardila.Audio368133.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // We tried to load a saved playlist, but it wasn't available.
                // Expand the default one and start from scratch.
                expandPlaylist();
            }
            else if ("com.evvezo.droid.karaoke.nike.ardila.Audio368133.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // The expanded list is installed like a loaded one, but is not saved here, since
                // the expand request asked the manager to save. The spinner is hidden even when no
                // list came back.
                final boolean ours =
                        audioService != null &&
                                (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                final Playlist.RepeatMode repeat = getRepeatMode();
                final Playlist.ShuffleMode sort = getShuffleMode();
                final Playlist newPlaylist = Audio368133_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = sort;
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateModeIcons();
                    if (ours)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshProgress();
            }
            else if ("com.evvezo.droid.karaoke.nike.ardila.Audio368133.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.evvezo.droid.karaoke.nike.ardila.Audio368133.PlaylistManager.broadcast.ERROR".equals(action))
            {
                final String statusString = intent.getStringExtra("com.evvezo.droid.karaoke.nike.ardila.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // valueOf throws for a status name that is not a PlaylistStatus constant; only
                    // ERROR_EXPANDING needs the spinner hidden, and loading or saving errors
                    // change nothing on screen.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR replies of SetRingtoneService; both
     * branches are empty, so the replies change nothing on screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive (Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.evvezo.droid.karaoke.nike.ardila.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.evvezo.droid.karaoke.nike.ardila.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Checks the radio entries of the shuffle and repeat submenus from the stored modes each time
     * the menu is prepared; a repeat mode other than ONE_TRACK or ALL_TRACKS checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu (Menu menu)
    {
        MenuItem item = menu.findItem (R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu ();
            if (subMenu != null)
            {
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final int checked = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = subMenu.findItem (checked);
                if (item != null)
                    item.setChecked (true);
            }
        }

        item = menu.findItem (R.id.repeat_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu ();
            if (subMenu != null)
            {
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                int checked = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        checked = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checked = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = subMenu.findItem (checked);
                if (item != null)
                    item.setChecked (true);
            }
        }

        return super.onPrepareOptionsMenu (menu);
    }

    /**
     * Turns AudioService broadcasts into UI updates, but drops every broadcast while the service
     * doesn't hold this playlist. State changes switch the buttons, title, time and blink;
     * position, now-playing text and error broadcasts update the bar and title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive (Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ( ! isOurPlaylistPlaying() )
                return;

            if ("com.evvezo.droid.karaoke.nike.ardila.broadcast.STATE_CHANGED".equals(action))
            {
                final String stateStr = intent.getStringExtra("com.evvezo.droid.karaoke.nike.ardila.extra.STATE");
                intent.getIntExtra("com.evvezo.droid.karaoke.nike.ardila.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws if the state extra is missing or names no constant.
                final AudioService.State playState = AudioService.State.valueOf(stateStr);
                switch (playState)
                {
                    // Preparing already shows the pause button and resets the time to zero.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayButtons(true);
                        toggleTitleBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    // The seek bar is looked up again if onStop cleared it; a real title is
                    // blanked, while the no_track placeholder is kept.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayButtons(false);
                        toggleTitleBlink();
                        if (statusText != null && ! statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    // updatePlaybackUi refills the controls and restarts the progress updater
                    // before the blink stops.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayButtons(true);
                        toggleTitleBlink();
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        startTitleBlink();
                        break;
                    default:
                        break;
                }
                // Row states in the list follow the player, so every state change redraws the
                // list.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.evvezo.droid.karaoke.nike.ardila.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    final int position = intent.getIntExtra("com.evvezo.droid.karaoke.nike.ardila.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.evvezo.droid.karaoke.nike.ardila.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // An empty text becomes the no_track placeholder. A stopped service blanks a real
                // title instead of showing the new text.
                String titleText = intent.getStringExtra("com.evvezo.droid.karaoke.nike.ardila.extra.NOW_PLAYING_TEXT");
                if (titleText == null || titleText.length() == 0)
                    titleText = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.State.Stopped)
                {
                    if (statusText != null && ! statusText.equals(getString(R.string.no_track)))
                        titleText = "";
                }
                setTrackTitle(titleText);
            }
            else if ("com.evvezo.droid.karaoke.nike.ardila.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.evvezo.droid.karaoke.nike.ardila.broadcast.ERROR".equals(action))
            {
                final String titleText = intent.getStringExtra("com.evvezo.droid.karaoke.nike.ardila.extra.ERROR_MESSAGE");
                if (titleText != null)
                    setTrackTitle(titleText);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive (Context context, Intent intent)
        {
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * sync task, unbinds both services, and unregisters the receivers. Cached views are dropped so
     * the next start looks them up again.
     */
    @Override
    protected void onStop()
    {
        super.onStop ();
        if (playlistExpandable && ! Audio368133_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || bindRequested)
        {
            unbindService(playerConnection);
            unbindService(cacheConnection);
            cacheBound = false;
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // A null seekBar also ends the progressUpdater chain at its next tick.
        titleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * Creates the managed dialogs: 3 is the "getting track info" progress dialog and 2 the track
     * info dialog built on trackInfoView. The activity calls this once per id until removeDialog
     * drops the dialog, and calls onPrepareDialog before each show, which is where the content and
     * lookups happen.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        final LayoutInflater inflater;
        switch (id)
        {
            case 3:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                final DialogInterface.OnCancelListener onCancelListener =
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                // Cancelling while a lookup runs stops it and removes the dialog,
                                // so the next showDialog(3) creates a new one.
                                if (currentTask != null)
                                {
                                    currentTask.cancel(true);
                                    currentTask = null;
                                    pendingItem = null;
                                    removeDialog(3);
                                }
                            }
                        };
                progressDialog.setOnCancelListener(onCancelListener);
                dialog = progressDialog;
                break;

            case 2:
                inflater = LayoutInflater.from(this);
                // The field keeps this view so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                final DialogInterface.OnClickListener quietListener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // OK and cancel both clear the flag, so a closed dialog is not
                                // restored after rotation.
                                showingTrackInfo = false;
                            }
                        };
                final DialogInterface.OnCancelListener quietCancel =
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        };
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, quietListener)
                        .setOnCancelListener(quietCancel)
                        .create();
                break;

            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case 2:
            {
                // Fills the dialog only while it is meant to be showing and its view exists.
                if ( ! showingTrackInfo || trackInfoView == null )
                    break;

                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    String title = trackInfoTitle;
                    if (title == null || title.length() == 0)
                        title = getString(R.string.track_has_no_title);
                    titleText.setText(title);
                }

                // Each section, made of heading, divider line and text, is shown only when its
                // string is non-empty and hidden entirely otherwise; album, year, the stream
                // statistics and the description repeat this pattern below.
                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // This is how you can run a scroll method within an existing layout.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // The saved position is applied after layout: 0 for newly
                                    // shown info, the restored value after rotation. It is
                                    // restored only when a description is shown.
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
                break;
            }

            case 3:
            {
                // Starts the lookup for pendingItem. Without an item it posts the error runnable.
                // A live stream gets a metadata task unless its uri matches lastBadHtml, in which
                // case empty info is shown at once. An asset file gets an artwork task on its file
                // descriptor, any other item a lyrics task on its uri. Results come back through
                // the listener objects built with this activity.
                final AudioItem item = pendingItem;
                if (item == null)
                {
                    if (handler != null)
                    {
                        handler.post(new Audio368133ErrorRunnable(this));
                    }
                    return;
                }

                if (item.type.isLiveStream())
                {
                    // Don't try to get stream info for HTML pages for which we've already shown "unknown".
                    if (hasNewHtml(item.uri))
                    {
                        pendingItem = item;
                        final MetadataTask metadataLookup = new MetadataTask(new Audio368133MetadataListener(this, item));
                        currentTask = metadataLookup;
                        metadataLookup.execute(new String[]{item.uri});
                    }
                    else
                        showTrackInfo(item, StreamInfo.empty());
                    return;
                }

                pendingItem = item;
                final TrackInfoCallback tagsListener = new Audio368133TrackInfoCallback(this, item);
                if (item.isAsset())
                {
                    final ArtworkTask artworkTask = new ArtworkTask(tagsListener);
                    currentTask = artworkTask;
                    try
                    {
                        final String fileUri = item.uri;
                        final String folderName = playlist != null ? playlist.folder : null;
                        // The playlist folder prefixes the asset path, for example folder "music"
                        // and uri "a.mp3" give "music/a.mp3"; a null or empty folder leaves the
                        // uri as it is.
                        final String trackPath = folderName != null && ! "".equals(folderName) ?
                                folderName + "/" + fileUri :
                                fileUri;
                        artworkTask.execute(new AssetFileDescriptor[]{getAssets().openFd(trackPath)});
                    }
                    catch (IOException e)
                    {
                        // When the asset can't be opened, the pending lookup is dropped and the
                        // fallback runnable is posted instead.
                        e.printStackTrace();
                        currentTask = null;
                        pendingItem = null;
                        if (handler != null)
                        {
                            handler.post(new Audio368133FallbackRunnable(this, item));
                        }
                    }
                    return;
                }

                final LyricsTask lyricsTask = new LyricsTask(tagsListener);
                currentTask = lyricsTask;
                lyricsTask.execute(new String[]{item.uri});
                break;
            }
        }
    }

    /**
     * Handles the player control buttons. Play hands this playlist to the service and starts at
     * its current index, or 0 without a playlist. Prev and next send service actions only while
     * the service holds this playlist; otherwise they just move the playlist's selection and
     * redraw the list without playing. Shuffle toggles between two modes, and repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View v)
    {
        if (v == null)
            return;
        final int id = v.getId();
        if (id == R.id.play)
        {
            if (audioService == null)
                return;
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            final String playAction = audioService.getPlayAction();
            final Intent intent = new Intent(playAction, null, this, audioService.getClass());
            final int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
            intent.putExtra("com.evvezo.droid.karaoke.nike.ardila.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.evvezo.droid.karaoke.nike.ardila.extra.PLAYER_TYPE", 0);
            startService(intent);
            getEventName();
            getActivityTitleForAnalytics();
        }
        else if (id == R.id.pause)
        {
            if (audioService == null)
                return;
            final String action = audioService.getPauseAction();
            final Intent intent = new Intent(action, null, this, audioService.getClass());
            startService (intent);
        }
        else if (id == R.id.stop)
        {
            if ( audioService == null )
                return;
            final String action = audioService.getStopAction();
            final Intent intent = new Intent (action, null, this, audioService.getClass());
            startService (intent);
        }
        else if (id == R.id.prev)
        {
            if ( isOurPlaylistPlaying() )
            {
                final String action = audioService.getPrevAction();
                final Intent intent = new Intent(action, null, this, audioService.getClass());
                startService (intent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.previous ();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            if ( isOurPlaylistPlaying() )
            {
                final String action = audioService.getNextAction();
                final Intent intent = new Intent(action, null, this, audioService.getClass());
                startService (intent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            final Playlist.ShuffleMode oldMode = getShuffleMode();
            if (oldMode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                final String msg = getString(R.string.audio_shuffle_is_on);
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, msg);
            }
            else
            {
                final String msg = getString(R.string.audio_shuffle_is_off);
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, msg);
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            final Playlist.RepeatMode oldMode = getRepeatMode();
            switch (oldMode)
            {
                case OFF:
                {
                    final String msg = getString(R.string.repeating_current_song);
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, msg);
                    break;
                }
                case ONE_TRACK:
                {
                    final String msg = getString(R.string.repeating_all_songs);
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, msg);
                    break;
                }
                case ALL_TRACKS:
                {
                    final String msg = getString(R.string.repeat_is_off);
                    setRepeatMode(Playlist.RepeatMode.OFF, msg);
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Each entry's group id encodes its action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
     * share), and its item id is the track position, which onContextItemSelected reads back. The
     * ringtone entry also needs telephony. AudioListAdapter adds the cache entries, and an invalid
     * position adds nothing.
     */
    @Override
    public void onCreateTrackContextMenu (ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            final AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (ringtoneEnabled && hasTelephony())
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            AudioListAdapter.addCacheMenuItems(menu, position, item, playlist, audioService, cacheService != null);
        }
    }

    /**
     * The menu items carry the action in their group id and the track position in their item id;
     * see onCreateTrackContextMenu. Cases that return early skip the analytics calls at the end. Those
     * that break, which are 11, 14 and 15, reach them.
     */
    @Override
    public boolean onContextItemSelected (MenuItem menuItem)
    {
        final int id = menuItem.getItemId();
        // An item id of -1 carries no track position and goes to the base class.
        if (id == -1)
            return super.onContextItemSelected(menuItem);
        final int groupId = menuItem.getGroupId();

        // Only shows the progress dialog; its onPrepareDialog reads pendingItem and starts the
        // lookup.
        if (groupId == 6)
        {
            if (playlist != null)
            {
                final AudioItem audioItem = playlist.getItem(id);
                if (audioItem != null)
                {
                    audioItem.type.isLiveStream();
                    pendingItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }

        Intent intent = null;
        switch (groupId)
        {
            // Setting a sound first needs the write-settings grant, then the storage permission;
            // each step continues the chain when its grant arrives.
            case 1:
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                        checkStoragePermission(1, id);
                    else
                        requestWriteSettingsPermission(1, id);
                }
                return true;

            case 2:
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                        checkStoragePermission(2, id);
                    else
                        requestWriteSettingsPermission(2, id);
                }
                return true;

            case 3:
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                        checkStoragePermission(3, id);
                    else
                        requestWriteSettingsPermission(3, id);
                }
                return true;

            // Shares the label built for the selected item as plain text, showing a toast when the
            // playlist or the item is missing.
            case 4:
                if (shareEnabled)
                {
                    if (playlist != null)
                    {
                        final AudioItem selectedItem = playlist.getItem(id);
                        if (selectedItem != null)
                        {
                            String trackLabel = buildTrackLabel(selectedItem);
                            if (trackLabel.length() == 0)
                                trackLabel = getString(R.string.listening_to, AppInfo.getAppName(this, appLabelRes));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, trackLabel);
                        }
                        else
                            Toast.makeText(this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG)
                                .show();
                    }
                    else
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG)
                                .show();
                    if (intent != null)
                        startActivity(intent);
                }
                return true;

            // Play-and-cache: builds a PLAY intent for the service with the track index, playlist
            // id, manager prefix, title and a pending intent that reloads the saved playlist. The
            // cache service receives it wrapped as a pending intent to fire once the download is
            // ready. The two pending intents use separate RequestCodes.next values; without a
            // bound cache service a DOWNLOAD intent with AUTOPLAY carries it instead.
            case 11:
            {
                if (playlist == null)
                    return true;
                final AudioItem playAndCacheItem = playlist.getItem(id);
                // Live streams and items that aren't cacheable are skipped without a message.
                if (playAndCacheItem == null || ! playAndCacheItem.isCacheable() || playAndCacheItem.type.isLiveStream())
                    return true;
                final int requestId = RequestCodes.next();
                final Playlist autoPlayPlaylist = playlist;
                final String autoPlayTitle = playAndCacheItem.title;
                final Intent autoPlayIntent = new Intent("com.evvezo.droid.karaoke.nike.ardila.audio.action.PLAY", null, this, AudioService.class);
                autoPlayIntent.putExtra("com.evvezo.droid.karaoke.nike.ardila.extra.TRACK_INDEX", id);
                autoPlayIntent.putExtra("com.evvezo.droid.karaoke.nike.ardila.extra.PLAYER_TYPE", 0);
                if (autoPlayPlaylist != null)
                    autoPlayIntent.putExtra("com.evvezo.droid.karaoke.nike.ardila.extra.PLAYLIST_ID", autoPlayPlaylist.id);
                autoPlayIntent.putExtra(
                        "com.evvezo.droid.karaoke.nike.ardila.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio368133_PlaylistManager.getActionPrefix());
                if (autoPlayTitle != null && ! autoPlayTitle.isEmpty())
                    autoPlayIntent.putExtra("com.evvezo.droid.karaoke.nike.ardila.extra.TITLE", autoPlayTitle);
                final Intent loadPlaylistIntent = Audio368133_PlaylistManager.createLoadIntent(
                        this,
                        "Audio368133_playlist.json");
                final int loadRequestId = RequestCodes.next();
                final PendingIntent loadPlaylistPendingIntent =
                        PendingIntent.getService(this, loadRequestId, loadPlaylistIntent, 0);
                autoPlayIntent.putExtra("com.evvezo.droid.karaoke.nike.ardila.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPendingIntent);
                final PendingIntent playAndCachePendingIntent =
                        PendingIntent.getService(this, requestId, autoPlayIntent, 0);
                if (playAndCachePendingIntent == null)
                {
                    Toast.makeText(this,
                            R.string.error_unable_to_start_audio_service,
                            Toast.LENGTH_LONG)
                            .show();
                    return true;
                }
                if (cacheService != null)
                    cacheService.download(playAndCacheItem.uri, false, true, playAndCachePendingIntent);
                else
                {
                    final Intent cacheAndPlayIntent = new Intent(
                            "com.evvezo.droid.karaoke.nike.ardila.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    cacheAndPlayIntent.putExtra("com.evvezo.droid.karaoke.nike.ardila.extra.FROM_URI", playAndCacheItem.uri);
                    cacheAndPlayIntent.putExtra("com.evvezo.droid.karaoke.nike.ardila.extra.AUTOPLAY", true);
                    cacheAndPlayIntent.putExtra("com.evvezo.droid.karaoke.nike.ardila.extra.AUTOPLAY_INTENT", playAndCachePendingIntent);
                    startService(cacheAndPlayIntent);
                }
                break;
            }

            // Download only: the bound cache service is called directly, otherwise a DOWNLOAD
            // intent with AUTOPLAY false is sent.
            case 12:
            {
                if (playlist == null)
                    return true;
                final AudioItem selectedItem = playlist.getItem(id);
                if (selectedItem == null || ! selectedItem.isCacheable() || selectedItem.type.isLiveStream())
                    return true;
                if (cacheService != null)
                    cacheService.downloadFile(selectedItem.uri);
                else
                {
                    intent = new Intent("com.evvezo.droid.karaoke.nike.ardila.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.evvezo.droid.karaoke.nike.ardila.extra.FROM_URI", selectedItem.uri);
                    intent.putExtra("com.evvezo.droid.karaoke.nike.ardila.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            }

            // Cancelling a download needs the bound cache service; without it nothing happens.
            case 13:
            {
                if (playlist != null && cacheService != null)
                {
                    final AudioItem cancelItem = playlist.getItem(id);
                    if (cancelItem != null)
                        cacheService.cancelDownload(cancelItem.uri);
                }
                return true;
            }

            case 14:
            case 15:
                playTrackAt(id);
                break;

            // Pause and stop (17) act only when the service holds this playlist and the chosen row
            // is its current track.
            case 16:
            {
                if ( audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(id) )
                {
                    audioService.startIndex = 0;
                    audioService.setResumeRequested(false);
                    final String action = audioService.getPauseAction();
                    intent = new Intent (action, null, this, audioService.getClass());
                    startService (intent);
                }
                return true;
            }

            case 17:
            {
                if ( audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(id) )
                {
                    audioService.startIndex = 0;
                    audioService.setResumeRequested(false);
                    final String action = audioService.getStopAction();
                    intent = new Intent (action, null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            }

            // Restart from the beginning: the current track of this playlist is sought to 0, and
            // the stored progress for that row is reset when the cache service is bound, for the
            // current track or any other; the list redraws only if something changed.
            case 18:
            {
                if ( audioService != null && playlist != null )
                {
                    final boolean ours =
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(id);
                    boolean refresh = false;
                    if ( ours )
                    {
                        audioService.startIndex = 0;
                        audioService.setResumeRequested(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                            cacheService.updateProgress(playlist.getUri(id), 0);
                        refresh = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.updateProgress(playlist.getUri(id), 0);
                        refresh = true;
                    }
                    if (refresh)
                    {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                return true;
            }

            // Deletes the cached copy through the bound service, or else with a DELETE intent.
            case 19:
            {
                if (playlist != null)
                {
                    final AudioItem selectedClearItem = playlist.getItem(id);
                    if (selectedClearItem != null)
                    {
                        if (cacheService != null)
                            cacheService.deleteCache(selectedClearItem.uri);
                        else
                        {
                            intent = new Intent("com.evvezo.droid.karaoke.nike.ardila.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.evvezo.droid.karaoke.nike.ardila.extra.FROM_URI", selectedClearItem.uri);
                            startService(intent);
                        }
                    }
                }
                return true;
            }

            default:
                return super.onContextItemSelected (menuItem);
        }
        getEventName();
        getActivityTitleForAnalytics();
        return true;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio368133_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * Request code 50 is the settings screen opened by requestWriteSettingsPermission. The grant
     * is judged by canWriteSettings, not by resultCode; granted continues with the pending storage
     * step, otherwise the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    checkStoragePermission(pendingRequestCode, pendingTrackIndex);
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 are the media types stored by checkStoragePermission. An empty
     * grantResults, as when the request is interrupted, counts as a denial. The pending values are
     * cleared afterwards for every code, including those passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    trySetMedia(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    trySetMedia(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    trySetMedia(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Handles the options menu. Shuffle choices set handled to false so the base class sees them
     * too, and repeat choices need a playlist. A null message means no toast for either. Share
     * prefers the service's now-playing text and shareable uri, then the playlist's current item,
     * then the app name.
     */
    @Override
    public boolean onOptionsItemSelected (MenuItem item)
    {
        String message = null;
        boolean handled = true;
        switch (item.getItemId())
        {
            case R.id.stop:
                if (audioService != null)
                {
                    final String action = audioService.getStopAction();
                    final Intent intent = new Intent (action, null, this, audioService.getClass());
                    startService (intent);
                }
                break;

            case R.id.refresh:
            {
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case R.id.goto_current_track:
            {
                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG)
                        .show();
                break;
            }

            case R.id.shuffle_mode_off:
            case R.id.shuffle_mode_on:
            {
                final Playlist.ShuffleMode mode = item.getItemId() == R.id.shuffle_mode_off ?
                        Playlist.ShuffleMode.SEQUENTIAL : Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, message);
                handled = false;
                break;
            }

            case R.id.repeat_mode_off:
            case R.id.repeat_mode_all:
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    final int itemId = item.getItemId();
                    if (itemId == R.id.repeat_mode_single)
                        mode = Playlist.RepeatMode.ONE_TRACK;
                    else if (itemId == R.id.repeat_mode_all)
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, message);
                }
                else
                    handled = false;
                break;

            case R.id.share:
            {
                String trackTitle = "";
                if (audioService != null && audioService.hasTrack())
                {
                    final String curTitle = audioService.getNowPlayingText();
                    if (curTitle != null && curTitle.length() > 0 && ! curTitle.equals(getString(R.string.no_track)))
                        trackTitle = getString(R.string.listening_to, curTitle);
                    final AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUriShareable())
                    {
                        if (trackTitle.length() > 0)
                            trackTitle += " ";
                        trackTitle += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                    trackTitle = buildTrackLabel(playlist.getCurrentItem());
                if (trackTitle.length() == 0)
                    trackTitle = getString(R.string.listening_to, AppInfo.getAppName(this, appLabelRes));
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                startActivity(intent);
                break;
            }

            default:
                handled = false;
        }

        // handled true skips the base class; otherwise its result is returned.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The names of possible parent activities come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }
}
