/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. A load reads a stored playlist and keeps it
 * as the shared current playlist. An expand builds a new playlist from four string-array resources
 * plus the current playlist's modes, and can then save it. A save writes the current playlist to a
 * file. Every step records its status both in a volatile field and in private shared preferences,
 * so other components can poll it. Cancel intents are acted on in onStartCommand as soon as they
 * arrive, not when the queue reaches them.
 */
package com.evvezo.droid.karaoke.nike.ardila;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Intents are queued and handled one by one by onHandleIntent, except that cancel intents are also
 * seen earlier on the calling thread in onStartCommand.
 */
public class Audio368109_PlaylistManager extends IntentService {
	/**
	 * Prefix shared by every action and broadcast name, so receivers can match this service's
	 * intents by it.
	 */
	private static final String ACTION_PREFIX = "com.evvezo.droid.karaoke.nike.ardila.Audio368109.PlaylistManager.";
	private static final String LOAD_INTENT_ACTION = ACTION_PREFIX + "action.LOAD";
	private static final String SAVE_INTENT_ACTION = ACTION_PREFIX + "action.SAVE";
	private static final String CANCEL_INTENT_ACTION = ACTION_PREFIX + "action.CANCEL";
	private static final String EXPAND_INTENT_ACTION = ACTION_PREFIX + "action.EXPAND";
	private static final String PLAYLIST_LOADED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_SAVED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String NOT_LOADED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ERROR_BROADCAST = ACTION_PREFIX + "broadcast.ERROR";
	private static final String PLAYLIST_EXPANDED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String EXTRA_FILENAME = "com.evvezo.droid.karaoke.nike.ardila.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.evvezo.droid.karaoke.nike.ardila.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.evvezo.droid.karaoke.nike.ardila.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.evvezo.droid.karaoke.nike.ardila.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.evvezo.droid.karaoke.nike.ardila.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.evvezo.droid.karaoke.nike.ardila.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = "com.evvezo.droid.karaoke.nike.ardila.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.evvezo.droid.karaoke.nike.ardila.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.evvezo.droid.karaoke.nike.ardila.PlaylistManager.extra.STATUS";
	/**
	 * Preferences file that holds the last status, written by setStatus and read by readStatus.
	 */
	private static final String PREFS_NAME = "com.evvezo.droid.karaoke.nike.ardila.Audio368109.PlaylistManager";
	private static final String STATUS_PREF = "STATUS";
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	/**
	 * Volatile because onDestroy and broadcastError read it on the main thread while the worker
	 * thread changes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced on every load or save, so a cancel only reaches the most recent operation.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.Expander expander;
	/**
	 * Set only by a cancel intent; it stays true for the rest of this service instance's life.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so the current playlist is shared by all instances and outlives the service within
	 * the process.
	 */
	private static Playlist currentPlaylist;

	public Audio368109_PlaylistManager() {
		super("Audio368109_PlaylistManager");
	}

	/**
	 * Sets max age to 0, which turns off the staleness check in loadPlaylist; a load intent with
	 * no age extra gets one day (86400000 ms) instead.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(LOAD_INTENT_ACTION, null, context, Audio368109_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}

	/**
	 * Returns the loaded playlist, or null when it is stale, missing, unreadable, cancelled or
	 * failed. On a cancel or failure without an exception, the status stays as the caller set it.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		PlaylistStatus on_exc_status = null; Playlist playlist = null;
		
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			try {
				// The time is taken before loading, so the time spent reading the file is not
				// counted in the age.
				long before = System.currentTimeMillis();
				playlistStore.load(this, filename);
				if (!playlistStore.isCancelled() && !playlistStore.isFailed()) {
					long age = (before - playlistStore.timestamp);
					// With maxAge 86400000 and a stored timestamp 90000000 ms before the load, the
					// age exceeds the limit and the playlist is reported as stale. A timestamp in
					// the future gives a negative age and is also treated as stale.
					if (maxAge > 0L && (age < 0L || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					// AudioService is told about the playlist only after the status is FRESH.
					playlist = playlistStore.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					
					AudioService.onPlaylistLoaded(playlist);
					return playlist;
				}
			}
			catch (final FileNotFoundException e) {
				on_exc_status = PlaylistStatus.NOT_FOUND;
			}
			catch (final IOException e) {
				e.printStackTrace();
				on_exc_status = PlaylistStatus.ERROR_LOADING;
			}
			
			// The status is set only when an exception was caught, so a cancelled or failed load
			// keeps the earlier status.
			if (on_exc_status != null) {
				setStatus(on_exc_status);
			}
		}
	
		return playlist;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Broadcasts PLAYLIST_SAVED on success; any rejected input or IOException ends as ERROR_SAVING
	 * with an error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null playlist, or a null or empty filename, skips saving and goes straight to the
		// error path.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore == null) {
				return;
			}
			try {
				playlistStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				// Broadcast that the playlist was saved
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(PLAYLIST_SAVED_BROADCAST);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(broadcastIntent);
				
				return;
			}
			catch (final IOException e) {
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Returns the status of the playlist loading and saving operations, as stored
	 * in the shared preferences.
	 * 
	 * @param cxt context used to read the preferences
	 * @return the stored status, or UNKNOWN if none was stored
	 */
	static PlaylistStatus readStatus(final ContextWrapper cxt) {
		PlaylistStatus ret_val = PlaylistStatus.UNKNOWN;
		
		// The status is read from preferences rather than the field, so callers outside this
		// service instance see the last committed value.
		final SharedPreferences prefs = cxt.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_PREF)) {
			// valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
			// name.
			ret_val = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
		}

		return ret_val;
	}
	
	static boolean isExpanding(final ContextWrapper cxt) {
		return (readStatus(cxt) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper cxt) {
		PlaylistStatus status = readStatus(cxt);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper cxt) {
		PlaylistStatus status = readStatus(cxt);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
    @Override
	public void onCreate() {
		super.onCreate();
		
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

	@Override
	public void onDestroy() {
		// Cancel processing
		if (status != PlaylistStatus.SAVING) {
			// N.B. a save in progress is left to finish
			if (playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
				// The load is cancelled by setting its state directly; a running save is left
				// alone.
				playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		// The expander is cancelled whatever the status is, including during a save.
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
    
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
	        final String action = intent.getAction();
	        
			if (LOAD_INTENT_ACTION.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String playlist_filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default of one day applies only when the extra is absent; createLoadIntent
				// always sets 0.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				// A null or empty filename falls through to the ERROR_LOADING broadcast below.
				if (playlist_filename != null && !"".equals(playlist_filename)) {
					final Playlist playlist = loadPlaylist(playlist_filename, maxAge);
					// A cancel from any source, whether the flag, the loader or the expander,
					// makes the result a CANCELLED_LOADING error even if a playlist was returned.
					if (!cancelled && (playlistStore == null || !playlistStore.isCancelled()) &&
							(expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							// The playlist has been loaded if we got here and haven't had a
							// problem
							if (playlist != null) {
								// Broadcast the details of the loaded playlist
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								
								// Keep the loaded playlist as the current one
								Audio368109_PlaylistManager.setCurrentPlaylist(playlist);
								
								// Add the necessary information about it
								broadcastIntent.putExtra(EXTRA_FILENAME, playlist_filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcaster.sendBroadcast(broadcastIntent);		
							}
							
							return;
						}
						else {
							// Broadcast the failure to load the playlist
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(NOT_LOADED_BROADCAST);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status name tells receivers why: STALE, NOT_FOUND,
							// ERROR_LOADING, or the status left by a silent failure.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, playlist_filename);
							
							broadcaster.sendBroadcast(broadcastIntent);
							return;
						}
					}
					else {
						// Processing was cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlist_filename, null);
						return;
					}
				}
	    		
				// The filename was missing
				setStatus(PlaylistStatus.ERROR_LOADING);
				// A filename missing from the intent is sent as null here, and broadcastError then
				// leaves it out.
				broadcastError(playlist_filename, null);
	    	}
			else if (EXPAND_INTENT_ACTION.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist curr_playlist = getCurrentPlaylist();
				if (curr_playlist != null) {
					String playlist_id = curr_playlist.id;
					
					Playlist expanded_playlist = null;
					// The resource ids default to 0 when the extras are missing, and are passed to
					// getStringArray as they are.
					final int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String playlist_filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns off saving after expansion. A null filename does
					// not, so savePlaylist then reports ERROR_SAVING.
					final boolean save_after_expanding = (("".equals(playlist_filename)) ? false :
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					
					// A cancel that arrived before this intent was handled stops the expansion
					// before any resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, curr_playlist.id);
						return;
					}
					else if (curr_playlist != null) {
						final Resources res = getResources();
						if (res != null) {
							// The new playlist keeps the current playlist's id and name, and
							// copies its expand, shuffle and repeat modes and activity class name.
							expander = new Playlist.Expander(curr_playlist.id,
								curr_playlist.name);
							if (expander != null) {
								final String[] files = res.getStringArray(files_res_id);
								final String[] titles = res.getStringArray(titles_res_id);
								final String[] descs = res.getStringArray(descriptions_res_id);
								final String[] types = res.getStringArray(track_types_res_id);
								
								expander.expandMode = curr_playlist.expandMode;
								expander.shuffleMode = curr_playlist.shuffleMode;
								expander.repeatMode = curr_playlist.repeatMode;
								expander.activityClassName = curr_playlist.activityClassName;
								
								expanded_playlist = expander.addTracks(files, titles, descs, types).build();						
							}
						}
					}
					
					// The cancel check comes first, so a cancelled expansion is never reported or
					// saved, even when build returned a playlist.
					if (expander != null && expander.isCancelled()) {
						// Expansion was cancelled, broadcast failure
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist_id);
						return;
					}
					else if (expanded_playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						// AudioService is notified before the expanded playlist replaces the
						// current one.
						AudioService.onPlaylistExpanded(curr_playlist);
						
						if (expanded_playlist != null) {
							// Broadcast the details of the expanded playlist
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Keep the expanded playlist as the current one
							Audio368109_PlaylistManager.setCurrentPlaylist(expanded_playlist);
							
							// Add the necessary information about it
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded_playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);		
						}
						
						// The save runs only after the EXPANDED broadcast has gone out, so
						// receivers get the expansion result even if the save fails.
						if (save_after_expanding) {
							savePlaylist(expanded_playlist, playlist_filename);
						}
					}
					else {
						// The playlist was not expanded
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlist_id);
					}
				}
				else {
					// There is no playlist to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				
			}
			else if (SAVE_INTENT_ACTION.equals(action)) {
				// SAVING is set before savePlaylist is called, so onDestroy skips the loader
				// cancel for the whole save request.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = getCurrentPlaylist();
				final String playlist_filename = intent.getStringExtra(EXTRA_FILENAME);
							
				savePlaylist(playlist, playlist_filename);
			}
			else if (CANCEL_INTENT_ACTION.equals(action)) {
				// N.B. no processing is done on cancel intents
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Handle cancellations as soon as they arrive, before queued intents are processed
		if (intent != null && CANCEL_INTENT_ACTION.equals(intent.getAction())) {
			// The flag is set on the main thread while a queued intent may still be running on the
			// worker thread.
			cancelled = true;
	
			// Cancel processing
			if (playlistStore != null) {
				playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			
			// The cancel intent is still passed on to super below and queued, but onHandleIntent
			// does nothing with it.
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * The field and the preference are always updated together, so the broadcasts and readStatus
	 * report the same value.
	 */
	private void setStatus(final PlaylistStatus playlistStatus) {
		status = playlistStatus;
		
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor prefs_editor = prefs.edit();
			if (prefs_editor != null) {
				prefs_editor.putString(STATUS_PREF, playlistStatus.name());
				// commit writes synchronously, so the new status is stored before the next step
				// sends its broadcast.
				prefs_editor.commit();
			}
		}
	}
	
	/**
	 * Sends the current status name, adding the filename and playlist id only when they are
	 * non-null.
	 */
	private void broadcastError(final String filename, final String playlist_id) {
		// Broadcast the details of the error
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ERROR_BROADCAST);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		
		// Add the necessary information about it
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlist_id != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
		}
		
		broadcaster.sendBroadcast(broadcastIntent);
	}

}
