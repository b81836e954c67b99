/*
 * Loads, expands and saves a playlist on the IntentService worker thread, and reports each outcome
 * as a local broadcast. onHandleIntent picks a path by action. LOAD reads a Playlist through a
 * Playlist.PlaylistLoader, with an optional age check. EXPAND builds a new playlist from the
 * current one plus four string-array resources through a Playlist.Expander. SAVE writes the
 * current playlist to a file. The latest playlist sits in a static field shared by every instance,
 * and each step records its status both in a field and in shared preferences, so static helpers
 * can query it from elsewhere. Cancel intents are acted on in onStartCommand, which sets the flags
 * and loader state that the worker checks once loading or expanding returns.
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

public class Audio368624_PlaylistManager extends IntentService {

    //================================================================================
    // Constants
    //================================================================================

    private static final String ACTION_LOAD =
        "com.evvezo.droid.karaoke.nike.ardila.Audio368624.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
        "com.evvezo.droid.karaoke.nike.ardila.Audio368624.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
        "com.evvezo.droid.karaoke.nike.ardila.Audio368624.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
        "com.evvezo.droid.karaoke.nike.ardila.Audio368624.PlaylistManager.action.CANCEL";

    /**
     * The broadcasts go through LocalBroadcastManager, so a receiver must register with that same
     * local manager to hear them.
     */
    private static final String BROADCAST_PLAYLIST_SAVED =
        "com.evvezo.droid.karaoke.nike.ardila.Audio368624.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
        "com.evvezo.droid.karaoke.nike.ardila.Audio368624.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED =
        "com.evvezo.droid.karaoke.nike.ardila.Audio368624.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
        "com.evvezo.droid.karaoke.nike.ardila.Audio368624.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
        "com.evvezo.droid.karaoke.nike.ardila.Audio368624.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * The extra keys use a different prefix from the action and broadcast names, and they lack the
     * "Audio368624." segment.
     */
    private static final String EXTRA_FILENAME =
        "com.evvezo.droid.karaoke.nike.ardila.PlaylistManager.extra.FILENAME";
    /**
     * loadPlaylist checks freshness only when this value is above zero. If the extra is absent,
     * the one-day default applies.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
        "com.evvezo.droid.karaoke.nike.ardila.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS =
        "com.evvezo.droid.karaoke.nike.ardila.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
        "com.evvezo.droid.karaoke.nike.ardila.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID =
        "com.evvezo.droid.karaoke.nike.ardila.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
        "com.evvezo.droid.karaoke.nike.ardila.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.evvezo.droid.karaoke.nike.ardila.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.evvezo.droid.karaoke.nike.ardila.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * onHandleIntent reads this flag only when the filename extra is not the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.evvezo.droid.karaoke.nike.ardila.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    //** One day.
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * The preferences file holds a single entry under STATUS, the name of the last PlaylistStatus
     * written.
     */
    private static final String PREFERENCES_NAME =
        "com.evvezo.droid.karaoke.nike.ardila.Audio368624.PlaylistManager";
    private static final String STATUS = "STATUS";

    //================================================================================
    // Member Variable Declarations 
    //================================================================================

    //** Reference to the broadcaster    
    private LocalBroadcastManager broadcaster;

    //** The most recent Playlist instance, shared by all instances of this class.
    private static Playlist currentPlaylist;

    //** Loads and saves the playlist.
    private volatile Playlist.PlaylistLoader store;
    
    //** The expander.
    private volatile Playlist.Expander expander;
    
    //** True if a cancel has been requested.
    private volatile boolean cancelled;
    
    //** The current status; starts as UNKNOWN.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    

    //================================================================================
    // Constructor
    //================================================================================

    public Audio368624_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio368624_PlaylistManager");
    }
    
    //================================================================================
    // Protected Utility Methods
    //================================================================================
    //** Utility method to create a LOAD intent.

    static Intent createLoadIntent(Context context, String fileName) {
      // The intent names this class explicitly, so startService routes it to onHandleIntent under
      // ACTION_LOAD.
      Intent intent = new Intent(ACTION_LOAD, null, context, Audio368624_PlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME, fileName);
      // A zero max age turns off the freshness check, so a file loaded through this intent is
      // accepted however old its timestamp is.
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
      
      return intent;
    }
    
    //================================================================================
    // Private/Package Utility Methods
    //================================================================================
    //** Retrieves the Playlist from a file, if it can be found.

    private Playlist loadPlaylist(String fileName, long maxStale) {
        // A null return means nothing was loaded, and the status set here says why.
        Playlist playlist = null;
        // A new loader replaces the field on each load, so onStartCommand and onDestroy cancel the
        // loader that is currently in use.
        store = new Playlist.PlaylistLoader();

        if(store != null) {
            try {
                // The time is taken before the load, so the age is measured from the start of the
                // load, not its end.
                long now = System.currentTimeMillis();
    
                // Force the store to load into memory
                store.load(this, fileName);
    
                // If the load was cancelled or errored, the store will not be able
                // to return an instance 
                if(!store.isCancelled() && !store.isFailed()) {
                    // For example, with maxStale 86400000 and a timestamp 90000000 ms before now,
                    // stale is 90000000, which is above the limit, so the result is STALE. A
                    // timestamp in the future makes stale negative.
                    long stale = now - store.timestamp;
    
                    // If the maxStale is > 0, then a freshness check is being done.
                    if(maxStale > 0L) {
                        // A negative age also counts as stale.
                        if((stale < 0L) || (stale > maxStale)) {
                            // If stale, bail; do not need to perform the operation
                            setStatus(PlaylistStatus.STALE);
                            // This returns null with status STALE, and onHandleIntent then
                            // broadcasts PLAYLIST_NOT_LOADED carrying that status.
                            return playlist;
                        }
                    }
    
                    // If the loader was cancelled or failed, this block is skipped and the status
                    // stays LOADING, as set by onHandleIntent.
                    playlist = store.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch(FileNotFoundException fnfe) {
                // A missing file gives NOT_FOUND and any other IOException gives ERROR_LOADING.
                // Both paths return null.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch(IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return playlist;
    }
    
    //** Reads the last stored status.
    
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        // UNKNOWN is returned when no status has ever been stored.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences cache =
            contextWrapper.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        if (null != cache) {
            if(cache.contains(STATUS)) {
                // Enum.valueOf throws IllegalArgumentException if the stored string does not match
                // a constant name.
                status = PlaylistStatus.valueOf(
                    cache.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        
        return status;
    }
    
    //** Returns the prefix shared by the actions and broadcasts of this service.
    
    public static String getActionPrefix() {
        // This prefix matches the ACTION_ and BROADCAST_ constants but not the EXTRA_ keys.
        return "com.evvezo.droid.karaoke.nike.ardila.Audio368624.PlaylistManager.";     
    }
    
    //** Replaces the current playlist.
    
    static void setCurrentPlaylist(Playlist playlist) {
        // This replaces the playlist that ACTION_SAVE writes and that ACTION_EXPAND uses as its
        // source.
        currentPlaylist = playlist;
    }
    
    //** Saves the current playlist to a file so it can be reloaded later.
    
    private void savePlaylist(Playlist playlist, String toFile) {
        // A null playlist, or a null or empty file name, skips straight to ERROR_SAVING and an
        // error broadcast.
        if((playlist != null) && (toFile != null) && !"".equals(toFile)) {
            setStatus(PlaylistStatus.SAVING);
            // The saving loader replaces the field too, but onDestroy does not cancel it while the
            // status is SAVING.
            store = new Playlist.PlaylistLoader(playlist);
            
            if(store == null) {
                return;
            }

            try {
                store.save(this, toFile);
                // On success the return below skips the error path that follows the block.
                setStatus(PlaylistStatus.SAVED);
                
                // Broadcast the save in case the UI is interested (probably is)
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, toFile);       

                broadcaster.sendBroadcast(intent);
                return;
            } catch(IOException ioe) {
                // An IOException falls through to ERROR_SAVING and an error broadcast carrying the
                // file name.
                ioe.printStackTrace();
            }
        }
        
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(toFile, null);
    }
    
    //** Stores the status in memory and in the shared preferences.

    private void setStatus(PlaylistStatus status) {
        // The field is read by onDestroy and broadcastError, and the preferences entry is read by
        // the static getStatus helpers.
        this.status = status;
        
        SharedPreferences cache =
            this.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        if (null != cache) {
            SharedPreferences.Editor cacheEditor = cache.edit();
            if (null != cacheEditor){ 
                cacheEditor.putString(STATUS, status.name());
                // commit writes synchronously on the worker thread, so a getStatus call made after
                // this returns sees the new value.
                cacheEditor.commit();
            }
        }        
    }  
    
    //** Broadcasts the current status as an error.

    private void broadcastError(String fromFile, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The extra carries whatever status was set last, so callers set the failure status before
        // calling this. For example, ERROR_SAVING followed by broadcastError sends "ERROR_SAVING".
        intent.putExtra(EXTRA_STATUS, status.name());
        
        if(fromFile != null) {
            intent.putExtra(EXTRA_FILENAME, fromFile);            
        }
        
        if(playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }        
        
        broadcaster.sendBroadcast(intent);
    }    
    
    //================================================================================
    // Package Utility Methods
    //================================================================================
    //** Return the currently cached playlist.

    static Playlist getCurrentPlaylist() {        
        return currentPlaylist;
    }
    
    //** Returns true if the PlaylistManager is expanding.

    static boolean isExpanding(ContextWrapper contextWrapper) {
        // These helpers read the stored status, not the field, so they answer from any Context and
        // keep returning the last value until setStatus writes again.
        return(getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }
    
    //** Returns true if the PlaylistManager is either loading or expanding.

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return(status == PlaylistStatus.LOADING 
               || status == PlaylistStatus.EXPANDING);
    }
    
    //** Returns true if the PlaylistManager is either saving or expanding.

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return(status == PlaylistStatus.SAVING 
               || status == PlaylistStatus.EXPANDING);
    }    
    
    //================================================================================
    // Lifecycle Events
    //================================================================================
    //** Sets up the broadcaster.

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast in this class relies on this manager, so it must be set before
        // onHandleIntent runs.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }    

    //** Cancels unfinished work when the service goes away.

    @Override
    public void onDestroy() {
        // A save in progress is left to finish. Otherwise a running or pending loader is cancelled
        // by setting its state directly.
        if(status != PlaylistStatus.SAVING) {
            if(store != null) {
                if(store.isRunning() || store.isPending()) {
                    store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }                         
        }
        
        if(expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        
        super.onDestroy();
    }
    
    //================================================================================
    // Override of IntentService Operation Method
    //================================================================================
    //** The workhorse of the thread. Dispatches intent actions as appropriate.

    @Override
    protected void onHandleIntent(Intent intent) {
        // Each branch sets a status before it does any work, so the static query helpers reflect
        // the step in progress.
        if (intent != null) {
            final String action = intent.getAction();
            
            if (ACTION_LOAD.equals(action)) {
                // LOADING is set before the file name is checked, so isLoadingOrExpanding is true
                // for the whole load.
                setStatus(PlaylistStatus.LOADING);                
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent the one-day default applies, which makes the freshness
                // check active.
                final long maxStale = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
                    DEFAULT_MAX_AGE_MILLISECS);
                
                if (fileName != null && !"".equals(fileName)) {
                    Playlist playlist = loadPlaylist(fileName, maxStale);
                    // This takes a snapshot of the volatile flag, which onStartCommand may set
                    // from another thread.
                    boolean cancelled = this.cancelled;

                    // A cancel counts if it came through the flag, the loader's state, or an
                    // expander left from an earlier expansion.
                    if(cancelled 
                        || ((store != null) && store.isCancelled())
                        || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                        return;
                    }

                    // The status sent here is STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the
                    // loader failed or was cancelled without the flag being seen.
                    if(playlist == null) {
                        Intent loadIntent = new Intent();
                        loadIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        loadIntent.putExtra(EXTRA_STATUS, status.name());
                        loadIntent.putExtra(EXTRA_FILENAME, fileName);       
    
                        broadcaster.sendBroadcast(loadIntent);
                        return;
                    }
                    
                    if(playlist != null) {
                        Intent loadIntent = new Intent();
                        loadIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        
                        // The static playlist is updated before the broadcast, so receivers that
                        // call getCurrentPlaylist see the new one.
                        currentPlaylist = playlist;
                        
                        loadIntent.putExtra(EXTRA_FILENAME, fileName);
                        loadIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        
                        broadcaster.sendBroadcast(loadIntent);
                    }
                } else {
                    // A missing or empty file name ends here without any load being attempted.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }         
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion needs a playlist from an earlier load or from setCurrentPlaylist.
                // Without one, it ends at ERROR_EXPANDING with no playlist id.
                Playlist source = currentPlaylist;
                Playlist playlist = null;
                
                if(source != null) {
                    String playlistId = source.id;
                    boolean save = false;
                    
                    // All four ids must be supplied, because 0 is not a valid resource id and
                    // getStringArray would throw Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    
                    String saveFileName = intent.getStringExtra(EXTRA_FILENAME);

                    // A null file name passes this test, so the save flag is still read, and
                    // savePlaylist then rejects the null name with ERROR_SAVING.
                    if(!"".equals(saveFileName)) {
                        save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }                    
                    
                    // The cancel flag is checked before any resources are read, so a cancel that
                    // arrives first skips all expansion work.
                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        return;
                    } else if(source != null) {
                        Resources res = getResources();
                        
                        if(res != null) {
                            // The expander is kept in a field so that onStartCommand and onDestroy
                            // can cancel it while addTracks runs.
                            expander = new Playlist.Expander(source.id, source.name);
                            
                            if(expander != null) {
                                String albumTrackFileRes[] =
                                    res.getStringArray(filesResId);
                                
                                String albumTrackTitleRes[] =
                                    res.getStringArray(titlesResId);   

                                String albumDescriptionRes[] =
                                    res.getStringArray(descriptionsResId);                        

                                String albumTypeRes[] =
                                    res.getStringArray(trackTypesResId);
                                
                                // The new playlist inherits the source's expand, shuffle and
                                // repeat modes and its activity class name.
                                expander.expandMode = source.expandMode;
                                expander.shuffleMode = source.shuffleMode;
                                expander.repeatMode = source.repeatMode;
                                expander.activityClassName = source.activityClassName;
                                
                                // The built playlist becomes the result, and the source playlist
                                // itself is left unchanged.
                                playlist =
                                    expander.addTracks(albumTrackFileRes,
                                        albumTrackTitleRes, albumDescriptionRes, 
                                        albumTypeRes).build();        
                            }            
                        }
                    }
                    
                    // This catches a cancel that arrived during addTracks or build, which would
                    // otherwise be reported as success.
                    if((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    
                    if(playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the source playlist here, while the broadcast
                        // below carries the id of the expanded one.
                        AudioService.onPlaylistExpanded(source);
                        
                        if(playlist != null) {
                            Intent expandIntent = new Intent();
                            expandIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            
                            currentPlaylist = playlist;
                            
                            expandIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            
                            broadcaster.sendBroadcast(expandIntent);
                        }

                        // The save runs after the EXPANDED broadcast, so the status goes from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if(save)
                        {
                            savePlaylist(playlist, saveFileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }                
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again when its arguments are valid, and sets
                // ERROR_SAVING when they are not.
                setStatus(PlaylistStatus.SAVING);                
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand().
            }
        }
    }

    //** Handles cancel requests right away, before they reach the worker thread.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null 
           && ACTION_CANCEL.equals(intent.getAction())) {
            // This runs on the main thread while onHandleIntent may be busy on the worker thread,
            // which is why these fields are volatile. Nothing in the class clears the flag, so any
            // later LOAD or EXPAND handled by this instance takes the cancelled branch.
            cancelled = true;
            
            if(store != null) {
                store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;    
            }
            
            if(expander != null) {
                expander.cancel();
            }
            
            // Stopping the service leads to onDestroy, which repeats the cancellation for a loader
            // or expander that is still running.
            this.stopSelf();
        }
        
        // The cancel intent still reaches super, which queues it for onHandleIntent, where
        // ACTION_CANCEL does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
