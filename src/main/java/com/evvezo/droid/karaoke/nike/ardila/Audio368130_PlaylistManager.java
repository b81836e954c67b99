/*
 * Runs playlist load, expand and save jobs in the background, one intent at a time on the worker
 * thread that IntentService provides, and reports each outcome through local broadcasts. LOAD
 * reads a file through Playlist.PlaylistLoader, EXPAND rebuilds the current playlist with extra
 * tracks taken from string-array resources, and SAVE writes the current playlist back to a file.
 * The playlist that LOAD and EXPAND produce is kept in a static field, so later SAVE and EXPAND
 * intents and other classes see it. Every status change is also written to private
 * SharedPreferences, which lets static helpers query progress without a service instance. A CANCEL
 * intent is acted on in onStartCommand, ahead of the queue, by flagging and cancelling the running
 * worker.
 */
package com.evvezo.droid.karaoke.nike.ardila;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio368130_PlaylistManager extends IntentService {
    /**
     * Action names carry this prefix, while the extra keys below use a different prefix that lacks
     * the Audio368130 segment.
     */
    public static final String ACTION_PREFIX = "com.evvezo.droid.karaoke.nike.ardila.Audio368130.PlaylistManager.";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";


    public static final String LOAD_EXTRA_PREFIX = "com.evvezo.droid.karaoke.nike.ardila.PlaylistManager.extra.";
    public static final String EXTRA_FILENAME = LOAD_EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISEC = LOAD_EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /**
     * Same string as LOAD_EXTRA_PREFIX, so load and expand extras share one key namespace;
     * EXTRA_FILENAME serves LOAD, EXPAND and SAVE alike.
     */
    public static final String EXPAND_EXTRA_PREFIX = "com.evvezo.droid.karaoke.nike.ardila.PlaylistManager.extra.";
    public static final String EXTRA_FILES_RES_ID = EXPAND_EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXPAND_EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXPAND_EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXPAND_EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    /**
     * Honoured only when EXTRA_FILENAME is not the empty string; see the EXPAND branch.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXPAND_EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Carries a PlaylistStatus constant name, as produced by status.name().
     */
    public static final String EXTRA_STATUS = LOAD_EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_PLAYLIST_ID = LOAD_EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * Added to every broadcast, so a receiver's IntentFilter must list this category for the
     * broadcast to match.
     */
    public static final String BCAST_CAT = "android.intent.category.DEFAULT";

    public static final String BCAST_PREFIX = "com.evvezo.droid.karaoke.nike.ardila.Audio368130.PlaylistManager.";
    public static final String BCAST_PLAYLIST_LOADED = BCAST_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BCAST_PLAYLIST_NOT_LOADED =
            BCAST_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BCAST_PLAYLIST_EXPANDED = BCAST_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BCAST_PLAYLIST_SAVED = BCAST_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BCAST_ERROR = BCAST_PREFIX + "broadcast.ERROR";

    /**
     * SharedPreferences file holding the last status under PREFS_KEY_STATUS; it outlives each
     * service instance.
     */
    public static final String PREFS = "com.evvezo.droid.karaoke.nike.ardila.Audio368130.PlaylistManager";
    public static final String PREFS_KEY_STATUS = "STATUS";

    // The current playlist, shared statically.
    private static Playlist currentPlaylist;

    // Objects used when loading or expanding.
    private volatile boolean cancelled;
    /**
     * In-memory copy of the status, read by broadcastError, the not-loaded broadcast and
     * onDestroy; setStatus keeps it in step with the stored copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Shared by loading and saving; onStartCommand and onDestroy run on the main thread and reach
     * the worker's loader through this volatile field to cancel it.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.Expander playlistExpander;
    /**
     * Set in onCreate, so it is ready before any intent is handled.
     */
    private LocalBroadcastManager localBroadcastManager;

    public Audio368130_PlaylistManager() {
        super("Audio368130_PlaylistManager");
    }

    // Builds a LOAD intent; a max age of 0 accepts a file of any age.
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio368130_PlaylistManager.class);
        intent.putExtra(Audio368130_PlaylistManager.EXTRA_FILENAME, fileName);
        intent.putExtra(Audio368130_PlaylistManager.EXTRA_MAX_AGE_MILLISEC, 0L);
        return intent;
    }

    /**
     * Returns the loaded playlist, or null on cancel, failure, staleness or an I/O error. It
     * stores FRESH, STALE, NOT_FOUND or ERROR_LOADING, but leaves the status untouched when the
     * loader reports cancelled or failed, so the caller's LOADING stays stored.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        PlaylistStatus errorStatus;

        playlistLoader = new Playlist.PlaylistLoader();
        if (null == playlistLoader) {
            return null;
        }

        try {
            // The clock is read before loading, so the time spent loading doesn't count toward the
            // file's age.
            long now = System.currentTimeMillis();
            playlistLoader.load(this, fileName);
            if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
                // Cancelled or failed.
                return null;
            }
            long fileAge = now - playlistLoader.timestamp;
            // With one day (86,400,000 ms) as the limit, a file stamped two days earlier has age
            // 172,800,000 and is STALE; a timestamp later than now gives a negative age and is
            // STALE too. A limit of 0 or less skips the check.
            if (maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis)) {
                // Old file.
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            Playlist playlist = playlistLoader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);

            // AudioService is told before the caller publishes the playlist as current.
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        } catch (FileNotFoundException e) {
            errorStatus = PlaylistStatus.NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            errorStatus = PlaylistStatus.ERROR_LOADING;
        }
        setStatus(errorStatus);
        return null;
    }

    /**
     * Works from any component, since it reads only the stored status; UNKNOWN when nothing was
     * stored. A stored string that names no PlaylistStatus constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences settings = contextWrapper.getSharedPreferences(
                Audio368130_PlaylistManager.PREFS, MODE_PRIVATE);
        if (settings != null && settings.contains(
                Audio368130_PlaylistManager.PREFS_KEY_STATUS)) {
            status = PlaylistStatus.valueOf(settings.getString(
                    Audio368130_PlaylistManager.PREFS_KEY_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist newCurrentPlaylist) {
        Audio368130_PlaylistManager.currentPlaylist = newCurrentPlaylist;
    }

    /**
     * Saves through a PlaylistLoader wrapping the playlist, then broadcasts BCAST_PLAYLIST_SAVED
     * with the file name; a null playlist, a null or empty name, or an IOException ends in
     * ERROR_SAVING and BCAST_ERROR.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (null == playlist || null == fileName || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }

        // SAVING is stored before the loader is replaced, so onDestroy sees SAVING and leaves this
        // loader's state alone.
        setStatus(PlaylistStatus.SAVING);
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (null == playlistLoader) {
            return;
        }

        try {
            playlistLoader.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            Intent bcastIntent = new Intent();
            bcastIntent.setAction(BCAST_PLAYLIST_SAVED);
            bcastIntent.addCategory(BCAST_CAT);
            bcastIntent.putExtra(EXTRA_FILENAME, fileName);
            localBroadcastManager.sendBroadcast(bcastIntent);
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Updates the field and the preferences together; commit() writes synchronously, so readStatus
     * sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences settings = getSharedPreferences(PREFS, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREFS_KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reports the current status field, so callers store the error status first. A null file name
     * or id is left out of the intent.
     */
    private void broadcastError(String fileName, String id) {
        Intent bcastIntent = new Intent();
        bcastIntent.setAction(BCAST_ERROR);
        bcastIntent.addCategory(BCAST_CAT);
        bcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (null != fileName) {
            bcastIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (null != id) {
            bcastIntent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        localBroadcastManager.sendBroadcast(bcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read only the stored status, so they reflect the last status written whether or
     * not a service instance exists.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return Audio368130_PlaylistManager.readStatus(contextWrapper) ==
                PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = Audio368130_PlaylistManager.readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = Audio368130_PlaylistManager.readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Don't cancel if we're just saving.
        if (status != PlaylistStatus.SAVING) {
            // Kill any loading or downloading.
            if (null != playlistLoader && (playlistLoader.isPending() || playlistLoader.isRunning())) {
                // The loader is marked cancelled only while pending or running; a finished loader
                // keeps its state.
                playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }

        // Same for expanding.
        if (null != playlistExpander && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            // The expander is cancelled whatever the status, unlike the loader above.
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    // Broadcasts messages corresponding to the activity that occurred:
    // BCAST_PLAYLIST_LOADED, BCAST_PLAYLIST_SAVED, BCAST_PLAYLIST_NOT_LOADED,
    // BCAST_PLAYLIST_EXPANDED or BCAST_ERROR.
    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName;
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the name is checked, so isLoadingOrExpanding reports it
                // at once; a null or empty file name then turns it into ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the extra is missing. createLoadIntent() passes 0, which
                // disables the age check.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISEC,
                        DateUtils.DAY_IN_MILLIS);
                if (null == fileName || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                // loadPlaylist() sets the status.
                Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
                // Cancellation wins over the result: even a loaded playlist is dropped and
                // CANCELLED_LOADING is broadcast. The expander field persists on this instance, so
                // a cancelled expander from an earlier EXPAND also leads here.
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
                        playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                if (null != playlist) {
                    if (null != playlist) {
                        Intent bcastIntent = new Intent();
                        bcastIntent.setAction(BCAST_PLAYLIST_LOADED);
                        bcastIntent.addCategory(BCAST_CAT);
                        // The playlist becomes current before the broadcast, so receivers calling
                        // getCurrentPlaylist() get the new one.
                        Audio368130_PlaylistManager.currentPlaylist = playlist;
                        bcastIntent.putExtra(EXTRA_FILENAME, fileName);
                        bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        localBroadcastManager.sendBroadcast(bcastIntent);
                    }
                } else {
                    Intent bcastIntent = new Intent();
                    bcastIntent.setAction(BCAST_PLAYLIST_NOT_LOADED);
                    bcastIntent.addCategory(BCAST_CAT);
                    // The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND,
                    // ERROR_LOADING, or LOADING when the loader failed or was cancelled.
                    bcastIntent.putExtra(EXTRA_STATUS, status.name());
                    bcastIntent.putExtra(EXTRA_FILENAME, fileName);
                    localBroadcastManager.sendBroadcast(bcastIntent);
                }
                return;
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // EXPAND works from the static current playlist, so a LOAD or setCurrentPlaylist()
                // call must come first.
                Playlist oldPlaylist = Audio368130_PlaylistManager.currentPlaylist;
                if (null == oldPlaylist) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String oldPlaylistId = null;
                if (null != oldPlaylist) {
                    oldPlaylistId = oldPlaylist.id;
                }

                // Each ID must name a string-array resource; the default 0 names none, and
                // Resources.getStringArray throws Resources.NotFoundException for an ID it can't
                // find.
                int fileNamesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                fileName = intent.getStringExtra(EXTRA_FILENAME);
                // An empty name turns saving off whatever the boolean extra says; a missing (null)
                // name passes this test, and savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(fileName) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // cancelled is set only by a CANCEL intent in onStartCommand and stays true for
                // the rest of this instance.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylist.id);
                    return;
                } else if (null != oldPlaylist) {
                    Resources resources = getResources();
                    if (null != resources) {
                        playlistExpander = new Playlist.Expander(oldPlaylist.id, oldPlaylist.name);
                        if (null != playlistExpander) {
                            String[] files = resources.getStringArray(fileNamesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // The new playlist keeps the old one's id, name, modes and activity
                            // class; only the tracks come from the resource arrays.
                            playlistExpander.expandMode = oldPlaylist.expandMode;
                            playlistExpander.shuffleMode = oldPlaylist.shuffleMode;
                            playlistExpander.repeatMode = oldPlaylist.repeatMode;
                            playlistExpander.activityClassName = oldPlaylist.activityClassName;
                            playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                if (null != playlistExpander && playlistExpander.isCancelled()) {
                    // Cancelled.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                    return;
                }
                if (null != playlist) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService gets the old playlist, because currentPlaylist is replaced only
                    // below.
                    AudioService.onPlaylistExpanded(oldPlaylist);

                    if (null != playlist) {
                        Intent bcastIntent = new Intent();
                        bcastIntent.setAction(BCAST_PLAYLIST_EXPANDED);
                        bcastIntent.addCategory(BCAST_CAT);
                        Audio368130_PlaylistManager.currentPlaylist = playlist;
                        bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        localBroadcastManager.sendBroadcast(bcastIntent);
                    }

                    if (saveAfterExpanding) {
                        // savePlaylist sends its own SAVED or ERROR broadcast after the EXPANDED
                        // one.
                        savePlaylist(playlist, fileName);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                }
                return;
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current; a null one ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                fileName = intent.getStringExtra(EXTRA_FILENAME);
                this.savePlaylist(Audio368130_PlaylistManager.currentPlaylist, fileName);
                return;
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling already happened in onStartCommand when this intent arrived, so
                // nothing is left to do here.
                return;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every intent goes on to onHandleIntent(); CANCEL also kills the
        // loader and/or expander.
        if (null != intent && ACTION_CANCEL.equals(intent.getAction())) {
            // onStartCommand runs on the main thread while onHandleIntent may still be busy on the
            // worker thread, so these volatile fields are how cancellation reaches a running job.
            cancelled = true;
            // Stop loading, also.
            if (null != playlistLoader) {
                playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            // Stop expanding.
            if (null != playlistExpander) {
                playlistExpander.cancel();
            }
            // Stopping the service leads to onDestroy, which again cancels any loader or expander
            // still pending or running.
            stopSelf();
        }

        // The super call queues the intent, CANCEL included, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
