package com.evvezo.droid.karaoke.nike.ardila;

import static com.evvezo.droid.karaoke.nike.ardila.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.evvezo.droid.karaoke.nike.ardila.Playlist.Expander;
import com.evvezo.droid.karaoke.nike.ardila.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
  An {@link IntentService} subclass for managing playlist status and loading,
  saving and expanding playlists in a background thread.
  
  Use {@link #createLoadIntent(android.content.Context, java.lang.String)} to load a playlist;
  expanding, saving and cancelling are requested with intents carrying the matching actions.
  
  The status can be found with the <code>isXXX()</code>, <code>readStatus(ContextWrapper)</code> or getCurrentPlaylist() methods.
  
  Broadcast intents are sent as a status update.
  <ul>
  <li>getActionPrefix() + <b>broadcast.PLAYLIST_LOADED</b> : if the load went OK</li>
  <li>getActionPrefix() + <b>broadcast.PLAYLIST_NOT_LOADED</b> : if the load was not cancelled but gave no playlist</li>
  <li>getActionPrefix() + <b>broadcast.PLAYLIST_SAVED</b> : if the save went OK</li>
  <li>getActionPrefix() + <b>broadcast.PLAYLIST_EXPANDED</b> : if the expand went OK</li>
  <li>getActionPrefix() + <b>broadcast.ERROR</b> : for all of the above in case of errors or cancellation, where getStringExtra(EXTRA_STATUS) matches {@link PlaylistStatus} values</li>
  </ul>
 */
public class Audio368133_PlaylistManager extends IntentService
{
	/**
	 * Kept in step with the stored preference by setStatus. broadcastError reads this field, so
	 * setStatus must run before each error broadcast.
	 */
	private volatile PlaylistStatus status = UNKNOWN;
	private final static String
		ACTION_LOAD = "com.evvezo.droid.karaoke.nike.ardila.Audio368133.PlaylistManager.action.LOAD",
		ACTION_EXPAND = "com.evvezo.droid.karaoke.nike.ardila.Audio368133.PlaylistManager.action.EXPAND",
		ACTION_SAVE = "com.evvezo.droid.karaoke.nike.ardila.Audio368133.PlaylistManager.action.SAVE",
		ACTION_CANCEL = "com.evvezo.droid.karaoke.nike.ardila.Audio368133.PlaylistManager.action.CANCEL",
		EXTRA_FILENAME = "com.evvezo.droid.karaoke.nike.ardila.PlaylistManager.extra.FILENAME",
		EXTRA_FILES_RES_ID = "com.evvezo.droid.karaoke.nike.ardila.PlaylistManager.extra.FILES_RES_ID",
		EXTRA_TITLES_RES_ID = "com.evvezo.droid.karaoke.nike.ardila.PlaylistManager.extra.TITLES_RES_ID",
		EXTRA_DESCRIPTIONS_RES_ID = "com.evvezo.droid.karaoke.nike.ardila.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
		EXTRA_TRACK_TYPES_RES_ID = "com.evvezo.droid.karaoke.nike.ardila.PlaylistManager.extra.TRACK_TYPES_RES_ID",
		EXTRA_SAVE_AFTER_EXPANDING = "com.evvezo.droid.karaoke.nike.ardila.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
		EXTRA_MAX_AGE_MILLISECS = "com.evvezo.droid.karaoke.nike.ardila.PlaylistManager.extra.MAX_AGE_MILLISECS",
		EXTRA_PLAYLIST_ID = "com.evvezo.droid.karaoke.nike.ardila.PlaylistManager.extra.PLAYLIST_ID",
		EXTRA_STATUS = "com.evvezo.droid.karaoke.nike.ardila.PlaylistManager.extra.STATUS",
		PREFERENCES_FILE = "com.evvezo.droid.karaoke.nike.ardila.Audio368133.PlaylistManager",
		ACTION_BROADCAST_PLAYLIST_LOADED = "com.evvezo.droid.karaoke.nike.ardila.Audio368133.PlaylistManager.broadcast.PLAYLIST_LOADED",
		ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.evvezo.droid.karaoke.nike.ardila.Audio368133.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
		ACTION_BROADCAST_PLAYLIST_SAVED = "com.evvezo.droid.karaoke.nike.ardila.Audio368133.PlaylistManager.broadcast.PLAYLIST_SAVED",
		ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.evvezo.droid.karaoke.nike.ardila.Audio368133.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
		ACTION_BROADCAST_ERROR = "com.evvezo.droid.karaoke.nike.ardila.Audio368133.PlaylistManager.broadcast.ERROR",
		PREFERENCE_STATUS = "STATUS"
	;		
	/**
	 * Static, so the playlist outlives each service instance and the static getters can read it
	 * without reaching the service.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread, while onHandleIntent
	 * runs on the single worker thread. Cancellation written there must be seen here.
	 */
	private volatile PlaylistLoader loader;
	private volatile Expander expander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	public Audio368133_PlaylistManager()
	{
		super("Audio368133_PlaylistManager");
	}

	/** Creates an intent to load the named file.  These can be sent even when the manager is busy as the 
	 *  service may either respond or queue the request for later execution.
	 *  @param context
	 *  @param filename may be null or empty
	 *  @return a suitably-populated Intent
	 *    */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio368133_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // never refresh
		return intent;
	}

	/** Implements loading, via {@link Playlist.PlaylistLoader}.
	 *  @param filename
	 *  @param maxAgeInMilliSecs desired maximum age of the file, if zero, treats it as unlimited
	 *  @return the playlist or NULL
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMilliSecs)
	{
		Playlist playlist = null;
		// savePlaylist also replaces this field, so after a save it holds the saving loader rather
		// than the last load.
		loader = new PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Taken before the load, so the time spent loading does not count toward the
				// file's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// On cancel or failure no status is set here, so the status stays at whatever the
				// caller set before the call.
				if (loader.isCancelled() || loader.isFailed())
				{
					// nothing to build
				}
				else
				{
					// A negative difference means the file claims a modification time in the
					// future, and it is treated as stale too. With a limit of 86,400,000 ms (one
					// day) and a file 90,000,000 ms old, the status becomes STALE and null is
					// returned.
					long ageDifference = now - loader.timestamp;
					if (maxAgeInMilliSecs > 0 && (ageDifference < 0 || ageDifference > maxAgeInMilliSecs))
					{
						setStatus(STALE);
					}
					else
					{
						playlist = loader.getPlaylist(this);
						setStatus(FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException fnfe)
			{
				setStatus(NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(ERROR_LOADING);
			}
		}
		return playlist;
	}

	/** Translates the stored {@link #PREFERENCE_STATUS playlist status} into the enum value
	 * 
	 * @param context
	 * @return the PlaylistStatus or {@link PlaylistStatus#UNKNOWN} if not found or can't be retrieved
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus result = UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
		// contains() lets a status that was never written come back as UNKNOWN.
		if (preferences != null && preferences.contains(PREFERENCE_STATUS))
		{
			String status = preferences.getString(PREFERENCE_STATUS, UNKNOWN.name());
			result = PlaylistStatus.valueOf(status);
		}
		return result;
	}

	/** Retrieves a prefix that can be used to define actions for this service. 
	 * @return prefix
	 * */
	public static String getActionPrefix()
	{
		// Each broadcast action starts with this prefix, for example prefix + "broadcast.ERROR".
		return PREFERENCES_FILE + ".";
	}

	/** Inspects the current status and checks if loading or expanding
	 * 
	 * @param context
	 * @return TRUE if the status is currently loading or expanding
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context){
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static void setCurrentPlaylist(Playlist playlist){
		currentPlaylist = playlist;
	}
	
    /**
     * @param context
     * @return TRUE if and only if the status is currently expanding
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return readStatus(context) == EXPANDING;
    }

	/**
	 * @param context
	 * @return TRUE if the status is currently saving or expanding
	 */
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/** Saves the given playlist to the named file.
	 * @param playlist
	 * @param filename
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		// An empty name is refused the same as null. Both report ERROR_SAVING without touching the
		// loader.
		if (playlist == null || filename == null || "".equals(filename))
		{
			// no playlist or nowhere to save to!
			setStatus(ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(SAVING);
			this.loader = new PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					// SAVED is stored before the broadcast, so a receiver calling readStatus sees
					// it.
					setStatus(SAVED);
					Intent intent = new Intent();
					intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intent);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					setStatus(ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/** Saves the state
	 * @param newStatus
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		// Stored as well as held, so the static isXXX checks, which only have a context, can read
		// it. commit() writes synchronously before returning.
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor edit = preferences.edit();
			if (edit != null)
			{
				edit.putString(PREFERENCE_STATUS, newStatus.name());
				edit.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId){
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcastManager.sendBroadcast(intent);
	}

	@Override
    public void onCreate()
    {
    	super.onCreate();
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }

	@Override
    public void onDestroy()
    {
		// A save in progress is left to finish; only a running or waiting load and expansion are
		// cancelled.
		if (status != SAVING && loader != null) 
		{
			if (loader.isRunning() || loader.isPending())
				loader.state = PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null)
		{
			if (expander.isPending() || expander.isRunning())
				expander.cancel();
		}
		super.onDestroy();
    }

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// Set before the filename check, so the busy state is visible as soon as the
				// worker takes the request.
				setStatus(LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra means a one-day limit. createLoadIntent always sends 0, which
				// turns the age check off.
				long maxAgeInMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
					android.text.format.DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename))
				{
					// no filename to use!
					setStatus(ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					// load it!
					Playlist result = loadPlaylist(filename, maxAgeInMilliSecs);
					// A cancel sent during the load wins over any result, and the earlier playlist
					// stays current.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
					    // if it's cancelled it doesn't matter if we have a valid list or not.
                        setStatus(CANCELLED_LOADING);
                        broadcastError(filename, null);
					}
					else
					{
						if (result != null)
						{
							if (result != null){
								Intent response = new Intent();
								response.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
								response.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = result;
								response.putExtra(EXTRA_FILENAME, filename);
								response.putExtra(EXTRA_PLAYLIST_ID, result.id);
								broadcastManager.sendBroadcast(response);
							}
						}
						else
						{
							// no data!
							Intent response = new Intent();
							response.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
							response.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status loadPlaylist left, such as STALE or NOT_FOUND, so
							// receivers can tell why nothing loaded.
							response.putExtra(EXTRA_STATUS, status.name());
							response.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(response);
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(EXPANDING);
				// Read once, so the whole expansion works on one playlist even if
				// setCurrentPlaylist replaces it meanwhile.
				Playlist current = currentPlaylist; 
				if (current != null)
				{
					final String id = current.id;
					// All four array ids are needed. A missing extra gives 0, which is no valid
					// resource id, and getStringArray throws Resources.NotFoundException for it.
					final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typeId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off. A null one with the flag set still
					// attempts the save and ends in ERROR_SAVING.
					final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist result = null;
					if (this.cancelled)
					{
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        return;
					}
                    else if (current != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							expander = new Expander(current.id, current.name);
							if (expander != null)
							{
								String[] files = resources.getStringArray(filesId);
								String[] titles = resources.getStringArray(titlesId);
								String[] descriptions = resources.getStringArray(descriptionId);
								String[] types = resources.getStringArray(typeId);
								expander.expandMode = current.expandMode;
								expander.shuffleMode = current.shuffleMode;
								expander.repeatMode = current.repeatMode;
								expander.activityClassName = current.activityClassName;
								result = 
									expander.addTracks(files, titles, descriptions, types).build();
							}
						}
					}
					if (this.expander != null && expander.isCancelled())
					{
						setStatus(CANCELLED_EXPANDING);
						broadcastError(null, id);
					}
					else if (result != null) 
					{
						setStatus(EXPANDED);
						AudioService.onPlaylistExpanded(current);
						if (result != null){
							Intent response = new Intent();
							response.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
							response.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist becomes current before the broadcast and
							// before the optional save, which writes that expanded list.
							currentPlaylist = result;
							response.putExtra(EXTRA_PLAYLIST_ID, result.id);
							broadcastManager.sendBroadcast(response);
						}
						if (save)
							savePlaylist(result, filename);
					}
					else 
					{
						setStatus(ERROR_EXPANDING); // internal error
						broadcastError(null, id);
					}
				}
				else
				{
					// can't expand a non-existant playlist!
					setStatus(ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// ignore
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// IntentService runs queued intents one at a time, so a cancel must act here, before
		// queueing, to stop work already running. The intent still goes to super and is queued,
		// then ignored by onHandleIntent.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			if (loader != null)
				loader.state = PlaylistLoader.LoadState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
