/*
 * Shows one audio playlist in a RecyclerView with a player bar (play, pause, previous, next,
 * shuffle, repeat, seek bar, current and total time, track title) that drives a bound
 * AudioService. onStart binds AudioService and AudioCacheService and registers three local
 * broadcast receivers, and onStop saves, unbinds and unregisters them, so the shared fields
 * audioService, cacheService and playlist are only live between those two calls. The playlist is
 * either built at once from resource arrays in onCreate or loaded or expanded by
 * Audio368109_PlaylistManager, whose broadcasts come back through PlaylistManagerReceiver and swap
 * in the new Playlist. Most transport actions reach the service only while
 * isPlayingCurrentPlaylist holds; otherwise they change only the local playlist and the list.
 * Per-track context menus start ringtone setting behind permission checks, sharing, a track info
 * dialog filled by background tasks, and cache downloads.
 */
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
 * The activity is the click listener for every player button, and it is the adapter's
 * TrackSelectListener and ContextMenuCreator, so row taps arrive in onTrackSelected and row
 * long-presses arrive in onCreateTrackContextMenu.
 */
public class Audio368109 extends AndromoActivity implements 
	View.OnClickListener,
	AudioListAdapter.TrackSelectListener,
	AudioListAdapter.ContextMenuCreator {

	/**
	 * Static, so one checker serves every instance of this activity; isParentReachable asks it
	 * about the "material" parent.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static boolean enabled = true;

    /**
     * Lowercases "Audio" and appends "_event", so the result is "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_" + "event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio368109_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }
	
    @Override
    protected boolean isToolbarEnabled() {
	    return true;
    }
	
    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from the string array resource activity_000_classes
        // rather than being hard-coded here.
        return getResources().getStringArray(R.array.activity_000_classes);
    }
	
    @Override
    protected boolean isParentReachable() {
	    return parentChecker.isReachable(this, "material");
    }
	
    /**
     * The last text passed to setTrackTitle, kept even when the title view is missing. Several
     * places compare it with the no_track string to decide whether a real title is showing, and it
     * is saved and restored across recreation.
     */
    private String statusText;
	
    /**
     * Set from the binder in playlistConnection and cleared in onDestroy; it stays null until the
     * bind completes, which is why each use checks for null first.
     */
    private AudioService audioService;
	
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
	
    /**
     * Holds the toolbar refresh entry only while needRefreshAction is true; startRefresh and
     * stopRefresh swap a progress action view in and out of it.
     */
    private MenuItem refreshItem;
    /**
     * Set when startRefresh runs before the options menu exists, so onCreateOptionsMenu can start
     * the progress view once refreshItem is available; saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * True when the playlist comes from the playlist manager, which keeps the refresh menu entry;
     * otherwise onCreateOptionsMenu removes it.
     */
    private boolean needRefreshAction;
	
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
	
    /**
     * The playlist shown in the list. It can be a different instance from the service's playlist
     * even when isSamePlaylist says they match, which is why syncServicePlaylist copies index and
     * state across.
     */
    private Playlist playlist;
    /**
     * When true, a bound service with no auto-play request starts track 0 from playlistConnection
     * or refreshAdapter, after which the flag is cleared.
     */
    private boolean needsPlaylistRefresh;
    /**
     * True when tracks come from the playlist manager; onRestart reloads or re-expands and onStop
     * saves only in that case.
     */
    private boolean playlistExpandable;
	
    /**
     * Set while the activity hands over its non-configuration instance and reset in onPause.
     */
    private boolean retainingConfig;
	
    /**
     * Registered in onStart for the two SetRingtoneService result actions; it sorts the received
     * action into the success and error cases.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
	
	    @Override
	    public void onReceive(Context context, Intent intent) {
		    String action = intent.getAction();
		    boolean success = "com.evvezo.droid.karaoke.nike.ardila.SetRingtoneService.RINGTONE_SET".equals(action);
		    boolean error = "com.evvezo.droid.karaoke.nike.ardila.SetRingtoneService.ERROR".equals(action);
	    }
    }
	
    /**
     * Applies results from Audio368109_PlaylistManager. Loaded and expanded playlists replace the
     * shown playlist, keep the user's shuffle and repeat modes, and are offered to the service; a
     * failed load falls back to expanding; an expansion error ends the refresh indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
	
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        boolean playlistLoaded = "com.evvezo.droid.karaoke.nike.ardila.Audio368109.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
	        boolean playlistNotLoaded = "com.evvezo.droid.karaoke.nike.ardila.Audio368109.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action);
	        boolean playlistSaved = "com.evvezo.droid.karaoke.nike.ardila.Audio368109.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action);
	        boolean playlistExpanded = "com.evvezo.droid.karaoke.nike.ardila.Audio368109.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action);
	        boolean error = "com.evvezo.droid.karaoke.nike.ardila.Audio368109.PlaylistManager.broadcast.ERROR".equals(action);
	        boolean playerHasPlaylist;
	        Playlist.RepeatMode repeatMode;
	        Playlist.ShuffleMode shuffleMode;
	        if (playlistLoaded) {
	            // Computed before the playlist field is replaced, because it compares the
	            // service's playlist with the one shown so far: true when the service is bound and
	            // either has no playlist or is playing the shown one.
	            playerHasPlaylist = (
	                audioService != null &&
	                (audioService.getPlaylist() == null ||
	                 audioService.getPlaylist().isSamePlaylist(playlist))
	            );
	            // Modes are read from preferences before the swap and written into the new
	            // playlist, so the loaded file cannot override what the user last chose.
	            repeatMode = getRepeatMode();
	            shuffleMode = getShuffleMode();
	            Playlist loadedPlaylist = Audio368109_PlaylistManager.getCurrentPlaylist();
	            if (loadedPlaylist != null) {
	                playlist = loadedPlaylist;
	                playlist.repeatMode = repeatMode;
	                playlist.shuffleMode = shuffleMode;
	                // Syncing before refreshAdapter means the current index and player state
	                // copied from the service are already in place when the rows are bound.
	                syncServicePlaylist(playlist);
	                refreshAdapter();
	                setShuffleIcon(getShuffleMode());
	                setRepeatIcon(getRepeatMode());
	                // Only the load branch writes the playlist back; the expand branch does not
	                // need to, because expandPlaylist asks the manager to save after expanding.
	                savePlaylistState();
	
	                // The new instance goes to the service only when the service had none or was
	                // on the same playlist, so a different playlist playing in the service is left
	                // alone.
	                if (playerHasPlaylist) {
	                    audioService.setPlaylist(playlist);
	                    audioService.startIndex = 0;
	                }
	                updateControls();
	
	                // Restores the pause blink of the time text when the service is paused on this
	                // playlist, matching the Paused case of AudioServiceReceiver.
	                if (audioService != null && isPlayingCurrentPlaylist()) {
	                    if (audioService.getState() == AudioService.State.Paused) {
	                        if (blinkController != null) {
	                            blinkController.start();
	                        }
	                    }
	                }
	            }
	        }
	        else if (playlistNotLoaded) {
	            // A load that finds nothing usable falls back to building the playlist from the
	            // resource arrays; expandPlaylist also turns on the refresh indicator until
	            // PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
	            expandPlaylist();
	        }
	        else if (playlistExpanded) {
	            // Same handover as the loaded branch, but without savePlaylistState and
	            // updateControls.
	            playerHasPlaylist = (
	                audioService != null &&
	                (audioService.getPlaylist() == null ||
	                 audioService.getPlaylist().isSamePlaylist(playlist))
	            );
	            repeatMode = getRepeatMode();
	            shuffleMode = getShuffleMode();
	            Playlist expandedPlaylist = Audio368109_PlaylistManager.getCurrentPlaylist();
	            if (expandedPlaylist != null) {
	                playlist = expandedPlaylist;
	                playlist.repeatMode = repeatMode;
	                playlist.shuffleMode = shuffleMode;
	                syncServicePlaylist(playlist);
	                refreshAdapter();
	                setShuffleIcon(getShuffleMode());
	                setRepeatIcon(getRepeatMode());
	
	                if (playerHasPlaylist) {
	                    audioService.setPlaylist(playlist);
	                    audioService.startIndex = 0;
	                }
	            }
	            // Runs whether or not the manager had a playlist, so every expanded broadcast ends
	            // the refresh indicator.
	            stopRefresh();
	        }
	        else if (playlistSaved) {
	        }
	        else if (error) {
	            // The STATUS extra holds a PlaylistStatus name; valueOf throws
	            // IllegalArgumentException for an unknown name. Of the three statuses, only
	            // ERROR_EXPANDING changes anything here: it ends the refresh indicator.
	            String statusString = intent.getStringExtra("com.evvezo.droid.karaoke.nike.ardila.PlaylistManager.extra.STATUS");
	            if (statusString != null) {
	                PlaylistStatus status = PlaylistStatus.valueOf(statusString);
	                switch (status) {
	                case ERROR_SAVING:
	                    break;
	                case ERROR_LOADING:
	                    break;
	                case ERROR_EXPANDING:
	                    stopRefresh();
	                    break;
	                }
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
     * Mirrors AudioService broadcasts in the player bar: state changes switch buttons, blinking
     * and seek bar, position changes move the seek bar, text changes set the title, and errors
     * replace the title with the message.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
	
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        // The check comes before any action is looked at, so broadcasts about a playlist other
	        // than the shown one never touch the seek bar, buttons or title.
	        if (!isPlayingCurrentPlaylist()) {
	            return;
	        }
	        boolean stateChanged =
	            "com.evvezo.droid.karaoke.nike.ardila.broadcast.STATE_CHANGED".equals(action);
	        boolean positionChanged =
	            "com.evvezo.droid.karaoke.nike.ardila.broadcast.POSITION_CHANGED".equals(action);
	        boolean trackChanged =
	            "com.evvezo.droid.karaoke.nike.ardila.broadcast.TRACK_CHANGED".equals(action);
	        boolean nowPlayingTextChanged =
	            "com.evvezo.droid.karaoke.nike.ardila.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action);
	        boolean error =
	            "com.evvezo.droid.karaoke.nike.ardila.broadcast.ERROR".equals(action);
	
	        if (stateChanged) {
	            // The STATE extra is an AudioService.State name; a missing extra makes valueOf
	            // throw NullPointerException, and an unknown name throws IllegalArgumentException.
	            String stateString = intent.getStringExtra("com.evvezo.droid.karaoke.nike.ardila.extra.STATE");
	            intent.getIntExtra("com.evvezo.droid.karaoke.nike.ardila.extra.PLAYER_TYPE", 0);
	            AudioService.State state = AudioService.State.valueOf(stateString);
	            switch (state) {
	            // A new track is being prepared: show its now-playing text, show the pause button,
	            // stop any pause blink and reset the bar and time to zero before position updates
	            // arrive.
	            case Preparing:
	                if (audioService != null) {
	                    setTrackTitle(audioService.getNowPlayingText());
	                }
	                updatePlayPauseButtons(true);
	
	                stopBlink();

	                // Set the progress bar and current time to their initial values.
	                if (seekBar != null) {
	                    seekBar.setProgress(0);
	                }
	                setCurrentTime("0:00");
	                break;
	            // onStop clears seekBar, so a Stopped broadcast arriving with no cached view looks
	            // it up again before resetting it.
	            case Stopped:
	                if (seekBar == null) {
	                    seekBar = (SeekBar)findViewById(R.id.seekbar);
	                }
	
	                if (seekBar != null) {
	                    seekBar.setProgress(0);
	                }
	
	                setCurrentTime("0:00");
	
	                updatePlayPauseButtons(false);
	                
	                stopBlink();

	                // Remove the current track title in the toolbar.
	                if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
	                    setTrackTitle("");
	                }
	                break;
	            // updateControls reloads duration, position and title and starts the one-second
	            // progress updates; the blink is only for pause, so it is stopped.
	            case Playing:
	                updateControls();
	                updatePlayPauseButtons(true);
	                
	                stopBlink();
	                break;
	            // The pause button is hidden, and blinkController repeatedly toggles the
	            // current-time view to signal the pause until stopBlink is called by another
	            // state.
	            case Paused:
	                updatePlayPauseButtons(false);
	                
	                if (blinkController != null) {
	                    blinkController.start();
	                }
	                break;
	            default:
	                break;
	            }
	            // Every state change rebinds all rows so per-row state follows the service;
	            // recyclerView is assumed set, which onCreate does.
	            RecyclerView.Adapter adapter = recyclerView.getAdapter();
	            if (adapter != null) {
	                adapter.notifyDataSetChanged();
	            }
	        }
	        else if (positionChanged) {
	            if (seekBar != null) {
	                // A missing extra gives 0, which resets both the bar and the time text; the
	                // same value drives the bar and TimeFormatter, matching how updateControls
	                // sets the bar's maximum from getDuration.
	                int trackPosition = intent.getIntExtra("com.evvezo.droid.karaoke.nike.ardila.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(trackPosition);

                    setCurrentTime(TimeFormatter.format(trackPosition));
	            }
	        }
	        else if (nowPlayingTextChanged) {
	            // An empty or missing text becomes no_track. When the service is stopped and a
	            // real title is showing, the new text is replaced by an empty string, as in the
	            // Stopped case: statusText "Song A", state Stopped and text "Song B" give "".
	            String nowPlaying = intent.getStringExtra("com.evvezo.droid.karaoke.nike.ardila.extra.NOW_PLAYING_TEXT");
	            if (nowPlaying == null || nowPlaying.length() == 0) {
	                nowPlaying = getString(R.string.no_track);
	            }
	            else {
	                if (audioService != null &&
	                    audioService.getState() == AudioService.State.Stopped) {
	                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
	                        nowPlaying = "";
	                    }
	                }
	            }
	            setTrackTitle(nowPlaying);
	        }
	        else if (trackChanged) {
	        }
	        else if (error) {
	            // A null message leaves the current title in place; any other message replaces it.
	            String errorMessage = intent.getStringExtra("com.evvezo.droid.karaoke.nike.ardila.extra.ERROR_MESSAGE");
	            if (errorMessage != null) {
	                setTrackTitle(errorMessage);
	            }
	        }
	    }
    }

    /**
     * True only when the service is bound, a playlist is shown and isSamePlaylist matches it with
     * the service's playlist; transport buttons, seeking and most receivers rely on this check.
     */
    private boolean isPlayingCurrentPlaylist() {
	    return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Contents of the track info dialog. showTrackInfo fills them, onPrepareDialog copies them
     * into views, and onSaveInstanceState and onCreate carry them across recreation so the dialog
     * can reappear unchanged.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * The item whose info is being fetched. It is set before DIALOG_GETTING_TRACK_INFO is shown,
     * saved as a Parcelable, and a non-null value in onCreate marks the activity as returning.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info fetch; cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    private View trackInfoView;
    boolean showingTrackInfo;
    /**
     * Compared by isNewBadHtml and saved under the key "LastBad7Html"; volatile, so reads on any
     * thread see the latest write.
     */
    volatile String lastBadHtml;

    /**
     * Receives a finished fetch. It clears the task state at once, then posts the dialog work to
     * handler, which was created with the activity and so runs it on the main thread whatever
     * thread called this.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
	    trackInfoTask = null;
	    pendingTrackInfoItem = null;
	
	    if (handler != null) {
	        handler.post(new Runnable() {
		
	    	        @Override
	    	        public final void run() {
	    		        removeDialog(DIALOG_GETTING_TRACK_INFO);
	
	    		        String title;
	    		        String albumText, artistText, yearText, shoutcastText, descriptionText;
	    		        // StreamInfo.empty() is compared by reference, so the stream statistics
	    		        // section is built only for a real result.
	    		        if (info != null && info != StreamInfo.empty()) {
			
	    			        String newline = System.getProperty("line.separator");

	    			        title = item.title;
	    			        // The song title is appended after a blank line: item "Radio One" and
	    			        // song "Tune" give "Radio One", an empty line, then "Tune".
	    			        if (info.getSongTitle().length() > 0) {
	    				        title = item.title + newline + newline + info.getSongTitle();
	    			        }
	
	    			        // A status of 0 is shown as offline and any other value as online;
	    			        // listener counts, peak, maximum and bitrate follow, one per line,
	    			        // each formatted by its string resource.
	    			        int metadataStatusStringId = (info.status == 0) ? R.string.metadata_status_offline : R.string.metadata_status_online;
	    			        shoutcastText = getString(metadataStatusStringId) + newline +
	    				        getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline +
	    				        getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
	    				        getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
	    				        getString(R.string.metadata_bitrate, info.bitrate);
	    		        }
	    		        else {
	    			        title = item.title;
	    			        shoutcastText = "";
	    		        }
			
	    		        // Album, artist and year are always empty here, so onPrepareDialog hides
	    		        // those sections; the description comes from the item.
	    		        albumText = "";
	    		        artistText = "";
	    		        yearText = "";
	    		        descriptionText = item.description;
	
	    		        trackInfoTitle = title;
	    		        trackInfoAlbum = albumText;
	    		        trackInfoArtist = artistText;
	    		        trackInfoYear = yearText;
	    		        trackInfoShoutcast = shoutcastText;
	    		        trackInfoDescription = descriptionText;
	    		        // A freshly fetched dialog opens scrolled to the top; only a scroll
	    		        // position restored in onCreate opens it lower.
	    		        trackInfoScrollY = 0;
	    		        showingTrackInfo = true;
	    		        // showDialog reuses the managed dialog and runs onPrepareDialog, which
	    		        // copies the fields just set into its views.
	    		        showDialog(DIALOG_SHOW_TRACK_INFO);
	
	    		        isNewBadHtml(item.uri);
	    	        }
	    	    }
	        );
	    }
    }

    /**
     * True only for a non-null source that differs from lastBadHtml; a null source gives false.
     * For example, lastBadHtml null and source "x" give true, and source equal to lastBadHtml
     * gives false.
     */
    private boolean isNewBadHtml(String source) {
	    boolean newBadHtml = false;
	    if (source != null) {
	        if (!source.equals(lastBadHtml)) {
	            newBadHtml = true;
	        }
	    }
	    return newBadHtml;
    }

    // Brings the service's playlist state (current track, player state) over to the given playlist.
    private void syncServicePlaylist(Playlist playlist) {
	    if (audioService != null && playlist != null) {
	        Playlist audioServicePlaylist = audioService.getPlaylist();
	        if (audioServicePlaylist != null) {
	            Playlist.validate();
	
	            // When the service holds the very instance shown, its index is already right;
	            // otherwise only a matching playlist has its index carried over, and a different
	            // playlist returns without touching the service.
	            if (!audioServicePlaylist.isSameInstance(this.playlist)) {
	                if (!audioServicePlaylist.isSamePlaylist(playlist)) {
	                    return;
	                }
	                // The service playlist's index is trusted only when its item equals the
	                // service's current item; otherwise the current item is searched for in the
	                // target playlist, first as an item and then by URI, and -1 means it was not
	                // found.
	                int trackIndex = audioServicePlaylist.getCurrentIndex();
	                if (trackIndex == -1 ||
	                    !AudioItem.areSame(audioServicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
	                    AudioItem currentItem = audioService.getCurrentItem();
	                    if (currentItem != null) {
	                        trackIndex = playlist.indexOf(currentItem);
	                        if (trackIndex == -1) {
	                            // Fall back to finding the track by its URI.
	                            trackIndex = playlist.indexOfUri(currentItem.uri);
	                        }
	                    }
	                    else {
	                        trackIndex = -1;
	                    }
	                }
	                // An index of -1 or out of range leaves the target playlist's own current
	                // index unchanged.
	                if (playlist.isValidIndex(trackIndex)) {
	                    playlist.setCurrentIndex(trackIndex);
	                }
	            }
	
	            // The player state is copied in every case that reaches here, including when the
	            // service already holds the same instance.
	            playlist.playerState = audioService.getState();
	        }
	        // Reached when the service had no playlist or it matched: the given playlist is handed
	        // over and playback position bookkeeping restarts at index 0.
	        audioService.setPlaylist(playlist);
	        audioService.startIndex = 0;
	    }
    }

    /**
     * Background pass that reconciles the cache service's records with files on storage for every
     * item of the shown playlist, and marks the service's current track as playing, streaming or
     * paused. It returns true when any record changed so onPostExecute redraws the list. The
     * activity field must be set before execute, as cacheConnection does.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

	    Audio368109 activity;

	    @Override
	    protected final Boolean doInBackground(Void... args) {
	        Boolean result = false;

	        // Without a playlist or a bound cache service nothing is checked and false is
	        // returned.
	        if (activity.playlist != null && activity.cacheService != null) {
		
	            boolean storageAvailable = ConnectivityCheck.isStorageAvailable();
	            boolean networkAvailable = ConnectivityCheck.isNetworkAvailable();

	            if (activity.audioService != null) {
	                // When the service plays another playlist, the current track is compared
	                // against an empty item instead of the service's current item, so stale
	                // playing states are cleared by the check below.
	                boolean sameTrackList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

	                // Get the current track for later comparison against the items in the playlist.
	                AudioItem curTrack = sameTrackList ? activity.audioService.getCurrentItem() : AudioItem.empty();

	                int trackCount = activity.playlist.size();
	                for (int i = 0; i < trackCount; i++) {
	                    // Checked for each item so a cancel from onStop or from a new cache
	                    // connection ends the loop early; changes made so far are still reported.
	                    if (isCancelled()) {
	                        break;
	                    }
		
	                    AudioItem item = activity.playlist.getItem(i);
	                    if (item == null) {
	                        continue;
	                    }
		
	                    String uriStr = item.uri;
	                    boolean isCurrentTrack = item.isSameAs(curTrack);
		
	                    if (activity.cacheService.isTracked(uriStr)) {
	                        CacheItem cacheItem = activity.cacheService.getCacheItem(uriStr);
	                        // The item is marked cached but its file is missing, storage is
	                        // unavailable or the name is empty, so the downloaded flag is cleared.
	                        if (cacheItem.cached) {
	                            boolean found = storageAvailable && (activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) &&
						                        (new File(activity.cacheService.getFilePath(cacheItem.fileName))).exists();
	                            if (!found) {
	                                activity.cacheService.setDownloadedFlag(uriStr, false);
	                                result = true;
	                            }
	                        }
	                        else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
	                            boolean found = storageAvailable && (activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) &&
						                        (new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists());
	                            if (found) {
	                                activity.cacheService.setDownloadedFlag(uriStr, true);
	                            }
	                            else {
	                                activity.cacheService.setItemStatus(uriStr, CacheItem.Status.NONE);
	                            }
	                            result = true;
	                        }
	                        CacheItem.Status curStatus = cacheItem.status;
	                        // When online, queued items are queued again, but only if they
	                        // are cacheable and not live streams.
	                        if (networkAvailable && curStatus == CacheItem.Status.QUEUED) {
	                            if (item.isCacheable() && !item.type.isLiveStream()) {
	                                activity.cacheService.downloadFile(item.uri);
	                            }
	                        }
	                        else if (curStatus == CacheItem.Status.PLAYING || curStatus == CacheItem.Status.STREAMING) {
	                            if (!sameTrackList || !isCurrentTrack) {
	                                activity.cacheService.setItemStatus(uriStr, CacheItem.Status.STOPPED);
	                                result = true;
	                            }
	                        }
	                    }

	                    // If this is the same playlist as the one currently playing in the audio service,
	                    // then update the current track info in cache service.
	                    if (sameTrackList && isCurrentTrack) {
	                        // A playing service marks the current track STREAMING or PLAYING by
	                        // isStreaming, a paused one marks it PAUSED, and any other state
	                        // leaves the record as is.
	                        if (activity.audioService.isPlaying()) {
	                            CacheItem.Status status = activity.audioService.isStreaming() ? CacheItem.Status.STREAMING : CacheItem.Status.PLAYING;
	                            activity.cacheService.setItemStatus(uriStr, status);
	                            result = true;
	                        }
	                        else if (activity.audioService.isPaused()) {
	                            activity.cacheService.setItemStatus(uriStr, CacheItem.Status.PAUSED);
	                            result = true;
	                        }
	                    }
	                }
	            }
	            else {
	                // With no bound audio service, only file checks run and no play status is
	                // changed.
	                int trackCount = activity.playlist.size();

	                for (int i = 0; i < trackCount; i++) {
	                    if (isCancelled()) {
	                        break;
	                    }
		
	                    AudioItem item = activity.playlist.getItem(i);
	                    if (item == null) {
	                        continue;
	                    }

	                    String uriStr = item.uri;
	                    if (activity.cacheService.isTracked(uriStr)) {
	                        CacheItem cacheItem = activity.cacheService.getCacheItem(uriStr);
	                        if (cacheItem.cached) {
	                            boolean found = storageAvailable && (activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) &&
					                        (new File(activity.cacheService.getFilePath(cacheItem.fileName))).exists();
	                            // A cached item whose file exists needs no change and is skipped
	                            // without setting result.
	                            if (found) {
	                                continue;
	                            }
	                            activity.cacheService.setDownloadedFlag(uriStr, false);
	                        }
	                        else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
	                            boolean found = storageAvailable && (activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) &&
					                        (new File(activity.cacheService.getFilePath(cacheItem.fileName))).exists();
	                            if (found) {
	                                activity.cacheService.setDownloadedFlag(uriStr, true);
	                            }
	                            else {
	                                activity.cacheService.setItemStatus(uriStr, CacheItem.Status.NONE);
	                            }
	                        }
	                        else {
	                            // Items that are neither cached nor DOWNLOADED are skipped, so
	                            // they never set result.
	                            continue;
	                        }
	                        // Reached for a cleared cached flag and for both DOWNLOADED outcomes.
	                        result = true;
	                    }
	                }
	            }
	        }
	        else {
	            if (activity.playlist != null) {
	                AudioCacheService acs = activity.cacheService;
	            }
	        }

	        return result;
	    }

	    @Override
	    protected final void onPostExecute(Boolean result) {
	        // Runs on the main thread; the list is redrawn only when the task was not cancelled
	        // and something changed.
	        if (!isCancelled() && result) {
	            if (activity.recyclerView != null) {
	                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
	                if (adapter != null) {
	                    adapter.notifyDataSetChanged();
	                }
	            }
	        }
	    }

	    @Override
	    protected final void onCancelled() {
	    }
	
    }

    /**
     * At most one sync task exists; cacheConnection cancels the previous one before starting
     * another, and onStop cancels and drops it.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private AudioCacheApi cacheApi;
	
    /**
     * The sound type waiting for a permission answer (1 ringtone, 2 notification, 3 alarm, as
     * mapped in setSoundWithPermission) and its track index; -1 means nothing is waiting.
     */
    private int pendingType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Receives the AudioService binding. On connect it refreshes the controls, restores the pause
     * blink, settles which playlist instance the service and the list share, and runs any pending
     * auto-play or playlist start.
     */
    private ServiceConnection playlistConnection = new ServiceConnection() {
	
	    @Override
	    public final void onServiceConnected(ComponentName className, IBinder service) {
	        ServiceBinder binder = (ServiceBinder) service;
	        // The service comes out of the binder's serviceRef; the checks on audioService below
	        // cover the case where that reference yields null.
	        audioService = (AudioService)binder.serviceRef.get();
	        serviceBound = true;
		
	        updateControls();
		
	        if (audioService != null && isPlayingCurrentPlaylist()) {
	            AudioService.State state = audioService.getState();
	            if (state == AudioService.State.Paused) {
	                if (blinkController != null) {
	                    blinkController.start();
	                }
	            }
	        }

	        // Three cases: a service with no or an empty playlist receives the shown one; a
	        // service already on the same playlist keeps its instance, which the activity and
	        // adapter then adopt; a service on a different playlist is left untouched.
	        if (playlist != null && audioService != null) {
	            Playlist origPlaylist = audioService.getPlaylist();
	            if (origPlaylist == null || origPlaylist.size() == 0) {
	                audioService.setPlaylist(playlist);
	                audioService.startIndex = 0;
	                audioService.setResumeRequested(false);
	            }
	            else if (playlist.isSamePlaylist(origPlaylist)) {
	                // Adopting the service's instance means later shuffle, repeat and navigation
	                // changes act on the same object the service plays.
	                playlist = origPlaylist;
	                audioService.startIndex = 0;
	                audioService.setResumeRequested(false);
	                AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
	                if (adapter != null) {
	                    adapter.setPlaylist(origPlaylist);
	                }
	            }
		    
	            // The auto-play index from the launching intent is used once and reset to -1, so a
	            // later rebind does not start it again.
	            if (autoPlayTrack >= 0) {
	                playTrack(autoPlayTrack);
	                autoPlayTrack = -1;
	                needsPlaylistRefresh = false;
	            }
	            else if (needsPlaylistRefresh) {
	                playTrack(0);
	                needsPlaylistRefresh = false;
	            }
	        }

	        // Icons are drawn from the modes in preferences, which getShuffleMode and
	        // getRepeatMode read first.
	        setShuffleIcon(getShuffleMode());
	        setRepeatIcon(getRepeatMode());
	    }
	
	    @Override
	    public final void onServiceDisconnected(ComponentName className) {
	        // Only the flag is cleared; audioService keeps its reference until onDestroy.
	        serviceBound = false;
	    }
    };

    /**
     * Receives the AudioCacheService binding, points it at its data files and starts a fresh
     * CacheSyncTask so row cache states match the files on storage.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
	
	    @Override
	    public final void onServiceConnected(ComponentName className, IBinder service) {
	        ServiceBinder binder = (ServiceBinder) service;
	        cacheService = (AudioCacheService) binder.serviceRef.get();
	        cacheBound = true;
		
	        cacheService.setCurrentFile("audio_cache.dat");
	        cacheService.preloadCache("Audio368109_cache.dat");
	        if (cacheSyncTask != null) {
	            // Any earlier sync task is cancelled first, so only one task reconciles the cache
	            // at a time.
	            cacheSyncTask.cancel(true);
	        }
	        cacheSyncTask = new CacheSyncTask();
	        // Must be set before execute, because doInBackground reads every field through this
	        // reference.
	        cacheSyncTask.activity = Audio368109.this;
	        cacheSyncTask.execute();
	    }

	    @Override
	    public final void onServiceDisconnected(ComponentName className) {
	        cacheBound = false;
	        cacheApi = null;
	    }
    };
    
    /**
     * Each run flips currentTimeView's visibility: with blinkVisible false the view becomes
     * INVISIBLE and the flag turns true, so the next run makes it VISIBLE again.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
	    @Override
	    public final void run() {
	        if (currentTimeView != null) {
		        int vis;
		        if (blinkVisible) {
		            vis = View.VISIBLE;
		        }
		        else {
		            vis = View.INVISIBLE;
		        }
		        currentTimeView.setVisibility(vis);
		        blinkVisible = !blinkVisible;
	        }
	    }
    });

    // text colors to be used for active and inactive text throughout app
    // per the current theme
    private int activeColor = 0xDFFFFFFF;
    /**
     * Like activeColor, replaced by applyTheme; used for the shuffle and repeat icons when their
     * mode is off.
     */
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * bindRequested is set as soon as bindService is called, before the connection arrives, so
     * onStart does not bind twice; onStop unbinds when either flag is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Each flag gates a context menu entry and its handler; the ringtone entry also needs
     * isCellularDevice.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    /**
     * Keeps the share entry as a toolbar action; when false, onCreateOptionsMenu removes it.
     */
    private boolean showShareAction = true;

    /**
     * Looked up lazily by the setters that use them; onStop clears trackTitleView and seekBar so
     * they are found again after a restart.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private boolean blinkVisible = false;
    /**
     * Created together with the activity, so runnables posted to it run on the main thread.
     */
    private final Handler handler = new Handler();

    private int lastRotation = -1;

    // the toolbar title swatch color, used as the music controls background
    private int toolbarColor;

    /**
     * IDs for the managed dialogs built in onCreateDialog and refreshed in onPrepareDialog.
     */
    final static int DIALOG_SHOW_TRACK_INFO = 2;
    final static int DIALOG_GETTING_TRACK_INFO = 3;
	
    /**
     * The app label resource, looked up once in onCreate and used for the fallback share text.
     */
    int labelResId = -1;

    /**
     * Moves the seek bar and time text to the service's position and reposts itself after 1000 ms
     * only while the service is playing, so the ticks end on pause or stop. A position of -1 shows
     * "0:00".
     */
    private Runnable progressRunnable = new Runnable() {
	    @Override
	    public final void run() {
	        if (audioService != null) {
	            if (seekBar != null) {
	                int pos = audioService.getCurrentPosition();
	                if (pos != -1) {
	                    seekBar.setProgress(pos);
                        String posStr = TimeFormatter.format(pos);
	                    setCurrentTime(posStr);
	                }
	                else {
	                    seekBar.setProgress(pos);
                        String posStr = "0:00";
	                    setCurrentTime(posStr);
	                }
	                if (audioService.isPlaying()) {
	                    seekBar.postDelayed(progressRunnable, 1000);
	                }
	            }
	        }
	    }
    };

    // index of the track to start playing automatically, or -1 for none
    private int autoPlayTrack = -1;

    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A themeColor of -1 means derive the active color as the contrast color of the toolbar
     * theme's background; any other value is used as given. With -1 and no toolbar theme,
     * activeColor keeps its previous value.
     */
    private void applyTheme(int themeColor) {
	    if (themeColor == -1) {
	        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
	        if (toolbarTheme != 0) {
	            int toolbarSwatchColor = ThemeUtils.getThemeBackgroundColor(this, toolbarTheme);
	            themeColor = ThemeUtils.getContrastColor(toolbarSwatchColor);
	            activeColor = themeColor;
	        }
	    }
	    else {
	        activeColor = themeColor;
	    }

	    // The inactive color equals the active one unless a toolbar theme exists, in which case
	    // ThemeUtils derives it from the swatch and the active color.
	    inactiveColor = activeColor;
	    int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
	    if (toolbarTheme != 0) {
	        int toolbarSwatchColor = ThemeUtils.getThemeBackgroundColor(this, toolbarTheme);
	        inactiveColor = ThemeUtils.getInactiveColor(toolbarSwatchColor, activeColor);
	    }

	    // Transport buttons and time texts get the active color; shuffle and repeat start inactive
	    // until setShuffleIcon and setRepeatIcon tint them by mode.
	    ImageView playButton = (ImageView) findViewById(R.id.play);
	    if (playButton != null) {
		    playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
	    }

	    ImageView pauseButton = (ImageView) findViewById(R.id.pause);
	    if (pauseButton != null) {
		    pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
	    }
	    
	    TextView titleView = (TextView) findViewById(R.id.track_title);
	    if (titleView != null) {
	        titleView.setTextColor(activeColor);
	    }

	    TextView currentTimeView = (TextView) findViewById(R.id.time_current);
	    if (currentTimeView != null) {
	        currentTimeView.setTextColor(activeColor);
	    }

	    ImageView prevButton = (ImageView) findViewById(R.id.prev);
	    if (prevButton != null) {
		    prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
	    }

	    ImageView nextButton = (ImageView) findViewById(R.id.next);
	    if (nextButton != null) {
		    nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
	    }
	    
	    ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
	    if (shuffleIcon != null) {
		    shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
	    }
	    
	    ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
	    if (repeatIcon != null) {
		    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
	    }
	    
	    TextView timeTotalTextView = (TextView)findViewById(R.id.time_total);
	    if (timeTotalTextView != null) {
	        timeTotalTextView.setTextColor(activeColor);
	    }
    }
	
    @Override
    protected void onToolbarSwatchReady(int titleSwatchColor, int bodySwatchColor) {
	    // A title swatch of -1 means none, and the controls background is left unchanged; the body
	    // swatch goes to applyTheme, where -1 again means derive from the toolbar theme.
	    if (titleSwatchColor != -1) {
	        toolbarColor = titleSwatchColor;
		
	        LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
	        if (musicControls != null) {
		        musicControls.setBackgroundColor(toolbarColor);
	        }
	    }
	
	    applyTheme(bodySwatchColor);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
	    // Sets up views and restores saved state, then either builds the playlist from resources
	    // or asks the playlist manager to load or expand it.
	    super.onCreate(savedInstanceState);

	    broadcastManager = LocalBroadcastManager.getInstance(this);
	
	    setToolbarTitle(R.string.Audio368109_activity_title);
	
	    // The controls layout is inflated into the stub first, because the button lookups below
	    // would find nothing before inflation.
	    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
	    if (stub != null) {
		    stub.setLayoutResource(R.layout.music_controls);
		    stub.setInflatedId(View.NO_ID);
		    View inflated = stub.inflate();
		    if (inflated == null) {
			    stub.setVisibility(View.GONE);
		    }
	    }
	
	    // Every button is routed to onClick, which tells them apart by view id.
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

        // set a reference to the RecyclerView structure
	    recyclerView = (RecyclerView) findViewById(R.id.recycler);
	    recyclerView.setHasFixedSize(true);
	
        // set the layout manager for the RecyclerView
	    layoutManager = new LinearLayoutManager(this);
	    recyclerView.setLayoutManager(layoutManager);

	    if (labelResId == -1) {
	        labelResId = AppInfo.getLabelResId(this);
	    }

	    boolean returning = false;
	
	    // Restores dialog and refresh state. returning becomes true when the track info dialog was
	    // showing or a fetch was pending, which later changes the load age below.
	    if (savedInstanceState != null) {
	        showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
	        returning = showingTrackInfo;
		    lastBadHtml = savedInstanceState.getString("LastBad7Html");
		    pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
		    if (pendingTrackInfoItem != null) {
		        returning = true;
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
		        // The title is restored before the service binds, so the toolbar shows it at once.
		        setTrackTitle(statusText);
		    }
		    startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
		    needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
		    playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
	    }
	
	    Intent intent = getIntent();
	    if (intent != null) {
	        // -1 means no auto-play; otherwise the index is consumed when the service connects or
	        // in refreshAdapter.
	        autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
	        intent.getBooleanExtra("fromNotification", false);
	    }

	    // add the playlist if it exists and is loaded or will be loaded
	    needsPlaylistRefresh = false;
	    // When the manager is idle: a non-expandable playlist is built synchronously from the
	    // resource arrays; an expandable one is requested from the manager's saved file.
	    if (!Audio368109_PlaylistManager.isLoadingOrExpanding(this)) {
	        playlistExpandable = Playlist.isExpandable(this,
					                    R.array.Audio368109_track_types,
					                    R.array.Audio368109_track_files);
	        if (!playlistExpandable) {
			    Playlist.Expander expander = new Playlist.Expander(this);
			    expander.path = "Audio368109/playlist_835175_495624_368109";
			    Playlist.Expander tracksExpander = expander.addTracks(this,
					                R.array.Audio368109_track_files,
					                R.array.Audio368109_track_titles,
					                R.array.Audio368109_track_descriptions,
					                R.array.Audio368109_track_types);
			    tracksExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
			    tracksExpander.shuffleMode = getShuffleMode();
			    tracksExpander.repeatMode = getRepeatMode();
			    tracksExpander.activityClassName = getClass().getName();
			    playlist = tracksExpander.build();
			    refreshAdapter();
	        }
	        else {
		        boolean restoreFlag =
			        !showingTrackInfo &&
			        !returning;
		        long maxAge;
		        if (restoreFlag) {
			        // 24 hours in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000, used on a plain
			        // start; a return with the dialog showing or a pending fetch passes 0.
			        maxAge = 24 * 60 * 60 * 1000L;
		        }
		        else {
			        maxAge = 0;
		        }
		        // An expandable playlist keeps the refresh menu entry.
		        needRefreshAction = true;
		        loadPlaylist(maxAge);
	        }
	    }
	    else {
		    // The manager is busy: on a first start the expandable flags are computed here because
		    // no saved state supplies them; during an expansion the refresh indicator starts now,
		    // or later through startProgressWhenReady.
		    if (savedInstanceState == null) {
		        boolean expandable = Playlist.isExpandable(this,
					                         R.array.Audio368109_track_types,
					                         R.array.Audio368109_track_files);
		        needRefreshAction = expandable;
		        playlistExpandable = expandable;
		    }
		    if (Audio368109_PlaylistManager.isExpanding(this)) {
		        startRefresh();
		    }
	    }

	    // Volume keys adjust the music stream while this activity is in front.
	    setVolumeControlStream(AudioManager.STREAM_MUSIC);
	    LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
	    AdHelper.loadContentAd(this, layout);

	    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	    // Get the rotation of the display.
	    if ( display != null ) {
		    // Recorded once here; nothing else in this class reads it.
		    lastRotation = display.getRotation();
	    }

	    applyTheme(-1);
    }

    /**
     * Maps a RingtoneManager type to its label for toasts; any other type throws
     * IllegalArgumentException, so callers pass only the ringtone, notification and alarm types.
     */
    private String getTypeLabel(int type) {
	    String typeLabel;
	    switch (type) {
	    case RingtoneManager.TYPE_RINGTONE:
	        typeLabel = getString(R.string.ringtone);
	        break;
	    case RingtoneManager.TYPE_NOTIFICATION:
	        typeLabel = getString(R.string.notification_sound);
	        break;
	    case RingtoneManager.TYPE_ALARM:
	        typeLabel = getString(R.string.alarm_sound);
	        break;
	    default:
	        throw new IllegalArgumentException("Invalid type: " + type);
	    }
	    return typeLabel;
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index gives an
     * item, the item is not a live stream, and a ringtone goes only to a phone; each failure shows
     * its own toast. On success it starts SetRingtoneService with the item, the playlist folder
     * and the type.
     */
    private void startSetRingtone(int trackIndex, int type) {
	    String status = Environment.getExternalStorageState();
	    boolean available = Environment.MEDIA_MOUNTED.equals(status);
	    if (available) {
	        if (playlist != null) {
		        AudioItem item = null;
		        boolean indexValid = playlist.isValidIndex(trackIndex);
		        if (indexValid) {
		            item = playlist.getItem(trackIndex);
		        }
		        if (item != null) {
		            if (item.type.isLiveStream()) {
			            String unableToSetString = getString(
			                R.string.unable_to_set_live_stream,
			                getTypeLabel(type));
			            Toast toast = Toast.makeText(
			                this,
			                unableToSetString,
			                Toast.LENGTH_LONG);
			            toast.show();
			            return;
		            }
		            boolean cellularDevice = isCellularDevice();
		            // Notification and alarm sounds can be set on any device, but the ringtone
		            // only where there is a phone radio. The outcome comes back as a
		            // SetRingtoneService broadcast.
		            if (cellularDevice || type != RingtoneManager.TYPE_RINGTONE) {
			            Intent intent = new Intent(this, SetRingtoneService.class);
			            intent.putExtra("com.evvezo.droid.karaoke.nike.ardila.SetRingtoneService.AUDIO_ITEM", item);
			            intent.putExtra("com.evvezo.droid.karaoke.nike.ardila.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			            intent.putExtra("com.evvezo.droid.karaoke.nike.ardila.SetRingtoneService.RINGTONE_TYPE", type);
			            startService(intent);
		            }
		            else {
			            int stringId = R.string.unable_to_set_ringtone_on_wifi;
			            Toast toast = Toast.makeText(this, stringId, Toast.LENGTH_LONG);
			            toast.show();
		            }
		        }
		        else {
		            int stringId = R.string.error_could_not_get_selected_item;
		            Toast toast = Toast.makeText(this, stringId, Toast.LENGTH_LONG);
		            toast.show();
		        }
	        }
	        else {
		        int stringId = R.string.error_no_playlist;
		        Toast toast = Toast.makeText(this, stringId, Toast.LENGTH_LONG);
		        toast.show();
	        }
	    }
	    else {
	        String noExtStorageString = getString(
		        R.string.unable_to_set_no_external_storage,
		        getTypeLabel(type));
	        Toast toast = Toast.makeText(this, noExtStorageString, Toast.LENGTH_LONG);
	        toast.show();
	    }
    }

    /**
     * Hands the manager a starting playlist built by an Expander with only path, modes and
     * activity class set, then starts the EXPAND action with the resource array ids, the file name
     * and a request to save afterwards. PlaylistManagerReceiver handles the broadcasts that
     * follow.
     */
    private void expandPlaylist() {
	    Intent expandIntent = new Intent(
	        "com.evvezo.droid.karaoke.nike.ardila.Audio368109.PlaylistManager.action.EXPAND",
	        null,
	        getApplicationContext(),
	        Audio368109_PlaylistManager.class);
	    Playlist.Expander expander = new Playlist.Expander(this);
	    expander.path = "Audio368109/playlist_835175_495624_368109";
	    expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
	    expander.shuffleMode = getShuffleMode();
	    expander.repeatMode = getRepeatMode();
	    expander.activityClassName = getClass().getName();
		Audio368109_PlaylistManager.setCurrentPlaylist(expander.build());
	    expandIntent.putExtra(
	        "com.evvezo.droid.karaoke.nike.ardila.PlaylistManager.extra.FILES_RES_ID",
	        R.array.Audio368109_track_files);
	    expandIntent.putExtra(
	        "com.evvezo.droid.karaoke.nike.ardila.PlaylistManager.extra.TITLES_RES_ID",
	        R.array.Audio368109_track_titles);
	    expandIntent.putExtra(
	        "com.evvezo.droid.karaoke.nike.ardila.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
	        R.array.Audio368109_track_descriptions);
	    expandIntent.putExtra(
	        "com.evvezo.droid.karaoke.nike.ardila.PlaylistManager.extra.TRACK_TYPES_RES_ID",
	        R.array.Audio368109_track_types);
	    expandIntent.putExtra(
	        "com.evvezo.droid.karaoke.nike.ardila.PlaylistManager.extra.FILENAME",
	        "Audio368109_playlist.json");
	    expandIntent.putExtra(
		    "com.evvezo.droid.karaoke.nike.ardila.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
	        true);
	    startService(expandIntent);

	    // Called after the service start, so the refresh indicator shows while the expansion runs
	    // or waits for the menu through startProgressWhenReady.
	    startRefresh();
    }

    /**
     * Creates the adapter on first use or gives the existing one the current playlist, scrolls
     * back to the saved list position, then decides whether to start playback.
     */
    void refreshAdapter() {
	    if (recyclerView == null) {
	        return;
	    }

	    if (recyclerView.getAdapter() == null) {
	        RecyclerView.Adapter adapter =
		        new AudioListAdapter(this,
					                 this,
					                 this,
					                 playlist,
					                 R.layout.audio_list_row_audio368109);
	        recyclerView.setAdapter(adapter);
	    }
	    else {
	        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
	        if (adapter != null) {
		        adapter.setPlaylist(playlist);
	        }
	    }

	    // restore the index of the visible track in case the orientation has changed
	    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
	    if (prefs != null) {
	        // Read from the activity's private preferences where savePreferences stored the first
	        // fully visible row; 0 when nothing was saved.
	        int listIndex = prefs.getInt("listIndex", 0);
	        if (layoutManager != null) {
		        layoutManager.scrollToPosition(listIndex);
	        }
	    }

	    if (playlist != null && audioService != null) {
	        // An auto-play request plays only when the service is stopped, or paused on a
	        // different playlist, so a track already playing or paused here is not restarted; the
	        // request is cleared either way.
	        if (autoPlayTrack >= 0) {
		        Playlist currentPlaylist = audioService.getPlaylist();
		        boolean samePlaylist =
		            playlist.isSamePlaylist(currentPlaylist);
		        if (audioService.isStopped() ||
		            (audioService.isPaused() &&
		             !samePlaylist)) {
		            playTrack(autoPlayTrack);
		        }
		        autoPlayTrack = -1;
	        }
	        else if (!needsPlaylistRefresh) {
		        // Without an auto-play request or a pending start, nothing more is done.
		        return;
	        }
	        else {
		        Playlist currentPlaylist = audioService.getPlaylist();
		        boolean samePlaylist =
		            playlist.isSamePlaylist(currentPlaylist);
		        if (audioService.isStopped() ||
		            (audioService.isPaused() &&
		             !samePlaylist)) {
		            playTrack(0);
		        }
	        }
	        needsPlaylistRefresh = false;
	    }
    }

    /**
     * Sets the playlist's current index, takes the item from the adapter and, when there is one
     * and the service is bound, hands over the playlist and sends the play action with
     * TRACK_INDEX. Binds the service when it is not yet bound.
     */
    private void playTrack(int trackIndex) {
	    if (playlist != null) {
	        playlist.setCurrentIndex(trackIndex);
	    }

	    AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
	    AudioItem item = null;
	    if (adapter != null) {
	        item = adapter.getItem(trackIndex);
	    }
	    if (item != null) {
	        if (audioService != null) {
		        audioService.setPlaylist(playlist);
		        audioService.startIndex = 0;
		        audioService.setResumeRequested(false);
		        Intent playIntent =
		            new Intent(audioService.getPlayAction(),
				               null,
				               this,
				               audioService.getClass());
		        playIntent.putExtra("com.evvezo.droid.karaoke.nike.ardila.extra.TRACK_INDEX", trackIndex);
		        startService(playIntent);

		        // Clearing the view makes the next setTrackTitle look it up again and makes
		        // updateControls fetch the now-playing text from the service.
		        trackTitleView = null;

		        if (!serviceBound) {
		            bindRequested = true;
		            // Binding with the play intent makes playlistConnection run updateControls
		            // once the service connects.
		            bindService(playIntent, playlistConnection, Context.BIND_AUTO_CREATE);
		        }
		        else {
			        updateControls();
		        }
	        }
	    }
    }

    /**
     * Named preferences file holding PLAYLIST_MODE and REPEAT_MODE, separate from getPreferences,
     * which holds the list position and player state.
     */
    private SharedPreferences getPrefs() {
	    return getSharedPreferences("com.evvezo.droid.karaoke.nike.ardila.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Returns the stored mode, SEQUENTIAL when none is stored; valueOf throws for an unknown
     * stored name. The playlist, service and default fallbacks apply only when no preferences
     * object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
	    SharedPreferences prefs = getPrefs();
	    Playlist.ShuffleMode mode = null;
	    if (prefs != null) {
	        String modeString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
	        mode = Playlist.ShuffleMode.valueOf(modeString);
	    }
	    if (mode == null) {
	        if (playlist != null) {
		        mode = playlist.shuffleMode;
	        }
	        else if (audioService != null) {
		        mode = audioService.getShuffleMode();
	        }
	        else {
		        mode = Playlist.ShuffleMode.SEQUENTIAL;
	        }
	    }
	    return mode;
    }

    /**
     * Same pattern as getShuffleMode, with REPEAT_MODE and a default of OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
	    SharedPreferences prefs = getPrefs();
	    Playlist.RepeatMode mode = null;
	    if (prefs != null) {
	        String modeString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
	        mode = Playlist.RepeatMode.valueOf(modeString);
	    }
	    if (mode == null) {
	        if (playlist != null) {
		        mode = playlist.repeatMode;
	        }
	        else if (audioService != null) {
		        mode = audioService.getRepeatMode();
	        }
	        else {
		        mode = Playlist.RepeatMode.OFF;
	        }
	    }
	    return mode;
    }

    /**
     * Asks the manager to load the saved playlist file, passing the maximum age in milliseconds;
     * PlaylistManagerReceiver handles the loaded or not-loaded answer.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent("com.evvezo.droid.karaoke.nike.ardila.Audio368109.PlaylistManager.action.LOAD",
            null,
            this,
            Audio368109_PlaylistManager.class);
        loadIntent.putExtra("com.evvezo.droid.karaoke.nike.ardila.PlaylistManager.extra.FILENAME", "Audio368109_playlist.json");
        loadIntent.putExtra("com.evvezo.droid.karaoke.nike.ardila.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }
	
    /**
     * OFF shows the plain icon in the inactive color, ONE_TRACK the repeat-one icon in the active
     * color, and ALL_TRACKS the plain icon, which ends up in the active color through the final
     * SRC_IN filter.
     */
    private void setRepeatIcon(Playlist.RepeatMode mode) {
	    ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
	    if (repeatIcon != null) {
	        int generalRepeatRes = R.drawable.ic_repeat_black_24dp;
	        int tintColor = 0;
	        switch (mode) {
	        case OFF:
		        repeatIcon.setImageDrawable(getResources().getDrawable(generalRepeatRes));
		        tintColor = inactiveColor;
		        break;
	        case ONE_TRACK:
		        int repeatOneRes = R.drawable.ic_repeat_one_black_24dp;
                repeatIcon.setImageDrawable(getResources().getDrawable(repeatOneRes));
		        tintColor = activeColor;
		        break;
	        case ALL_TRACKS:
                repeatIcon.setImageDrawable(getResources().getDrawable(generalRepeatRes));
                int color = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                repeatIcon.setColorFilter(color);
		        tintColor = activeColor;
		        break;
	        default:
                repeatIcon.setImageDrawable(getResources().getDrawable(generalRepeatRes));
                repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
	        }
	        repeatIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
	    }
    }

    /**
     * SEQUENTIAL resets the icon and tints it inactive; SHUFFLE keeps the current drawable and
     * only tints it active.
     */
    private void setShuffleIcon(Playlist.ShuffleMode mode) {
	    ImageButton shuffleButton =
	        (ImageButton) findViewById(R.id.indicator_shuffle);
	    if (shuffleButton != null) {
	        int tintColor = 0;
	        switch (mode) {
	        case SEQUENTIAL:
		        shuffleButton.setImageDrawable(getResources().getDrawable(
			                                       R.drawable.ic_shuffle_black_24dp));
		        tintColor = inactiveColor;
		        break;
	        case SHUFFLE:
		        tintColor = activeColor;
		        break;
	        default:
		        shuffleButton.setImageDrawable(getResources().getDrawable(
			                                       R.drawable.ic_shuffle_black_24dp));
		        shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		        return;
	        }
	        shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
	    }
    }
	
    /**
     * The playlist is handed to the manager before the SAVE action starts, so the save writes this
     * instance.
     */
    private void savePlaylistState() {
	    Intent saveIntent = new Intent(
	        "com.evvezo.droid.karaoke.nike.ardila.Audio368109.PlaylistManager.action.SAVE",
	        null,
	        this,
	        Audio368109_PlaylistManager.class);
	    saveIntent.putExtra(
	        "com.evvezo.droid.karaoke.nike.ardila.PlaylistManager.extra.FILENAME",
	        "Audio368109_playlist.json");
	    Audio368109_PlaylistManager.setCurrentPlaylist(playlist);
	    startService(saveIntent);
    }

    /**
     * From API 23 writing system settings needs a user grant checked with
     * Settings.System.canWrite; earlier versions grant it at install, so true is returned.
     */
    private boolean canWriteSettings() {
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
	        return Settings.System.canWrite(this);
	    } else {
	        return true;
	    }
    }
	
    /**
     * Only a phone type of NONE counts as non-cellular; a missing TelephonyManager is treated as
     * cellular.
     */
    private boolean isCellularDevice() {
	    TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
	    boolean isCellularDevice = true;
	    if (tm != null) {
	        int phoneType = tm.getPhoneType();
	        if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
		        isCellularDevice = false;
	        }
	    }
	    return isCellularDevice;
    }

    /**
     * With no refresh menu item yet, the progress start is deferred by setting
     * startProgressWhenReady for onCreateOptionsMenu.
     */
    void startRefresh() {
	    boolean progressStarted = false;
	    if (refreshItem != null) {
	        android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
	        progressStarted = true;
	    }
	    startProgressWhenReady = !progressStarted;
    }

    /**
     * Also clears the deferred request, so a menu created later does not show progress.
     */
    private void stopRefresh() {
	    if (refreshItem != null) {
	        android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
	    }
	    startProgressWhenReady = false;
    }

    /**
     * Re-finds the seek bar on each call. Without a bound service on the shown playlist, it resets
     * the bar, times, buttons and title to "no track"; otherwise it loads duration and position,
     * sets the title when needed and starts the progress ticks.
     */
    private void updateControls() {
	    seekBar = (SeekBar) findViewById(R.id.seekbar);
	    if (seekBar != null) {
	        if (audioService == null ||
		        !isPlayingCurrentPlaylist())
	        {
		        seekBar.setEnabled(false);
		        seekBar.setProgress(0);

		        updatePlayPauseButtons(false);

		        setCurrentTime("0:00");
		        setTotalTime("0:00");

		        setTrackTitle(getString(R.string.no_track));
		    
		        stopBlink();

		        RecyclerView.Adapter adapter = recyclerView.getAdapter();
		        if (adapter != null) {
		            adapter.notifyDataSetChanged();
		        }
	        }
	        else {
		        seekBar.setEnabled(true);

                // With no loaded track the bar stays enabled at 0 and the times keep their
                // previous text.
                if (audioService.hasTrack()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);

                    // Set the track title text in the toolbar.
                    if (trackTitleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                        String trackTitle = audioService.getNowPlayingText();
                        setTrackTitle(trackTitle);
                    }

                    String posStr;
                    int pos = audioService.getCurrentPosition();
                    // -1 from the service means the position is unknown, shown as 0 and "0:00".
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        posStr = TimeFormatter.format(pos);
                    }
                    else {
                        seekBar.setProgress(0);
                        posStr = "0:00";
                    }
                    setCurrentTime(posStr);

                    // Read again for the text, with -1 shown as "0:00".
                    duration = audioService.getDuration();
                    String durationStr;
                    if (duration != -1) {
                        durationStr = TimeFormatter.format(duration);
                    }
                    else {
                        durationStr = "0:00";
                    }
                    setTotalTime(durationStr);

                    boolean isPlaying = audioService.isPlaying();
                    if (isPlaying) {
                        // Starts the one-second progressRunnable chain, which keeps going while
                        // the service plays.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
		        }
	            else {
                    seekBar.setProgress(0);
                }
		    
	            // The listener is set again on each call. Only user drags seek the service, and
	            // only on the current playlist; the time text follows the drag in any case.
	            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
		            @Override
		            public final void onStartTrackingTouch(SeekBar bar) {
		            }
		    
		            @Override
		            public final void onStopTrackingTouch(SeekBar bar) {
		            }
		    
		            @Override
		            public final void onProgressChanged(SeekBar bar, int progress, boolean fromTouch) {
		                if (fromTouch && audioService != null) {
			                if (isPlayingCurrentPlaylist()) {
			                    audioService.seekTo(progress);
			                }
			                String timeStr = TimeFormatter.format(progress);
			                setCurrentTime(timeStr);
		                }
                    }
                });
		    
		    updatePlayPauseButtons(audioService.isPlaying());
	        }
        }
    }
	
    private void updatePlayPauseButtons(boolean isPlaying) {
	    // The pause button shows only when playing and the service is on the shown playlist;
	    // otherwise the play button shows, so exactly one of the two is visible when both exist.
	    boolean isPlayingCurrentPlaylist = (isPlaying && isPlayingCurrentPlaylist());
	    
	    if (playButton == null) {
	        playButton = (ImageButton) findViewById(R.id.play);
	    }
	    if (playButton != null) {
	        if (isPlayingCurrentPlaylist) {
		        playButton.setVisibility(View.GONE);
	        }
	        else {
		        playButton.setVisibility(View.VISIBLE);
	        }
	    }
	
	    if (pauseButton == null) {
	        pauseButton = (ImageButton) findViewById(R.id.pause);
	    }
	    if (pauseButton != null) {
	        if (isPlayingCurrentPlaylist) {
		        pauseButton.setVisibility(View.VISIBLE);
	        }
	        else {
		        pauseButton.setVisibility(View.GONE);
	        }
	    }
    }
	
    private void setTotalTime(String str) {
	    if (totalTimeView == null) {
	        totalTimeView = (TextView) findViewById(R.id.time_total);
	    }
	    if (totalTimeView != null) {
	        totalTimeView.setText(str);
	    }
    }

    @Override
    public void onDelayedAdLoad() {
	    super.onDelayedAdLoad();
	    LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
	    // The content ad is loaded again into the same layout onCreate used.
	    AdHelper.loadContentAd(this, layout);
    }
	
    private void setCurrentTime(String str) {
	    if (currentTimeView == null) {
	        currentTimeView = (TextView) findViewById(R.id.time_current);
	    }
	    if (currentTimeView != null) {
	        currentTimeView.setText(str);
	    }
    }

    /**
     * Records the pending request, then asks for WRITE_EXTERNAL_STORAGE with the sound type as
     * request code so onRequestPermissionsResult can map it back, showing a rationale dialog first
     * when Android asks for one. With the permission held, it maps 1, 2 and 3 to the
     * RingtoneManager types, starts the setting and clears the pending values.
     */
    private void setSoundWithPermission(int type, int trackIndex) {
	    pendingType = type;
	    pendingTrackIndex = trackIndex;
	    if (ContextCompat.checkSelfPermission(Audio368109.this,
		                                      android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
	        PackageManager.PERMISSION_GRANTED)
	    {
	        if (ActivityCompat.shouldShowRequestPermissionRationale(Audio368109.this,
								                                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
		        showConfirmDialog(
				    getString(R.string.file_save_permission_request),
				    new DialogInterface.OnClickListener() {
					        @Override
					        public final void onClick(DialogInterface dialog, int which) {
					            switch (which) {
					            case DialogInterface.BUTTON_POSITIVE:
					                int requestCode;
					                // The request code is the sound type, so case 1, 2 or 3 in
					                // onRequestPermissionsResult picks the matching
					                // RingtoneManager type.
					                requestCode = pendingType;
					                String[] permissions = {android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
					                ActivityCompat.requestPermissions(
						                Audio368109.this,
						                permissions,
						                requestCode);
						        
					                break;
					            case DialogInterface.BUTTON_NEGATIVE:
					            default:
						            // Declining clears the pending values so no later result acts
						            // on them.
						            pendingType = -1;
						            pendingTrackIndex = -1;
						            break;
					            }
					        }
					    },
				    new DialogInterface.OnCancelListener() {
					        @Override
					        public final void onCancel(DialogInterface dialog) {
					            pendingType = -1;
					            pendingTrackIndex = -1;
					        }
				        }
			    );
	        }
	        else {
		        String[] permissions = {android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
		        ActivityCompat.requestPermissions(Audio368109.this, permissions, type);
	        }
	    }
	    else {
	        int ringtoneType;
	        switch (type) {
	        case 1:
		        ringtoneType = RingtoneManager.TYPE_RINGTONE;
		        startSetRingtone(trackIndex, ringtoneType);
		        break;
	        case 2:
		        ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
		        startSetRingtone(trackIndex, ringtoneType);
		        break;
	        case 3:
		        ringtoneType = RingtoneManager.TYPE_ALARM;
		        startSetRingtone(trackIndex, ringtoneType);
		        break;
	        default:
	            break;
	        }

	        pendingType = -1;
	        pendingTrackIndex = -1;
	    }
    }

    /**
     * Explains the need to write system settings; OK opens the system page for this package with
     * request code 50, and onActivityResult resumes through setSoundWithPermission once the grant
     * exists.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
	    pendingType = type;
	    pendingTrackIndex = trackIndex;
	    showConfirmDialog(
		    getString(R.string.write_settings_permission_request),
		    new DialogInterface.OnClickListener() {
		        @Override
		        public final void onClick(DialogInterface dialog, int which) {
			        switch (which) {
			        case DialogInterface.BUTTON_POSITIVE:
			            Intent settingsIntent =
				            new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
			            settingsIntent.setData(Uri.parse("package:com.evvezo.droid.karaoke.nike.ardila"));
			            startActivityForResult(settingsIntent, 50);
			            break;
			        case DialogInterface.BUTTON_NEGATIVE:
			        default:
			            pendingType = -1;
			            pendingTrackIndex = -1;
			            break;
			        }
			    }
		    },
		    new DialogInterface.OnCancelListener() {
		        @Override
		        public final void onCancel(DialogInterface dialog) {
			        pendingType = -1;
			        pendingTrackIndex = -1;
			    }
		    }
	    );
    }

    /**
     * The same listener serves OK and Cancel and tells them apart by the which argument;
     * dismissing with back or outside the dialog reaches cancelListener instead.
     */
    private void showConfirmDialog(String message,
	    							DialogInterface.OnClickListener okListener,
	    							DialogInterface.OnCancelListener cancelListener) {
	    android.support.v7.app.AlertDialog.Builder builder =
	        new android.support.v7.app.AlertDialog.Builder(this);
	    builder.setMessage(message);
	    builder.setPositiveButton(android.R.string.ok, okListener);
	    builder.setNegativeButton(android.R.string.cancel, okListener);
	    builder.setOnCancelListener(cancelListener);
	    builder.create().show();
    }

    private void setTrackTitle(String title) {
	    // Stored even when no title view exists, so later no_track comparisons and saved state see
	    // the latest text.
	    statusText = title;
	    if (trackTitleView == null) {
	        trackTitleView = (TextView)findViewById(R.id.track_title);
	    }
	    if (trackTitleView != null) {
	        trackTitleView.setText(title);
	    }
    }

    /**
     * Applies the mode to the service, the shown playlist, the icon and preferences, written with
     * commit so it is stored before returning, then shows the message unless it is null or empty.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
	    if (audioService != null) {
	        audioService.setRepeatMode(mode);
	    }
	    if (playlist != null) {
	        playlist.repeatMode = mode;
	    }
	    setRepeatIcon(mode);
	
	    SharedPreferences prefs = getPrefs();
	    if (prefs != null) {
	        SharedPreferences.Editor editor = prefs.edit();
	        if (editor != null) {
		        editor.putString("REPEAT_MODE", mode.name());
		        editor.commit();
	        }
	    }

	    if (message != null && message.length() > 0) {
	        showToast(message);
	    }
    }
	
    /**
     * The shown playlist is reshuffled when SHUFFLE is chosen. The service's playlist also gets
     * the mode, but is reshuffled only when its order differs from the shown one, so a shared
     * instance is not shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
	    if (playlist != null) {
	        playlist.shuffleMode = mode;
	        if (mode == Playlist.ShuffleMode.SHUFFLE) {
		        playlist.shuffle();
	        }
	    }
	    // This local variable hides the field, so the field is written as this.playlist below.
	    Playlist playlist = null;
	    if (audioService != null) {
	        playlist = audioService.getPlaylist();
	    }
	    if (playlist != null) {
	        playlist.shuffleMode = mode;
	        if (mode == Playlist.ShuffleMode.SHUFFLE) {
		        if (this.playlist == null || !playlist.hasSameOrder(this.playlist)) {
		            playlist.shuffle();
		        }
	        }
	    }

	    setShuffleIcon(mode);
	
	    SharedPreferences prefs = getPrefs();
	    if (prefs != null) {
	        SharedPreferences.Editor editor = prefs.edit();
	        if (editor != null) {
		        editor.putString("PLAYLIST_MODE", mode.name());
		        editor.commit();
	        }
	    }

	    if (message != null && message.length() > 0) {
	        showToast(message);
	    }
    }
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.audio_list_options_menu, menu);

	    if (showShareAction) {
	        MenuItem shareItem = menu.findItem(R.id.share);
	        if (shareItem != null) {
		        shareItem.setShowAsAction(
		            MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(
                        MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
		    }
	    }
	    else {
	        menu.removeItem(R.id.share);
	    }

        // The refresh entry exists only for manager-built playlists; a progress start requested
        // before the menu existed runs now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
		        startRefresh();
	        }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
		
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
	
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
	    // Checks the radio items that match the stored modes each time the menu opens, so they
	    // follow changes made with the toolbar buttons.
	    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
	    if (shuffleItem != null) {
	        SubMenu subMenu = shuffleItem.getSubMenu();
	        if (subMenu != null) {
		        MenuItem currentModeItem = subMenu.findItem(
		            getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
		            R.id.shuffle_mode_off :
		            R.id.shuffle_mode_on);
		        if (currentModeItem != null) {
		            currentModeItem.setChecked(true);
		        }
	        }
	    }
		
	    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
	    if (repeatItem != null) {
	        SubMenu subMenu = repeatItem.getSubMenu();
	        if (subMenu != null) {
		        Playlist.RepeatMode repeatMode = getRepeatMode();
		        int currentItemID = R.id.repeat_mode_off;
		        switch (repeatMode) {
		        case OFF:
		            currentItemID = R.id.repeat_mode_off;
		            break;
		        case ONE_TRACK:
		            currentItemID = R.id.repeat_mode_single;
		            break;
		        case ALL_TRACKS:
		            currentItemID = R.id.repeat_mode_all;
		            break;
		        }
		        MenuItem currentModeItem = subMenu.findItem(currentItemID);
		        if (currentModeItem != null) {
		            currentModeItem.setChecked(true);
		        }
	        }
	    }
	    return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
	    boolean handled = false;
	    switch (item.getItemId()) {
	    // Repeat entries need a playlist; shuffle entries leave handled false, so the superclass
	    // also sees them.
	    case R.id.repeat_mode_off:
	        if (playlist != null) {
	            setRepeatMode(
		            Playlist.RepeatMode.OFF, 
		            null);
	            handled = true;
	        }
	        break;
		
	    case R.id.repeat_mode_single:
	        if (playlist != null) {
	            setRepeatMode(
		            Playlist.RepeatMode.ONE_TRACK,
		            null
		        );
	            handled = true;
	        }
	        break;
		
	    case R.id.repeat_mode_all:
	        if (playlist != null) {
	            setRepeatMode(
		            Playlist.RepeatMode.ALL_TRACKS,
		            null
		        );
	            handled = true;
	        }
	        break;

	    case R.id.shuffle_mode_off:
	        setShuffleMode(
		        Playlist.ShuffleMode.SEQUENTIAL,
		        null
		    );
	        break;
		
	    case R.id.shuffle_mode_on:
	        setShuffleMode(
		        Playlist.ShuffleMode.SHUFFLE,
		        null
		    );
	        break;
			
	    case R.id.goto_current_track:
	        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
	        handled = true;
	        break;
		
	    case R.id.share:
	        String nowPlaying = "";
	        // Share text: the service's now-playing text plus a shareable URI, else the shown
	        // playlist's current item, else the app name. For example, title "Song" and a
	        // shareable URI give listening_to("Song") then a space and the URI.
	        if (audioService != null && audioService.hasTrack()) {
		        String trackTitle = audioService.getNowPlayingText();
		        if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
		            nowPlaying = getString(R.string.listening_to, trackTitle);
		        }
                AudioItem curItem = audioService.getCurrentItem();
		        if (curItem != null && curItem.isUriShareable()) {
		            if (nowPlaying.length() > 0) {
			            nowPlaying += " ";
		            }
		            nowPlaying += curItem.uri;
		        }
	        }
	        else {
	            if (playlist != null && playlist.getCurrentIndex() != -1) {
	                AudioItem curItem = playlist.getCurrentItem();
	                nowPlaying = getNowPlayingText(curItem);
	            }
	        }
	        if (nowPlaying.length() == 0) {
	            CharSequence stationName = AppInfo.getAppName(this, labelResId);
	            nowPlaying = getString(R.string.listening_to, stationName);
	        }
		
	        Intent shareIntent = new Intent(Intent.ACTION_SEND);
	        shareIntent.setType("text/plain");
	        shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
	        startActivity(shareIntent);
	        handled = true;
	        break;

	    case R.id.stop:
	        if (audioService != null ) {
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

	    case R.id.refresh:
	        // The list position is saved before the expansion replaces the playlist, so
	        // refreshAdapter scrolls back to it.
	        savePreferences();
	        expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();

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
     * One Toast is reused, so a new message replaces the one on screen instead of queueing behind
     * it.
     */
    private void showToast(String message) {
	    if (message != null && message.length() > 0) {
	        if (toast == null) {
	            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
	        }
	        if (toast != null) {
		        toast.setText(message);
		        toast.show();
	        }
	    }
    }

    private Toast toast = null;
    
    private String getNowPlayingText(AudioItem item) {
	    String trackDescription = "";

	    if (item != null) {
	        String titleStr = item.title;

	        // For example, title "Song", artist "B", album "A" and year "1999" give "Song (B, A,
	        // 1999)". A shareable uri is appended after a space. With no title, only the uri is
	        // used. The result is always wrapped in listening_to.
	        if (titleStr != null && titleStr.length() > 0) {
	            String albumStr = item.album;
	            String artistStr = item.artist;
	            String yearStr = item.year;

	            boolean hasAlbum =
	                albumStr != null &&
	                albumStr.length() > 0;
	            boolean hasArtist =
	                artistStr != null &&
	                artistStr.length() > 0;
	            boolean hasYear =
	                yearStr != null &&
	                yearStr.length() > 0;

	            if (hasAlbum || hasArtist || hasYear) {
	                String trackCredits = "";
	                if (hasArtist) {
		                trackCredits += artistStr;
		    
		                if (hasAlbum) {
		                    trackCredits += ", " + albumStr;
		                }
		                if (hasYear) {
		                    trackCredits += ", " + yearStr;
		                }
	                }
	                else {
		                if (hasAlbum) {
		                    trackCredits += albumStr;
		                    if (hasYear) {
			                    trackCredits += ", " + yearStr;
		                    }
		                }
		                else {
		                    if (hasYear) {
			                    trackCredits += yearStr;
		                    }
		                }
	                }

	                titleStr += " (" + trackCredits + ")";
	            }
	            if (item.isUriShareable()) {
	                String trackDetails = "";
	                if (titleStr.length() > 0) {
		                trackDetails += titleStr + " ";
	                }
	                trackDetails += item.uri;
	                trackDescription = trackDetails;
	            }
	            else {
		            trackDescription = titleStr;
	            }
	        }
	        else {
	            String uri = item.uri;
	            if (uri != null && uri.length() > 0) {
		            trackDescription = item.uri;
	            }
	        }
	    }

	    return getString(R.string.listening_to, trackDescription);
    }

    @Override
    public final void onTrackSelected(final int trackIndex) {
	    // A negative index does not refer to a row and is ignored.
	    if (trackIndex < 0) {
	        return;
	    }

	    playTrack(trackIndex);

	    getEventName();
	    getActivityTitleForAnalytics();
    }

    @Override
    public void onClick(final View view) {

	    // Dispatches by view id: play, pause and stop go to the service; previous and next go to
	    // the service only when it plays the shown playlist and otherwise move the local playlist;
	    // the indicators toggle the modes.
	    if (view == null) {
		    return;
	    }

	    int id = view.getId();

	    // handle play, pause, and stop button taps
	    if (id == R.id.play) {
	        // start the playlist
	        if (audioService != null) {
		        audioService.setPlaylist(playlist);
		        audioService.startIndex = 0;

		        Intent playIntent =
		            new Intent(audioService.getPlayAction(),
				               null,
				               this,
				               audioService.getClass());
		        // Playback starts at the playlist's current index, or 0 without a playlist.
		        int trackIndex = 0;
		        if (playlist != null) {
		            trackIndex = playlist.getCurrentIndex();
		        }
		        playIntent.putExtra("com.evvezo.droid.karaoke.nike.ardila.extra.TRACK_INDEX", trackIndex);
		        playIntent.putExtra("com.evvezo.droid.karaoke.nike.ardila.extra.PLAYER_TYPE", 0);
		        startService(playIntent);

		        getEventName();
		        getActivityTitleForAnalytics();
	        }
	    }
	    else if (id == R.id.pause) {
			// pause the playlist

			if (audioService != null ) {
				Intent pauseIntent =
				    new Intent(
					audioService.getPauseAction(),
					null,
					this,
					audioService.getClass());
				startService(pauseIntent);
			}
	    }
	    else if (id == R.id.stop) {
			
			// stop audioService playback
			if (audioService != null ) {
				Intent stopIntent =
				    new Intent(
					audioService.getStopAction(),
					null,
					this,
					audioService.getClass());
				startService(stopIntent);
			}
	    }
	    else if (id == R.id.prev) {
			// check if the playlist being viewed is currently
			// being played
			if (isPlayingCurrentPlaylist()) {
				// if yes, then ask the audio service to skip back
				Intent prevIntent =
				    new Intent(
					audioService.getPrevAction(),
					null,
					this,
					audioService.getClass());
				startService(prevIntent);
			}
				
			// the playlist being viewed is not activated, so
			// only update the playlist's contents and UI
			else {
				if (playlist != null) {
					// Only the local selection moves here; the adapter redraws so the highlighted
					// row follows.
					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					int stringId = R.string.error_no_playlist;
					Toast toast = Toast.makeText(this, stringId,
					    Toast.LENGTH_LONG);
					toast.show();
				}
			}
	    }
	    else if (id == R.id.next) {
			// check if the playlist being viewed is currently
			// being played
			if (isPlayingCurrentPlaylist()) {
				// if yes, then ask the audio service to skip ahead
				Intent nextIntent =
				    new Intent(
					audioService.getNextAction(),
					null,
					this,
					audioService.getClass());
				startService(nextIntent);
			}
				
			// the playlist being viewed is not activated, so
			// only update the playlist's contents and UI
			else {
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					int stringId = R.string.error_no_playlist;
					Toast toast = Toast.makeText(this, stringId,
					    Toast.LENGTH_LONG);
					toast.show();
				}
			}
	    }
	    else if (id == R.id.indicator_shuffle) {
	        // Anything other than SEQUENTIAL counts as on, so a tap turns it back to SEQUENTIAL.
	        Playlist.ShuffleMode oldMode = getShuffleMode();
	        if (oldMode == Playlist.ShuffleMode.SEQUENTIAL) {
	            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
	        }
	        else {
	            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
	        }
	    }
	    else if (id == R.id.indicator_repeat) {
	        // Taps cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
	        Playlist.RepeatMode oldMode = getRepeatMode();
	        switch (oldMode) {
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
    protected Dialog onCreateDialog(int id) {
	    Dialog dialog;

	    switch (id) {

	    // Built once by the managed dialog system; onPrepareDialog fills it each time it is shown.
	    // OK and cancel clear showingTrackInfo so it is not shown again after recreation.
	    case DIALOG_SHOW_TRACK_INFO: {
	        trackInfoView = LayoutInflater.from(Audio368109.this).
		        inflate(R.layout.audio_track_info, null);

	        android.support.v7.app.AlertDialog.Builder builder =
		        new android.support.v7.app.AlertDialog.Builder(Audio368109.this);
	        builder.setCancelable(true);
	        builder.setView(trackInfoView);
	        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
		            @Override
		            public final void onClick(DialogInterface dialog, int id) {
		                showingTrackInfo = false;
		            }
		        });
	        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
		            @Override
		            public final void onCancel(DialogInterface dialog) {
		                showingTrackInfo = false;
		            }
		        });
	        dialog = builder.create();
	    } break;

	    // An indeterminate wait dialog; cancelling it cancels the running fetch and drops the
	    // pending item.
	    case DIALOG_GETTING_TRACK_INFO: {
	        ProgressDialog progressDialog =
		        new ProgressDialog(Audio368109.this);
	        progressDialog.setMessage(getString(R.string.getting_track_info));
	        progressDialog.setIndeterminate(true);
	        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
		            @Override
		            public final void onCancel(DialogInterface dialog) {
		                if (trackInfoTask != null) {
			                trackInfoTask.cancel(true);
			                trackInfoTask = null;
		                    pendingTrackInfoItem = null;
			                removeDialog(DIALOG_GETTING_TRACK_INFO);
		                }
		            }
		        });
	        dialog = progressDialog;
	    } break;

	    default:
	        dialog = super.onCreateDialog(id);
	        break;
	    }

	    return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
	    super.onPrepareDialog(id, dialog);

	    switch (id) {
	
	    case DIALOG_SHOW_TRACK_INFO: {
	        // Each section with an empty value is hidden together with its heading and divider
	        // line.
	        if (showingTrackInfo &&
		        trackInfoView != null) {
	            TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
	            if (titleText != null) {
                    String title;
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        title = trackInfoTitle;
                    }
                    else {
                        title = getString(R.string.track_has_no_title);
                    }
                    titleText.setText(title);
	            }
		    
	            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
	            View artistLine = trackInfoView.findViewById(R.id.artist_line);
	            TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
	            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
	                if (artistHeading != null) {
		                artistHeading.setVisibility(View.VISIBLE);
	                }
	                if (artistLine != null) {
		                artistLine.setVisibility(View.VISIBLE);
	                }
	                if (artistText != null) {
		                artistText.setText(trackInfoArtist);
		                artistText.setVisibility(View.VISIBLE);
	                }
	            }
	            else {
	                if (artistHeading != null) {
		                artistHeading.setVisibility(View.GONE);
	                }
	                if (artistLine != null) {
		                artistLine.setVisibility(View.GONE);
	                }
	                if (artistText != null) {
		                artistText.setVisibility(View.GONE);
	                }
	            }

	            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
	            View albumLine = trackInfoView.findViewById(R.id.album_line);
	            TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
	            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
	                if (albumHeading != null) {
		                albumHeading.setVisibility(View.VISIBLE);
	                }
	                if (albumLine != null) {
		                albumLine.setVisibility(View.VISIBLE);
	                }
	                if (albumText != null) {
		                albumText.setText(trackInfoAlbum);
		                albumText.setVisibility(View.VISIBLE);
	                }
	            }
	            else {
	                if (albumHeading != null) {
		                albumHeading.setVisibility(View.GONE);
	                }
	                if (albumLine != null) {
		                albumLine.setVisibility(View.GONE);
	                }
	                if (albumText != null) {
		                albumText.setVisibility(View.GONE);
	                }
	            }

	            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
	            View yearLine = trackInfoView.findViewById(R.id.year_line);
	            TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
	            if (trackInfoYear != null && trackInfoYear.length() > 0) {
	                if (yearHeading != null) {
		                yearHeading.setVisibility(View.VISIBLE);
	                }
	                if (yearLine != null) {
		                yearLine.setVisibility(View.VISIBLE);
	                }
	                if (yearText != null) {
		                yearText.setText(trackInfoYear);
		                yearText.setVisibility(View.VISIBLE);
	                }
	            }
	            else {
	                if (yearHeading != null) {
		                yearHeading.setVisibility(View.GONE);
	                }
	                if (yearLine != null) {
		                yearLine.setVisibility(View.GONE);
	                }
	                if (yearText != null) {
		                yearText.setVisibility(View.GONE);
	                }
	            }

	            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
	            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
	            TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
	            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
	                if (shoutcastHeading != null) {
		                shoutcastHeading.setVisibility(View.VISIBLE);
	                }
	                if (shoutcastLine != null) {
		                shoutcastLine.setVisibility(View.VISIBLE);
	                }
	                if (shoutcastText != null) {
		                shoutcastText.setText(trackInfoShoutcast);
		                shoutcastText.setVisibility(View.VISIBLE);
	                }
	            }
	            else {
	                if (shoutcastHeading != null) {
		                shoutcastHeading.setVisibility(View.GONE);
	                }
	                if (shoutcastLine != null) {
		                shoutcastLine.setVisibility(View.GONE);
	                }
	                if (shoutcastText != null) {
		                shoutcastText.setVisibility(View.GONE);
	                }
	            }

	            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
	            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
	            TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
	            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
	                if (descriptionHeading != null) {
		                descriptionHeading.setVisibility(View.VISIBLE);
	                }
	                if (descriptionLine != null) {
		                descriptionLine.setVisibility(View.VISIBLE);
	                }
	                if (descriptionText != null) {
		                descriptionText.setText(trackInfoDescription);
		                descriptionText.setVisibility(View.VISIBLE);
		                final ScrollView scrollView =
		                    (ScrollView)trackInfoView.findViewById(R.id.scrollview);
		                if (scrollView != null) {
		                    // Posted so the scroll happens after the restored text has been laid
		                    // out.
		                    scrollView.post(new Runnable() {
			                        @Override
			                        public final void run() {
			                            scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                               });
		                }
	                }
	            }
	            else {
	                if (descriptionHeading != null) {
		                descriptionHeading.setVisibility(View.GONE);
	                }
	                if (descriptionLine != null) {
		                descriptionLine.setVisibility(View.GONE);
	                }
	                if (descriptionText != null) {
		                descriptionText.setVisibility(View.GONE);
	                }
	            }
	        }
	    } break;

	    case DIALOG_GETTING_TRACK_INFO: {
	        final AudioItem item = pendingTrackInfoItem;
	        if (item != null) {
	            // Live streams get a MetadataTask when isNewBadHtml allows it, otherwise the
	            // dialog opens at once with empty stream info. Other items use an ArtworkTask for
	            // assets and a LyricsTask for URIs, each reporting to a callback built with this
	            // activity and the item.
	            if (item.type.isLiveStream()) {
		            if (isNewBadHtml(item.uri)) { 
		                pendingTrackInfoItem = item;
		                MetadataTask metadataTask = new MetadataTask(new Audio368109MetadataListener(this, item));
		                trackInfoTask = metadataTask;
		                metadataTask.execute(item.uri);
		            }
		            else {
                        showTrackInfo(item, StreamInfo.empty());
		            }
	            }
	            else {
			        pendingTrackInfoItem = item;
			        TrackInfoCallback receiver = new Audio368109TrackInfoCallback(this, item);
			        if (item.isAsset()) {
			            ArtworkTask artworkTask = new ArtworkTask(receiver);
			            trackInfoTask = artworkTask;
				        try {
					        String audioFileName = item.uri;
					        String audioFolder = playlist != null ? playlist.folder : null;
                            final String assetPath;
                            // Folder "tracks" and file "a.mp3" give "tracks/a.mp3"; a null or
                            // empty folder leaves "a.mp3".
                            if (audioFolder != null && !"".equals(audioFolder)) {
                                assetPath = audioFolder + "/" + audioFileName;
                            }
                            else {
                                assetPath = audioFileName;
                            }
                            artworkTask.execute(getAssets().openFd(assetPath));
				        }
				        catch (IOException ex) {
					        // When the asset cannot be opened, the fetch state is cleared and the
					        // fallback runnable is posted for the item instead.
					        ex.printStackTrace();
					        trackInfoTask = null;
					        pendingTrackInfoItem = null;
					        if (handler != null) {
						        handler.post(new Audio368109FallbackRunnable(this, item));
					        }
				        }
			        }
			        else {
			            LyricsTask lyricsTask = new LyricsTask(receiver);
			            trackInfoTask = lyricsTask;
			            lyricsTask.execute(item.uri);
			        }
	            }
	        }
	        else {
			    // No pending item is left, such as after the state was lost, so the error runnable
			    // is posted instead.
			    if (handler != null) {
		            handler.post(new Audio368109ErrorRunnable(this));
			    }
	        }
	    } break;
	    }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // After the system settings page returns, a granted permission resumes the pending request
	    // and a refusal drops it.
	    if (requestCode == 50) { // requestCode for ACTION_MANAGE_WRITE_SETTINGS
	        if (canWriteSettings()) {
		        if (pendingType != -1 && pendingTrackIndex != -1) {
		            setSoundWithPermission(pendingType, pendingTrackIndex);
		        }
	        }
	        else {
	            pendingType = -1;
	            pendingTrackIndex = -1;
	        }
	    }
	    super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	    // Request codes 1, 2 and 3 are the sound types passed by setSoundWithPermission; an empty
	    // result array means the request was cancelled. The pending values are cleared in every
	    // case afterwards.
	    switch (requestCode) {
	    case 1:
	        // If request is cancelled, the result arrays are empty.
	        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
		        startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
	        }
	        break;
	    case 2:
	        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
		        startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
	        }
	        break;
	    case 3:
	        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
		        startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
	        }
	        break;
	    default:
	        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	        break;
	    }
	    pendingType = -1;
	    pendingTrackIndex = -1;
    }
	
    @Override
    public boolean onContextItemSelected(MenuItem item) {
	    boolean doAction = false;

	    final int menuId = item.getItemId();

	    // onCreateTrackContextMenu adds each entry with the track index as its item id and the
	    // action as its group id, so both come back here.
	    int trackIndex = menuId;
	
	    // A menu ID of -1 does not refer to a track, so let the superclass handle it.
	    if (menuId == -1) {
	        // An id of -1 is not a track, so the superclass handles the item.
	        return super.onContextItemSelected(item);
	    }

	    final int groupId = item.getGroupId();
	
	    switch (groupId) {
        // Groups 1 to 3 set a ringtone, notification or alarm sound: the system settings grant is
        // requested first, then the storage permission inside setSoundWithPermission.
        case 1:
            if (ringtoneEnabled) {
                if (!canWriteSettings()) {
                    requestWriteSettingsPermission(1, trackIndex);
                }
                else {
                    setSoundWithPermission(1, trackIndex);
                }
            }
            break;

        case 2:
            if (notificationEnabled) {
                if (!canWriteSettings()) {
                    requestWriteSettingsPermission(2, trackIndex);
                }
                else {
                    setSoundWithPermission(2, trackIndex);
                }
            }
            break;

        case 3:
            if (alarmEnabled) {
                if (!canWriteSettings()) {
                    requestWriteSettingsPermission(3, trackIndex);
                }
                else {
                    setSoundWithPermission(3, trackIndex);
                }
            }
            break;

        // Shares the chosen row's text, falling back to the app name when it is empty.
        case 4:
            if (shareEnabled) {
                Intent shareIntent = null;
                if (this.playlist != null) {
                    AudioItem curItem = this.playlist.getItem(trackIndex);
                    if (curItem != null) {
                        String nowPlaying = getNowPlayingText(curItem);
                        if (nowPlaying.length() == 0) {
                            CharSequence stationName = AppInfo.getAppName(this, labelResId);
                            nowPlaying = getString(R.string.listening_to, stationName);
                        }

                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                    }
                    else {
                        int stringId = R.string.error_could_not_get_selected_item;
                        Toast toast = Toast.makeText(this, stringId, Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
                else {
                    int stringId = R.string.error_no_playlist;
                    Toast toast = Toast.makeText(this, stringId, Toast.LENGTH_LONG);
                    toast.show();
                }
                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
            }
            break;

        // The item is stored first; showDialog then runs onPrepareDialog, which starts the fetch
        // for it.
        case 6: {
		    if (this.playlist != null) {
		        final AudioItem audioItem = this.playlist.getItem(trackIndex);
		        if (audioItem != null) {
		            audioItem.type.isLiveStream();
		            pendingTrackInfoItem = audioItem;
		            showDialog(DIALOG_GETTING_TRACK_INFO);
		        }
		    }
	    } break;

        // Cache and playback entries for one track; doAction, which sends the analytics calls, is
        // set by groups 11, 14 and 15.
        case 11:
        case 12:
        case 13:
        case 14:
        case 15:
        case 16:
        case 17:
        case 18:
        case 19:
            // Set the flag when the action counts as a track action.
            switch (groupId) {
            // Download and play: the play intent carries the track index, playlist id, manager
            // prefix, title and a PendingIntent that reloads the saved playlist. Both pending
            // intents get fresh request codes from RequestCodes.next(), since PendingIntents
            // differing only in extras would otherwise be treated as the same one. The download
            // goes through the bound cache service or a DOWNLOAD intent.
            case 11:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        Playlist playlist = this.playlist;
                        int itemId = RequestCodes.next();
                        String songTitle = audioItem.title;
                        // Set up call to play the track after it downloads.
                        Intent playIntent = new Intent("com.evvezo.droid.karaoke.nike.ardila.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.evvezo.droid.karaoke.nike.ardila.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.evvezo.droid.karaoke.nike.ardila.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.evvezo.droid.karaoke.nike.ardila.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.evvezo.droid.karaoke.nike.ardila.extra.PLAYLIST_MANAGER_PREFIX", Audio368109_PlaylistManager.getActionPrefix());
                        if (songTitle != null && !songTitle.isEmpty()) {
                            playIntent.putExtra("com.evvezo.droid.karaoke.nike.ardila.extra.TITLE", songTitle);
                        }
                        // set up call to load the playlist
                        Intent loadIntent = Audio368109_PlaylistManager.createLoadIntent(this, "Audio368109_playlist.json");
                        int loadRequestCode = RequestCodes.next();
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, loadRequestCode, loadIntent, 0);
                        playIntent.putExtra("com.evvezo.droid.karaoke.nike.ardila.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                        PendingIntent pendingIntent = PendingIntent.getService(this, itemId, playIntent, 0);
                        if (pendingIntent != null) {
                            if (this.cacheService != null) {
			                    this.cacheService.download(audioItem.uri, false, true, pendingIntent);
                            }
			                else {
                                Intent downloadIntent = new Intent("com.evvezo.droid.karaoke.nike.ardila.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.evvezo.droid.karaoke.nike.ardila.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.evvezo.droid.karaoke.nike.ardila.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.evvezo.droid.karaoke.nike.ardila.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            doAction = true;
                        }
                        else {
                            int stringId = R.string.error_unable_to_start_audio_service;
                            Toast toast = Toast.makeText(this, stringId, Toast.LENGTH_LONG);
                            toast.show();
                        }
                    }
                }
                break;
            // Download only: through the bound cache service, or a DOWNLOAD intent with AUTOPLAY
            // false when it is not bound.
            case 12:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (this.cacheService != null) {
			                this.cacheService.downloadFile(audioItem.uri);
                        }
			            else {
                            Intent intent = new Intent("com.evvezo.droid.karaoke.nike.ardila.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.evvezo.droid.karaoke.nike.ardila.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.evvezo.droid.karaoke.nike.ardila.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13:
                if (this.playlist != null && cacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null) {
			            this.cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(trackIndex);
                doAction = true;
                break;
            // Pauses only when the row is the current track of the playlist the service is
            // playing.
            case 16:
                if (audioService != null && this.playlist != null) {
                    boolean samePlaylist = this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex);
                    if (samePlaylist) {
                        audioService.startIndex = 0;
                        audioService.setResumeRequested(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            // Stops only under the same condition as pause.
            case 17:
                if (audioService != null && this.playlist != null) {
                    boolean samePlaylist = this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex);
                    if (samePlaylist) {
                        audioService.startIndex = 0;
                        audioService.setResumeRequested(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            // Restart from the beginning: the current track is sought to 0 and its stored progress
            // reset; another track only has its stored progress reset through the cache service.
            // The list redraws when either happened.
            case 18:
                if (audioService != null && this.playlist != null) {
                    boolean updated = false;
                    boolean samePlaylist = this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex);
                    if (samePlaylist) {
                        audioService.startIndex = 0;
                        audioService.setResumeRequested(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.updateProgress(this.playlist.getUri(trackIndex), 0);
                        }
                        updated = true;
                    }
                    else if (cacheService != null) {
                        cacheService.updateProgress(this.playlist.getUri(trackIndex), 0);
                        updated = true;
                    }
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file through the bound service, or through a DELETE intent when
            // it is not bound.
            case 19:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null) {

                        if (cacheService != null) {
			                this.cacheService.deleteCache(audioItem.uri);
                        }
			            else {
                            Intent intent = new Intent("com.evvezo.droid.karaoke.nike.ardila.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.evvezo.droid.karaoke.nike.ardila.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            if (doAction) {
                getEventName();
                getActivityTitleForAnalytics();
            }
            break;

        default:
            return super.onContextItemSelected(item);
        }
        // Every group handled above reports the item as consumed, even when its checks let nothing
        // happen.
        return true;
    }

    @Override
    public final void onCreateTrackContextMenu(final ContextMenu menu, final int trackIndex) {
        // Only a valid index gets entries. The info entry needs an item; the ringtone entry also
        // needs a phone; cache entries are added by AudioListAdapter, which is told whether the
        // cache service is bound.
        if (this.playlist != null && this.playlist.isValidIndex(trackIndex)) {
            // set the context menu title based on the track title
            final AudioItem item = this.playlist.getItem(trackIndex);
            if (item != null) {
                String title = item.title;
                menu.setHeaderTitle(title);
                int groupId = 6;
                int titleId = R.string.audio_context_menu_track_info;
                menu.add(groupId, trackIndex, Menu.NONE, titleId);
            }
            else {
                int titleId = R.string.audio_context_menu_title;
                menu.setHeaderTitle(titleId);
            }

            if (this.ringtoneEnabled && this.isCellularDevice()) {
                int groupId = 1;
                int titleId = R.string.audio_context_menu_ringtone;
                menu.add(groupId, trackIndex, Menu.NONE, titleId);
            }
            if (this.notificationEnabled) {
                int groupId = 2;
                int titleId = R.string.audio_context_menu_notification_sound;
                menu.add(groupId, trackIndex, Menu.NONE, titleId);
            }
            if (this.alarmEnabled) {
                int groupId = 3;
                int titleId = R.string.audio_context_menu_alarm_sound;
                menu.add(groupId, trackIndex, Menu.NONE, titleId);
            }
            if (this.shareEnabled) {
                int groupId = 4;
                int titleId = R.string.audio_context_menu_share;
                menu.add(groupId, trackIndex, Menu.NONE, titleId);
            }
            AudioListAdapter.addCacheMenuItems(menu, trackIndex, item, playlist, audioService, cacheService != null);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    void stopBlink() {
	    // Does nothing until the time view has been looked up; the view is forced visible so the
	    // blink cannot leave it hidden.
	    if (blinkController != null) {
	        if (currentTimeView != null) {
		        blinkController.stop();
		        currentTimeView.setVisibility(View.VISIBLE);
	        }
	    }
    }

    @Override
    public void onBackPressed() {
	    super.onBackPressed();
    }
	
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
	    // Marks that this instance is being handed over for a configuration change; onPause resets
	    // it.
	    retainingConfig = true;
	    return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the first fully visible row, or 0 when none is, plus the playlist's player state and
     * current index, with commit so they are written before returning.
     */
    private void savePreferences() {
	    if (this.layoutManager != null) {
	        int startIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
	        if (startIndex == RecyclerView.NO_POSITION) {
		        startIndex = 0;
	        }
	        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
	        if (prefs != null) {
		        SharedPreferences.Editor editor = prefs.edit();
		        if (editor != null) {
		            editor.putInt("listIndex", startIndex);
		            if (playlist != null) {
			            editor.putString("playerState", playlist.playerState.name());
			            editor.putInt("currentTrack", playlist.getCurrentIndex());
		            }
		            editor.commit();
		        }
	        }
	    }
    }

    @Override
    protected void onPause() {
	    super.onPause();

	    // Saving on pause keeps the scroll position for refreshAdapter even if the activity is
	    // killed afterwards.
	    savePreferences();

	    retainingConfig = false;
    }

    @Override
    protected void onRestart() {
	    super.onRestart();

	    // Only manager-built playlists react to the manager's stored status: EXPANDED re-expands,
	    // SAVED reloads with a 24-hour age limit.
	    if (playlistExpandable) {
	        AdHelper.onActivityRestart();

	        PlaylistStatus status = Audio368109_PlaylistManager.readStatus(this);
	        if (status == PlaylistStatus.EXPANDED) {
		        expandPlaylist();
	        }
	        else if (status == PlaylistStatus.SAVED) {
		        long maxAge = 24 * 60 * 60 * 1000L;
		        loadPlaylist(maxAge);
	        }
	    }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
	    super.onRestoreInstanceState(savedInstanceState);

    }

    @Override
    protected void onResume() {
	    super.onResume();

    }
	
    // Called to retrieve per-instance state from an activity before being killed
    // so that the state can be restored in onCreate(Bundle) or
    // onRestoreInstanceState(Bundle) (the Bundle populated by this method
    // will be passed to both).
    @Override
    public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	
	    if (pendingTrackInfoItem != null) {
	        outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
	    }
	    outState.putString("LastBad7Html", lastBadHtml);
	    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
	    // The scroll position is captured only while the info dialog is showing; otherwise no
	    // position is saved and onCreate reads the default 0.
	    if (showingTrackInfo &&
	        trackInfoView != null) {
	        View scrollerView = trackInfoView.findViewById(R.id.scrollview);
	        if (scrollerView != null) {
	            trackInfoScrollY = scrollerView.getScrollY();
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

    @Override
    protected void onStart() {
	    // Binds the audio and cache services once and registers the three local receivers once
	    // each, then refreshes the controls from whatever state is known.
	    super.onStart();

	    playerType = PodcastPreferences.getPlayerType(this);

	    // Skipped while a bind is already in progress or done, such as one started by playTrack,
	    // so the connection is not bound twice.
	    if (!serviceBound && !bindRequested) {
	        bindRequested = true;
	        Intent intent = new Intent("com.evvezo.droid.karaoke.nike.ardila.audio.action.START", null, this, AudioService.class);
	        intent.putExtra("com.evvezo.droid.karaoke.nike.ardila.extra.PLAYER_TYPE", 0);
	        bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
	        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
	    }

	    if (audioServiceReceiver == null) {
	        IntentFilter filter = new IntentFilter("com.evvezo.droid.karaoke.nike.ardila.broadcast.STATE_CHANGED");
	        filter.addAction("com.evvezo.droid.karaoke.nike.ardila.broadcast.NOW_PLAYING_TEXT_CHANGED");
	        filter.addAction("com.evvezo.droid.karaoke.nike.ardila.broadcast.POSITION_CHANGED");
	        filter.addAction("com.evvezo.droid.karaoke.nike.ardila.broadcast.TRACK_CHANGED");
	        filter.addAction("com.evvezo.droid.karaoke.nike.ardila.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        audioServiceReceiver = new AudioServiceReceiver();
	        if (audioServiceReceiver != null) {
		        broadcastManager.registerReceiver(audioServiceReceiver, filter);
	        }
	    }

	    if (setRingtoneReceiver == null) {
	        IntentFilter filter = new IntentFilter("com.evvezo.droid.karaoke.nike.ardila.SetRingtoneService.RINGTONE_SET");
	        filter.addAction("com.evvezo.droid.karaoke.nike.ardila.SetRingtoneService.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        setRingtoneReceiver = new SetRingtoneReceiver();
	        if (setRingtoneReceiver != null) {
		        broadcastManager.registerReceiver(setRingtoneReceiver, filter);
	        }
	    }

	    if (playlistManagerReceiver == null) {
	        IntentFilter filter = new IntentFilter("com.evvezo.droid.karaoke.nike.ardila.Audio368109.PlaylistManager.broadcast.PLAYLIST_LOADED");
	        filter.addAction("com.evvezo.droid.karaoke.nike.ardila.Audio368109.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	        filter.addAction("com.evvezo.droid.karaoke.nike.ardila.Audio368109.PlaylistManager.broadcast.PLAYLIST_SAVED");
	        filter.addAction("com.evvezo.droid.karaoke.nike.ardila.Audio368109.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	        filter.addAction("com.evvezo.droid.karaoke.nike.ardila.Audio368109.PlaylistManager.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        playlistManagerReceiver = new PlaylistManagerReceiver();
	        if (playlistManagerReceiver != null) {
		        broadcastManager.registerReceiver(playlistManagerReceiver, filter);
	        }
	    }

	    updateControls();
    }

    /**
     * Saves a manager-built playlist unless the manager is already saving or expanding, cancels
     * the cache sync, unbinds both services, unregisters the receivers and drops cached views.
     */
    @Override
    protected void onStop()
    {
	    super.onStop();

	    if (playlistExpandable) {
	        if (!Audio368109_PlaylistManager.isSavingOrExpanding(this)) {
		        savePlaylistState();
	        }
	    }

	    if (cacheSyncTask != null) {
	        cacheSyncTask.cancel(true);
	        cacheSyncTask = null;
	    }

	    // The two services are bound together in onStart, so both connections are released
	    // together here and all three flags are reset.
	    if (serviceBound || bindRequested) {
	        unbindService(playlistConnection);
	        unbindService(cacheConnection);
	        cacheBound = false;
	        serviceBound = false;
	        bindRequested = false;
	    }

	    // unregister the broadcast receivers
	    if (audioServiceReceiver != null) {
	        broadcastManager.unregisterReceiver(audioServiceReceiver);
	        audioServiceReceiver = null;
	    }
	    if (setRingtoneReceiver != null) {
	        broadcastManager.unregisterReceiver(setRingtoneReceiver);
	        setRingtoneReceiver = null;
	    }
	    if (playlistManagerReceiver != null) {
	        broadcastManager.unregisterReceiver(playlistManagerReceiver);
	        playlistManagerReceiver = null;
	    }

	    // Cleared so these views are looked up again after the next start.
	    trackTitleView = null;
	    seekBar = null;

	    stopRefresh();
    }

    @Override
    protected void onDestroy() {

        // The fetch is cancelled so no result arrives for a destroyed activity; the service
        // reference is dropped before the superclass finishes.
        if (trackInfoTask != null) {
	        trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
	    pendingTrackInfoItem = null;

	    audioService = null;

	    super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
	    // The layout must provide the views this class looks up, including the music_controls
	    // stub, the recycler and the ad container.
	    setContentView(R.layout.audio_main);
    }
}
