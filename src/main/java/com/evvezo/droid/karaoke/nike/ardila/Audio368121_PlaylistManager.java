/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time: LOAD reads a
 * playlist file, EXPAND adds tracks from string-array resources to the loaded playlist, and SAVE
 * writes the loaded playlist out. Each step records a PlaylistStatus both in the volatile field
 * and in private SharedPreferences, so the static is* queries can read progress from any Context.
 * Results go out as local broadcasts, and the current playlist is kept in a static field that
 * EXPAND and SAVE read. CANCEL is caught in onStartCommand on the main thread, which flags the
 * running loader or expander through the volatile fields.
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

public class Audio368121_PlaylistManager extends IntentService {

	private static final String INTENT_ACTION_PREFIX = "com.evvezo.droid.karaoke.nike.ardila.Audio368121.PlaylistManager.";
	/**
	 * Used as the SharedPreferences file name, where the status is stored under the key "STATUS".
	 */
	private static final String INTENT_ACTION_PREFIX_W_O_PERIOD = "com.evvezo.droid.karaoke.nike.ardila.Audio368121.PlaylistManager";
	private static final String EXTRA_PREFIX = "com.evvezo.droid.karaoke.nike.ardila.PlaylistManager.extra.";
	private static final String PLAYLIST_FILENAME = EXTRA_PREFIX + "FILENAME";

	/**
	 * Assigned in onCreate, so it is set before any intent is handled; local broadcasts reach only
	 * receivers in this app's process.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	public Audio368121_PlaylistManager() {
		super("Audio368121_PlaylistManager");
	}

	// Allows other classes to launch this service
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(INTENT_ACTION_PREFIX + "action.LOAD", null, context,
				Audio368121_PlaylistManager.class);
		intent.putExtra(PLAYLIST_FILENAME, filename);
		// Zero turns off the staleness test in loadPlaylist, which applies only when the max age
		// is above zero.
		intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns null on cancel or loader failure (status stays LOADING), on a stale file (STALE), or
	 * on an exception (NOT_FOUND or ERROR_LOADING). On success it sets FRESH and notifies
	 * AudioService before returning.
	 */
	private Playlist loadPlaylist(String uri, long maxAgeMilliSecs) {
		// Load a playlist file.
		loader = new Playlist.PlaylistLoader();
		Playlist.PlaylistLoader currentLoader = loader;
		Playlist freshPlaylist = null;
		PlaylistStatus status = null;
		if (currentLoader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.load(this, uri);

				if (loader.isCancelled() || loader.isFailed()) {
					return null;
				}

				// If playlist is too old, set status and return null.
				long ageInMillis = now - loader.timestamp;
				// A timestamp in the future (negative age) also counts as stale. Example: max age
				// 60000 and a timestamp 90000 ms before now gives age 90000 > 60000, so STALE.
				if (maxAgeMilliSecs > 0 && (ageInMillis < 0 || ageInMillis > maxAgeMilliSecs)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				// Load playlist.
				freshPlaylist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(freshPlaylist);
			} catch (FileNotFoundException e) {
				status = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
			}
			if (status != null) {
				setStatus(status);
			}
		}

		return freshPlaylist;
	}

	/**
	 * Static so it outlives each service instance; LOAD and a successful EXPAND replace it, and
	 * EXPAND and SAVE read it.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * Volatile because onDestroy and the broadcasts read it, and the worker thread writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.Expander expander;
	private volatile boolean cancelled; // Once canceled, we don't save.

	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(INTENT_ACTION_PREFIX_W_O_PERIOD, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored text is not a constant name;
			// setStatus only ever writes name().
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix() {
		return INTENT_ACTION_PREFIX;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * Input that is null, has an empty filename, or throws IOException falls through to
	 * ERROR_SAVING and an error broadcast. Only a completed save sends PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The save loader goes into the shared field, which is why onDestroy leaves it alone
			// while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction(INTENT_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(PLAYLIST_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// We got here by failing.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Callers set the status before broadcastError, since the error broadcast reads the field.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(INTENT_ACTION_PREFIX_W_O_PERIOD, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("STATUS", newStatus.name());
				// commit writes synchronously, so a getStatus call from elsewhere sees the new
				// value as soon as this returns.
				edit.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(INTENT_ACTION_PREFIX + "broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries whatever status was set last, such as NOT_FOUND, ERROR_SAVING or
		// CANCELLED_EXPANDING.
		broadcast.putExtra(EXTRA_PREFIX + "STATUS", status.name());
		if (filename != null) {
			broadcast.putExtra(PLAYLIST_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader field holds the save loader from savePlaylist, so it is not
		// marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			// Halt a running load.
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}

		// Stop expanding if possible.
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((INTENT_ACTION_PREFIX + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(PLAYLIST_FILENAME);
				// The default of 1000 × 60 × 60 × 24 = 86,400,000 ms applies only when the extra
				// is absent; createLoadIntent always supplies 0.
				long maxAge = intent.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 1000L * 60 * 60 * 24);
				// Default maxAge = 1 day.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
					// Cancellation is checked before the result, so a playlist that finished
					// loading just as CANCEL arrived is dropped and reported as CANCELLED_LOADING.
					if (cancelled || (loader != null && loader.isCancelled())
							|| (this.expander != null && this.expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (loadedPlaylist != null) {
						if (loadedPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(INTENT_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced before the broadcast is sent, so
							// receivers that call getLoadedPlaylist get the new one.
							Audio368121_PlaylistManager.setLoadedPlaylist(loadedPlaylist);
							broadcast.putExtra(PLAYLIST_FILENAME, filename);
							broadcast.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", loadedPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					} else {
						Intent broadcast = new Intent();
						broadcast.setAction(INTENT_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here tells receivers why loading failed: STALE, NOT_FOUND,
						// ERROR_LOADING, or LOADING if the loader failed or was cancelled.
						broadcast.putExtra(EXTRA_PREFIX + "STATUS", status.name());
						broadcast.putExtra(PLAYLIST_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
			} else if ((INTENT_ACTION_PREFIX + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist loaded = Audio368121_PlaylistManager.getLoadedPlaylist();
				if (loaded != null) {
					String existingPlaylistId = loaded.id;
					Playlist playlist = null;
					// Each resource id must name a string array, because getStringArray throws
					// Resources.NotFoundException for an id it cannot find, including the default
					// of 0.
					int filesArrayResId = intent.getIntExtra(
							EXTRA_PREFIX + "FILES_RES_ID", 0);
					int titlesArrayResId = intent.getIntExtra(
							EXTRA_PREFIX + "TITLES_RES_ID", 0);
					int descriptionsArrayResId = intent.getIntExtra(
							EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
					int trackTypesArrayResId = intent.getIntExtra(
							EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra(PLAYLIST_FILENAME);
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(
							EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loaded.id);
						return;
					}
					else if (loaded != null) {
						Resources r = getResources();
						if (r != null) {
							// The expander keeps the loaded playlist's id and name and copies its
							// expand, shuffle and repeat modes, so the expanded playlist keeps the
							// same id.
							expander = new Playlist.Expander(loaded.id, loaded.name);
							if (expander != null) {
								String[] filePaths = r.getStringArray(filesArrayResId);
								String[] titles = r.getStringArray(titlesArrayResId);
								String[] descriptions = r.getStringArray(descriptionsArrayResId);
								String[] trackTypes = r.getStringArray(trackTypesArrayResId);
								expander.expandMode = loaded.expandMode;
								expander.shuffleMode = loaded.shuffleMode;
								expander.repeatMode = loaded.repeatMode;
								expander.activityClassName = loaded.activityClassName;
								playlist = expander.addTracks(filePaths, titles, descriptions, trackTypes).build();
							}
						}
					}
					// If we got here because cancelled, don't bother saving.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, existingPlaylistId);
					}
					else if (playlist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, existingPlaylistId);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is notified with the previous playlist object before the
						// static field is switched to the expanded one.
						AudioService.onPlaylistExpanded(loaded);
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(INTENT_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							Audio368121_PlaylistManager.setLoadedPlaylist(playlist);
							broadcast.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						// Saving happens on the same worker thread after the EXPANDED broadcast,
						// moving the status on to SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ((INTENT_ACTION_PREFIX + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// savePlaylist sets SAVING again itself; a missing loaded playlist or filename
				// ends in ERROR_SAVING.
				savePlaylist(Audio368121_PlaylistManager.getLoadedPlaylist(), intent.getStringExtra(PLAYLIST_FILENAME));
			} else if ((INTENT_ACTION_PREFIX + "action.CANCEL").equals(action)) {
				// Does nothing; onStartCommand already processed it.
			}
		}
	}

	// Handles cancel requests when they arrive, while onHandleIntent may still be working on an earlier intent.
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread and can overlap onHandleIntent, so it flags the live loader
		// and expander through the volatile fields.
		if (intent != null) {
			final String action = intent.getAction();
			if ((INTENT_ACTION_PREFIX + "action.CANCEL").equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The super call still queues the intent, so CANCEL also reaches onHandleIntent later,
		// where it is ignored.
		return super.onStartCommand(intent, flags, startId);
	}
}
