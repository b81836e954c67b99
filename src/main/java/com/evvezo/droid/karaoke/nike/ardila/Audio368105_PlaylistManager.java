/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast whose action starts with the shared prefix.
 * Progress is kept both in the status field and in a private SharedPreferences file named after
 * the prefix, so other components read it through the static status helpers without binding to the
 * service. The loaded or expanded playlist is held in the static currentPlaylist. EXPAND reads it
 * and SAVE writes it out, so both need an earlier LOAD or setCurrentPlaylist to have anything to
 * work on. CANCEL is handled in onStartCommand on the main thread by flagging the loader and
 * expander that the worker is using.
 */
package com.evvezo.droid.karaoke.nike.ardila;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio368105_PlaylistManager extends IntentService {
    /**
     * Volatile because onStartCommand and onDestroy cancel these from the main thread while
     * onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.Expander expander;
    private volatile Playlist.PlaylistLoader loader;
    private volatile PlaylistStatus status;
    private LocalBroadcastManager broadcaster;
    /**
     * Once set by a CANCEL it stays true for this service instance, so later LOAD results and
     * EXPAND requests handled by it are reported as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Static so it outlives a service instance and is shared through the getter and setter; it is
     * not written to preferences.
     */
    private static Playlist currentPlaylist;

    public Audio368105_PlaylistManager() {
        super("Audio368105_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * The trailing dot lets action names be appended directly; the preferences file name is this
     * string with that dot cut off.
     */
    public static String getActionPrefix() {
        return "com.evvezo.droid.karaoke.nike.ardila.Audio368105.PlaylistManager.";
    }

    @SuppressWarnings("SameParameterValue")
    static Intent createLoadIntent(Context context, String fileName) {
        // A MAX_AGE of 0 turns off the age check in loadPlaylist, which only applies a positive
        // limit; the one-day default in onHandleIntent applies only when the extra is absent.
        Intent intent = new Intent(getActionPrefix() + "action.LOAD",
                null, context, Audio368105_PlaylistManager.class);
        intent.putExtra("com.evvezo.droid.karaoke.nike.ardila.PlaylistManager.extra.FILENAME", fileName);
        //noinspection ConstantConditions
        intent.putExtra("com.evvezo.droid.karaoke.nike.ardila.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
        return intent;
    }

    @SuppressWarnings("SameParameterValue")
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences pref = getSharedPreferences(getActionPrefix().substring(0,
                getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor;
        String status_str = status.name();

        if (pref != null) {
            editor = pref.edit();
            if (editor != null) {
                editor.putString("STATUS", status_str);
                editor.commit();
            }
        }
    }

    /**
     * Reads the last status written by any instance, or UNKNOWN if none was written; the stored
     * name is turned back with valueOf, so it must match a PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences pref = context.getSharedPreferences(getActionPrefix().substring(0,
                getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        if (pref != null) {
            if (pref.contains("STATUS")) {
                status = PlaylistStatus.valueOf(pref.getString("STATUS",
                        PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as busy here and as working in isWorking; LOADING and SAVING each count for
     * only one of the two.
     */
    static boolean isBusy(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isWorking(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel reaches a load or
        // expand already running on the worker; the intent still goes on to super and reaches
        // onHandleIntent, which ignores it.
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A save is not interrupted on destroy; only a load or expansion still pending or running
        // is flagged as cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Every error broadcast carries the current status name, so receivers learn the kind of
     * failure from the STATUS extra rather than from the action.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.evvezo.droid.karaoke.nike.ardila.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null)
            errorIntent.putExtra("com.evvezo.droid.karaoke.nike.ardila.PlaylistManager.extra.FILENAME", fileName);
        if (playlistId != null)
            errorIntent.putExtra("com.evvezo.droid.karaoke.nike.ardila.PlaylistManager.extra.PLAYLIST_ID", playlistId);

        broadcaster.sendBroadcast(errorIntent);
    }

    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist loadedPlaylist = null;
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The age is measured from when the load started, not when it finished.
                long snapTime = System.currentTimeMillis();
                loader.load(this, fileName);
                // A cancelled or failed load returns null without changing the status the caller
                // set.
                if (loader.isCancelled() || loader.isFailed())
                    return null;
                long age = snapTime - loader.timestamp;
                // A negative age means the stored timestamp is in the future; that and exceeding
                // the limit both give STALE. Example: maxAge 86,400,000 and a timestamp 25 hours
                // old give STALE and a null result.
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                loadedPlaylist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(loadedPlaylist);
            } catch (FileNotFoundException ex) {
                // A missing file yields NOT_FOUND and a null result, which onHandleIntent reports
                // as PLAYLIST_NOT_LOADED.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return loadedPlaylist;
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        // A null playlist, a null or empty name, or a failed write all fall through to the error
        // path at the end; only a successful save returns early.
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field; while the status is SAVING, onDestroy leaves this loader
            // alone.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;

            try {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                Intent saveintent = new Intent();
                saveintent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                saveintent.addCategory(Intent.CATEGORY_DEFAULT);
                saveintent.putExtra("com.evvezo.droid.karaoke.nike.ardila.PlaylistManager.extra.FILENAME", fileName);
                broadcaster.sendBroadcast(saveintent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist newPlaylist;
        boolean autoSave = false;

        if (intent != null) {
            final String action = intent.getAction();

            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                // The status is LOADING before any check, so a failed load without its own status
                // reports LOADING in the broadcast.
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra("com.evvezo.droid.karaoke.nike.ardila.PlaylistManager.extra.FILENAME");
                //noinspection ConstantConditions
                long maxAge = intent.getLongExtra("com.evvezo.droid.karaoke.nike.ardila.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        1000 * 60 * 60 * 24); // one day
                // A missing or empty name fails before any loader is created.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    newPlaylist = loadPlaylist(fileName, maxAge);
                    // Any cancel, whether the flag, the loader, or an expander left from an
                    // earlier EXPAND on this instance, turns the outcome into CANCELLED_LOADING
                    // even if a playlist was read.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null ||
                            !expander.isCancelled())) {
                        if (newPlaylist != null) {
                            if (newPlaylist != null) {
                                Intent loadIntent = new Intent();
                                loadIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                                loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The playlist becomes current before the broadcast, so receivers
                                // calling getCurrentPlaylist already see it.
                                currentPlaylist = newPlaylist;
                                loadIntent.putExtra("com.evvezo.droid.karaoke.nike.ardila.PlaylistManager.extra.FILENAME", fileName);
                                loadIntent.putExtra("com.evvezo.droid.karaoke.nike.ardila.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                                broadcaster.sendBroadcast(loadIntent);
                            }
                        } else {
                            // Covers STALE, NOT_FOUND, ERROR_LOADING and failed loads; receivers
                            // tell them apart by the STATUS extra.
                            Intent loadIntent = new Intent();
                            loadIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                            loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            loadIntent.putExtra("com.evvezo.droid.karaoke.nike.ardila.PlaylistManager.extra.STATUS", status.name());
                            loadIntent.putExtra("com.evvezo.droid.karaoke.nike.ardila.PlaylistManager.extra.FILENAME", fileName);
                            broadcaster.sendBroadcast(loadIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                if (currentPlaylist != null) {
                    String playlistId = currentPlaylist.id;
                    //noinspection ConstantConditions
                    int filesResId = intent.getIntExtra("com.evvezo.droid.karaoke.nike.ardila.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.evvezo.droid.karaoke.nike.ardila.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.evvezo.droid.karaoke.nike.ardila.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.evvezo.droid.karaoke.nike.ardila.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String fileName = intent.getStringExtra("com.evvezo.droid.karaoke.nike.ardila.PlaylistManager.extra.FILENAME");
                    // SAVE_AFTER_EXPANDING is honoured even when no name was sent; savePlaylist
                    // then rejects the null name with ERROR_SAVING and an error broadcast.
                    if (!"".equals(fileName))
                        autoSave = intent.getBooleanExtra(
                                "com.evvezo.droid.karaoke.nike.ardila.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    newPlaylist = null;

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander starts from the current playlist's id and name and
                            // takes its tracks from four parallel resource arrays.
                            expander = new Playlist.Expander(currentPlaylist.id, currentPlaylist.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // The expanded playlist keeps the current playlist's expand,
                                // shuffle and repeat modes and its activity.
                                expander.expandMode = currentPlaylist.expandMode;
                                expander.shuffleMode = currentPlaylist.shuffleMode;
                                expander.repeatMode = currentPlaylist.repeatMode;
                                expander.activityClassName = currentPlaylist.activityClassName;
                                newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).
                                        build();
                            }
                        }
                    }

                    // A cancel arriving during expansion reports CANCELLED_EXPANDING with the id
                    // captured before expanding.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the playlist as it was before expansion, since
                        // currentPlaylist is replaced only afterwards.
                        AudioService.onPlaylistExpanded(currentPlaylist);
                        if (newPlaylist != null) {
                            Intent expandIntent = new Intent();
                            expandIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;
                            expandIntent.putExtra("com.evvezo.droid.karaoke.nike.ardila.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                            broadcaster.sendBroadcast(expandIntent);
                        }
                        // Auto-save runs after the EXPANDED broadcast and moves the status on to
                        // SAVING, then SAVED or ERROR_SAVING.
                        if (autoSave)
                            savePlaylist(newPlaylist, fileName);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist nothing is expanded, and the error broadcast names
                    // neither file nor playlist.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                // Saves whatever playlist is current; with none, savePlaylist ends in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(
                        "com.evvezo.droid.karaoke.nike.ardila.PlaylistManager.extra.FILENAME"));
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // ignore
            }
        }
    }
}
