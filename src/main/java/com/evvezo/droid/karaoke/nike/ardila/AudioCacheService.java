package com.evvezo.droid.karaoke.nike.ardila;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi
{
	LocalBroadcastManager broadcastManager;
	
	/**
	 * Static, so the registered maps outlive a service instance and can be looked up by key.
	 */
	private static Map<String,AudioCacheMap> caches;
	private long lastSaveTime;
	private long lastChangeTime;
	private Set<String> pendingDownloads;

	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	private int activeDownloads;

	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	private AudioCacheApi.StatusListener externalStatusListener;
	private String currentFileName = "";
	private String loadingFileName;
	private String savingFileName;
	private String queuedFileName = "";


/**
 * Callback from cache map to signal the results of a delete request.
 */
private AudioCacheMap.DeleteCallback deleteListener = new AudioCacheMap.DeleteCallback()
{
	@Override
	public final void onDeleted(final String filename, final String cachePath, final boolean confirmed)
	{
		// An unconfirmed delete is reported as an error whose message carries the cache path.
		if (confirmed)
			AudioCacheService.this.broadcastDeleted(filename, cachePath);
		else {
			broadcastErrorMessage(filename,
			                      getString(R.string.unable_to_delete_file, cachePath));
		}
	}
};

AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

/**
 * Watches for status changes in the cache, marks the cache as changed and broadcasts
 * the new status.
 */
private AudioCacheApi.StatusListener statusListener =
new AudioCacheApi.StatusListener() {
	@Override
	public final void onStatusChanged(final String key, final CacheItem.Status newValue)
	{
		AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
		
		// Broadcast status change to audio cache listeners.
		final String ACTION = "com.evvezo.droid.karaoke.nike.ardila.AudioCache.broadcast.STATUS_CHANGE";
		Intent intent = new Intent();
		intent.setAction(ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.evvezo.droid.karaoke.nike.ardila.extra.STATUS", newValue.name());
		intent.putExtra("com.evvezo.droid.karaoke.nike.ardila.extra.FILE", key);
		
		broadcastManager.sendBroadcast(intent);
		
		// Give the external listener a chance to handle the change.
		if (AudioCacheService.this.externalStatusListener != null)
			AudioCacheService.this.externalStatusListener.onStatusChanged(key, newValue);
	}
};


/**
 * Sets tracking for the given cache map.
 *
 * @param id any unique value used to reference the cache.
 * @param cache the cache map to register, or null to stop tracking.
 */
public static void registerCache(final String id, final AudioCacheMap cache)
{
	// Null or empty ids are ignored. A null cache removes the entry for the id.
	if (id != null  &&  id.length() > 0) {
		if (caches == null)
			caches = new ConcurrentHashMap<String,AudioCacheMap>();

		if (caches != null) {
			if (cache != null)
				caches.put(id, cache);
			else
				caches.remove(id);
		}
	}
}

/**
 * Finds the tracked cache map for the given key.
 *
 * @param key the unique identifier for the cache map.
 * @returns The matching cache map, or null if not found.
 */
public static AudioCacheMap getCache(final String key)
{
	if (key != null  &&  key.length() > 0  &&  caches != null)
		return caches.get(key);

	return null;
}

/**
 * Saves the current cache, but only if it has changed since the last save operation.
 */
private void saveIfChanged()
{
	if (hasChanged()) {
		System.currentTimeMillis();
		startSaving(currentFileName, cacheMap);
	}
}

/**
 * Remembers that the cache file with the given name was not found.
 */
private static void markNotFound(Context context, String filename)
{
	if (filename != null  &&  filename.length() > 0) {
		final String notfoundPrefix = "notfound_";
		SharedPreferences prefs = context.getSharedPreferences("AudioCacheService",
		                                                       Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// The key is "notfound_" plus the file name, the same key preloadCache reads.
				// apply writes asynchronously.
				editor.putBoolean(notfoundPrefix + filename, true);
				editor.apply();
			}
		}
	}
}

/**
 * Starts saving the cache to disk.
 */
private void startSaving(final String key, final AudioCacheMap cache)
{
	// A save for the key already in flight is dropped, not queued. savingFileName is cleared when
	// the saver reports SAVED, CANCELLED or ERROR for that key. A null or empty key, or a null
	// map, does nothing.
	if (key != null  &&  key.length() > 0
			&&  cache != null
			&&  !key.equals(savingFileName)) {
		Intent intent = new Intent(this, AudioCacheSaver.class);
		// The intent carries only the key, so the map is put in the static registry under that key
		// before the saver starts. After a switch the outgoing map stays reachable there while
		// cacheMap already points at the next one.
		registerCache(key, cache);
		intent.putExtra("com.evvezo.droid.karaoke.nike.ardila.extra.FILENAME", key);
		savingFileName = key;
		// On Android 8.0 and later a service started this way must call startForeground within a
		// few seconds, or the system stops it.
		ContextCompat.startForegroundService(this, intent);
	}
}

/**
 * Marks a cache map as active. If none is registered for the key, a new one is created
 * and its contents are loaded.
 *
 * @param key the key for the cache map to select.
 * @param mergeAndDelete true to merge the current cache into the selected cache.
 */
private void selectCache(final String key, final boolean mergeAndDelete)
{
	// If no map is registered for the key, a new empty map becomes active at once and the loader
	// fills in the file later. The loader's LOADED broadcast then calls this again with merge set.
	AudioCacheMap activeCache = getCache(key);

	if (activeCache == null) {
		// Create a new cache map for this file.
		cacheMap = new AudioCacheMap(deleteListener);
		cacheMap.statusListener = statusListener;
		registerCache(key, cacheMap);
		// Start loader so the file contents can be read.
		startLoader(key);
	}
	else {
		// Attach our event handlers to the new active cache map.
		activeCache.deleteListener = deleteListener;
		activeCache.statusListener = statusListener;
		// Merging needs two distinct maps, so merging a map into itself is skipped.
		if (mergeAndDelete && cacheMap != null  &&  activeCache != cacheMap)
			activeCache.mergeFrom(cacheMap);
		cacheMap = activeCache;
	}

	currentFileName = key;
}

/**
 * Checks if any changes have been applied to the current cache.
 *
 * @return true if the cache has changed since last save, false otherwise.
 */
private boolean hasChanged()
{
	// Both times are wall-clock milliseconds. lastChangeTime moves on every status change and
	// after a load or merge; lastSaveTime moves only when the saver confirms the key being saved.
	// A change in the same millisecond as that confirmation counts as saved.
	return lastChangeTime > lastSaveTime;
}

/**
 * Returns a notification builder suited to our purposes for audio cache changes.
 */
private NotificationCompat.Builder getNotificationBuilder()
{
	if (notificationBuilder == null) {
		// Built once and reused. Text and progress set for one download stay on the builder until
		// they are overwritten.
		notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
		                                                     "audio_cache")
		       .setContentTitle(getString(R.string.status_downloading))
		       .setCategory(NotificationCompat.CATEGORY_SERVICE)
		       .setSmallIcon(android.R.drawable.stat_sys_download)
		       .setTicker("")
		       .setOnlyAlertOnce(true)
		       .setOngoing(true)
		       .setShowWhen(false);
	}

	return notificationBuilder;
}

/**
 * Marks a file as being downloaded or pending.
 * 
 * @param fromUri the URL for the file being downloaded.
 */
private void addPending(final String fromUri)
{
	if (pendingDownloads == null)
		pendingDownloads = new ArraySet<String>();
	pendingDownloads.add(fromUri);
}

/**
 * Saves the current audio cache to disk under the given key.
 *
 * @param key a unique identifier for the cache.
 */
private void saveCache(final String key)
{
	startSaving(key, cacheMap);
}

/**
 * Issues an error broadcast with an empty (but specified) filename.
 */
final void broadcastEmptyError()
{
	final String ACTION = "com.evvezo.droid.karaoke.nike.ardila.AudioCache.broadcast.ERROR";
	Intent intent = new Intent();
	intent.setAction(ACTION);
	intent.addCategory(Intent.CATEGORY_DEFAULT);
	intent.putExtra("com.evvezo.droid.karaoke.nike.ardila.extra.FILE", "");
	this.broadcastManager.sendBroadcast(intent);
}

/**
 * Starts the audio cache loader.
 *
 * @param key a unique identifier for the cache.
 */
final void startLoader(final String key)
{
	// A second request for the key already loading is dropped. loadingFileName is cleared when the
	// loader reports cancel, not found or error for that key, or a load of the current file.
	if (key != null  &&  key.length() > 0
			&&  !key.equals(loadingFileName)) {
		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("com.evvezo.droid.karaoke.nike.ardila.extra.FILENAME", key);
		loadingFileName = key;
		startService(intent);

		// Clearing the queued name once its load starts keeps the saver receiver from starting it
		// a second time.
		if (key.equals(queuedFileName))
			queuedFileName = "";
	}
}

/**
 * {@inheritDoc}
 */
public final void updateProgress(final String key, final int bytes)
{
	if (cacheMap != null)
		cacheMap.setProgress(key, bytes);
}

/**
 * {@inheritDoc}
 */
@Override
public final void setItemStatus(final String key, final CacheItem.Status status)
{
	if (cacheMap != null)
		cacheMap.setStatus(key, status);
}

/**
 * Notifies other interested actors of download completions.
 */
final void broadcastDownloaded(final String fromUri, final String toPath)
{
	final String ACTION = "com.evvezo.droid.karaoke.nike.ardila.AudioCache.broadcast.DOWNLOADED";
	Intent intent = new Intent();
	intent.setAction(ACTION);
	intent.addCategory(Intent.CATEGORY_DEFAULT);
	intent.putExtra("com.evvezo.droid.karaoke.nike.ardila.extra.FROM_URI", fromUri);
	intent.putExtra("com.evvezo.droid.karaoke.nike.ardila.extra.TO_PATH", toPath);
	this.broadcastManager.sendBroadcast(intent);
}

/**
 * Sets the downloaded flag of an item in the current cache.
 */
@Override
public final void setDownloadedFlag(final String key, final boolean downloaded)
{
	if (cacheMap != null)
		cacheMap.setDownloaded(key, downloaded);
}

/**
 * Requests a download to the audio cache.
 *
 * @param fromUri the RFC 1808/1738 URI string representing the remote audio file.
 * @param overwrite true to download the file even if it is already cached.
 * @param autoplay true to autoplay the file after download.
 * @param autoplayIntent an intent to send to play the audio after download.
 *
 * @return true if the file is already cached, already pending or a download request was
 * issued, false otherwise.
 */
public final boolean download(final String fromUri, final boolean overwrite,
                              final boolean autoplay, final PendingIntent autoplayIntent)
{
	// A URI already pending returns true at once, with no new notification and no second count.
	if (isPending(fromUri))
		return true;
	
	if (cacheMap != null
			&&  fromUri != null  &&  fromUri.length() > 0) {
		// Check file downloaded state first before using it.
		if (!overwrite  &&   cacheMap.isDownloaded(fromUri)) {
			String cachePath = cacheMap.getPath(fromUri);
			// Check that the local cached file exists.
			if (new File(cachePath).exists()) {
				cacheMap.setStatus(fromUri, CacheItem.Status.READY);

				// Broadcast success.
				final String ACTION = "com.evvezo.droid.karaoke.nike.ardila.AudioCache.broadcast.ALREADY_IN_CACHE";
				Intent intent = new Intent();
				intent.setAction(ACTION);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.evvezo.droid.karaoke.nike.ardila.extra.FROM_URI", fromUri);
				intent.putExtra("com.evvezo.droid.karaoke.nike.ardila.extra.TO_PATH", cachePath);
				this.broadcastManager.sendBroadcast(intent);

				return true;
			}
		}

		// Without connectivity nothing is queued and false is returned. The item status is left as
		// it was.
		if (ConnectivityCheck.isNetworkAvailable()) {
			cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);
			// mkdirs returns false when the directory already exists, so its result is not
			// checked.
			new File(cacheMap.getDirectory()).mkdirs();
			String cachePath = cacheMap.createPath(fromUri);
			cacheMap.setPath(fromUri, cachePath);
			Intent intent = new Intent(this, FileDownloader.class);
			intent.putExtra("com.evvezo.droid.karaoke.nike.ardila.extra.FROM_URI", fromUri);
			intent.putExtra("com.evvezo.droid.karaoke.nike.ardila.extra.TO_PATH", cacheMap.getPath(fromUri));
			intent.putExtra("com.evvezo.droid.karaoke.nike.ardila.extra.ACCEPT_HEADER", "audio/*");
			intent.putExtra("com.evvezo.droid.karaoke.nike.ardila.extra.AUTOPLAY", autoplay);
			// The receiver compares AUDIO_CACHE_FILENAME on downloader broadcasts with
			// currentFileName to tell whether a result belongs to the active cache.
			intent.putExtra("com.evvezo.droid.karaoke.nike.ardila.extra.AUDIO_CACHE_FILENAME", currentFileName);
			intent.putExtra("com.evvezo.droid.karaoke.nike.ardila.extra.TIMESTAMP", System.currentTimeMillis());
			if (autoplayIntent != null) {
				intent.putExtra("com.evvezo.droid.karaoke.nike.ardila.extra.AUTOPLAY_INTENT", autoplayIntent);
			}
			intent.putExtra("com.evvezo.droid.karaoke.nike.ardila.extra.OVERWRITE", false);
			final ArrayList<String> list = new ArrayList<String>();
			list.add("text/html");// Reject.
			intent.putStringArrayListExtra(
			        "com.evvezo.droid.karaoke.nike.ardila.extra.UNACCEPTABLE_MIME_TYPES",
			        list);
			// Show the download notification.
			Notification notification = getNotificationBuilder()
			                        .setContentText("")
			                        .build();
			// Each count is released by a DOWNLOADED, CANCELLED or ERROR broadcast for a URI that
			// matches the current file or is pending. When the count reaches zero the service saves
			// if changed and leaves the foreground.
			activeDownloads++;
			// Progress updates use the same notification id, so they replace this notification
			// instead of adding one.
			startForeground(R.id.audio_download_notification, notification);
			startService(intent);

			// Marked pending after the request is sent, so repeat requests for the URI stop at the
			// isPending check.
			addPending(fromUri);

			return true;
		}
	}

	return false;
}

/**
 * Broadcasts a file delete event.
 */
final void broadcastDeleted(final String fromUri, final String toPath)
{
	final String ACTION = "com.evvezo.droid.karaoke.nike.ardila.AudioCache.broadcast.DELETED";
	Intent intent = new Intent();
	intent.setAction(ACTION);
	intent.addCategory(Intent.CATEGORY_DEFAULT);
	intent.putExtra("com.evvezo.droid.karaoke.nike.ardila.extra.FROM_URI", fromUri);
	intent.putExtra("com.evvezo.droid.karaoke.nike.ardila.extra.TO_PATH", toPath);
	this.broadcastManager.sendBroadcast(intent);
}

/**
 * Loads the cache stored under the given name so it is merged into the current cache
 * and deleted afterwards.
 */
public final void preloadCache(final String key)
{
	// key must not be null.
	if (key.length() > 0) {
		// Check if this cache was flagged as not found.
		boolean notfound = false;
		if (key.length() > 0) {
			final String notfoundPrefix = "notfound_";
			SharedPreferences prefs = getSharedPreferences(
			        "AudioCacheService",
			        Context.MODE_PRIVATE);
			if (prefs != null)
				notfound = prefs.getBoolean(notfoundPrefix + key, false);
		}

		// Names flagged by markNotFound are not loaded again. The current file is never preloaded,
		// and the loader receiver also ignores merge results for it.
		if (!notfound  &&  !key.equals(currentFileName)) {
			// Start the loader in merge-and-delete mode.
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.evvezo.droid.karaoke.nike.ardila.extra.FILENAME", key);
			intent.putExtra("com.evvezo.droid.karaoke.nike.ardila.extra.MERGE_AND_DELETE", true);
			startService(intent);
		}
	}
}

/**
 * Sends out an error that the listener can use to display an alert.
 */
final void broadcastErrorMessage(final String filename, final String message)
{
	// Broadcast the error to audio cache listeners.
	final String ACTION = "com.evvezo.droid.karaoke.nike.ardila.AudioCache.broadcast.ERROR";
	Intent intent = new Intent();
	intent.setAction(ACTION);
	intent.addCategory(Intent.CATEGORY_DEFAULT);
	intent.putExtra("com.evvezo.droid.karaoke.nike.ardila.extra.ERROR_MESSAGE", message);
	intent.putExtra("com.evvezo.droid.karaoke.nike.ardila.extra.FILE", filename);
	
	broadcastManager.sendBroadcast(intent);
}

/**
 * Selects the cache for the given file name, saving the previous cache first.
 *
 * @param key a unique identifier for the cache.
 */
public final void setCurrentFile(final String key)
{
	// key must not be null. Switching to the file that is already current does nothing.
	if (key.length() > 0) {
		if (cacheMap != null) {
			if (key.equals(currentFileName))
				return;

			// With no file selected yet, items gathered in the unnamed map are merged into the
			// selected cache instead of being saved.
			if (currentFileName == null  ||  currentFileName.length() <= 0) {
				// No previous cache: merge the current items into the new cache.
				selectCache(key, true);
				return;
			}

			// Make sure last cache is up to date.
			registerCache(currentFileName, cacheMap);
			saveCache(currentFileName);
		}

		// Select the new cache without merging.
		selectCache(key, false);
	}
}

/**
 * Returns true if a download of the file is pending.
 *
 * @param fromUri the RFC 1808/1738 URI string representing the remote audio file.
 */
final boolean isPending(final String fromUri)
{
	return pendingDownloads != null  &&  fromUri != null  &&  pendingDownloads.contains(fromUri);
}

/**
 * Tells the resolver to download an audio file to a cache.
 *
 * @param fromUri the RFC 1808/1738 URI string representing the file to download.
 */
public final boolean downloadFile(final String fromUri)
{
	return download(fromUri, false, false, null);
}

/**
 * Stops a pending file download from continuing. This is done using the FileDownloader
 * service's cancel action.
 *
 * @param fromUri the RFC 1808/1738 URI string representing the file to cancel.
 */
public final void cancelDownload(final String fromUri)
{
	if (cacheMap != null  &&  fromUri != null  &&  fromUri.length() > 0) {
		CacheItem.Status status = cacheMap.getStatus(fromUri);
		// Only queued or downloading items get a cancel request. The status changes when the
		// downloader broadcasts CANCELLED.
		if (status == CacheItem.Status.QUEUED
				||  status == CacheItem.Status.DOWNLOADING) {
			final String ACTION = "com.evvezo.droid.karaoke.nike.ardila.FileDownloader.action.CANCEL";
			Intent intent = new Intent(ACTION,
			                           null,// uri
			                           getApplicationContext(),
			                           FileDownloader.class);
			intent.putExtra("com.evvezo.droid.karaoke.nike.ardila.extra.FROM_URI", fromUri);
			intent.putExtra("com.evvezo.droid.karaoke.nike.ardila.extra.TIMESTAMP", System.currentTimeMillis());
			intent.putExtra("com.evvezo.droid.karaoke.nike.ardila.extra.AUDIO_CACHE_FILENAME", currentFileName);
			startService(intent);
		}
	}
}

/**
 * Tells the AudioCache service to delete files we have previously fetched.
 *
 * @param fromUri the RFC 1808/1738 URI string representing the file to delete.
 */
public final boolean deleteCache(final String fromUri)
{
	// Returns true for any downloaded item before the delete has run; the outcome arrives as a
	// DELETED or ERROR broadcast. Returns false when offline, for a null or empty URI, or for an
	// item not flagged downloaded.
	if (cacheMap != null
			&&  fromUri != null  &&  fromUri.length() > 0
			&&  ConnectivityCheck.isNetworkAvailable()) {
		// Check file downloaded state first before using it.
		if (cacheMap.isDownloaded(fromUri)) {

			// Delete the actual file backing this item.
			final String filename = cacheMap.getPath(fromUri);
			if (filename != null  &&  filename.length() > 0) {
				File file = new File(filename);
				if (file.exists()) {
					FileDeleteTask task = new FileDeleteTask(
							new FileDeleteTask.DeleteResultListener() {
								@Override
								public final void onResult(boolean deleted) {
									if (deleted) {
										cacheMap.setDownloaded(fromUri, false);
										// After deletion the item stays tracked with status READY
										// and the downloaded flag off.
										cacheMap.setStatus(fromUri, CacheItem.Status.READY);
										broadcastDeleted(fromUri, filename);
									}
									else {
										broadcastErrorMessage(fromUri,
										                getString(R.string.unable_to_delete_file, filename));
									}
								}
							});
					task.execute(filename);
				}
				else {
					// A file that is already missing clears the flags at once, without any
					// broadcast.
					cacheMap.setDownloaded(fromUri, false);
					cacheMap.setStatus(fromUri, CacheItem.Status.READY);
				}
			}

			return true;
		}
	}

	return false;
}

/**
 * {@inheritDoc}
 */
public final CacheItem getCacheItem(final String fromUri)
{
	if (cacheMap != null)
		return cacheMap.getItem(fromUri);

	// Returns an empty item rather than null when there is no active map.
	return CacheItem.empty();
}

/**
 * {@inheritDoc}
 */
public final boolean isTracked(final String fromUri)
{
	if (cacheMap != null)
		return cacheMap.isTracked(fromUri);

	return false;
}

/**
 * {@inheritDoc}
 */
public final boolean isDownloaded(final String fromUri)
{
	if (cacheMap != null)
		return cacheMap.isDownloaded(fromUri);

	return false;
}

/**
 * {@inheritDoc}
 */
public final String getFilePath(final String fromUri)
{
	if (cacheMap != null)
		return cacheMap.getPath(fromUri);

	return "";
}

/**
 * Broadcasts that a cache file was loaded.
 *
 * @param filename the name of the cache file that just loaded.
 */
final void broadcastLoaded(final String filename)
{
	// Broadcast to audio cache listeners to notify that a file has been loaded for use.
	final String ACTION = "com.evvezo.droid.karaoke.nike.ardila.AudioCache.broadcast.LOADED";
	Intent intent = new Intent();
	intent.setAction(ACTION);
	intent.addCategory(Intent.CATEGORY_DEFAULT);
	intent.putExtra("com.evvezo.droid.karaoke.nike.ardila.extra.FILENAME", filename);

	this.broadcastManager.sendBroadcast(intent);
}

/**
 * Broadcasts that a load or save process was cancelled.
 *
 * @param filename the file that was cancelled.
 */
final void broadcastCancelled(final String filename)
{
	// Broadcast to audio cache listeners to notify of the cancellation.
	final String ACTION = "com.evvezo.droid.karaoke.nike.ardila.AudioCache.broadcast.CANCELLED";
	Intent intent = new Intent();
	intent.setAction(ACTION);
	intent.addCategory(Intent.CATEGORY_DEFAULT);
	intent.putExtra("com.evvezo.droid.karaoke.nike.ardila.extra.FILENAME", filename);

	this.broadcastManager.sendBroadcast(intent);
}

@Override
public IBinder onBind(Intent intent)
{
	return new ServiceBinder<>(this);
}

@Override
public void onCreate()
{
	super.onCreate();

	broadcastManager = LocalBroadcastManager.getInstance(this);

	notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
		// The channel id "audio_cache" must match the id given to the builder. Channels are
		// required from Android 8.0, and low importance keeps the notification silent.
		NotificationChannel channel = new NotificationChannel("audio_cache",
			getString(R.string.audio_manager_notification_channel),
			NotificationManager.IMPORTANCE_LOW
		);
		channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
		channel.setShowBadge(false);
		channel.enableLights(false);
		channel.enableVibration(false);
		notificationManager.createNotificationChannel(channel);
	}

	// Initialize our cache map.
	if (cacheMap == null  ||  cacheMap == AudioCacheMap.EMPTY)
		cacheMap = new AudioCacheMap(deleteListener);
	cacheMap.statusListener = statusListener;

	if (downloaderReceiver == null) {
		final IntentFilter INTENTFILTER = new IntentFilter(
		        "com.evvezo.droid.karaoke.nike.ardila.FileDownloader.broadcast.DOWNLOADED"
		);
		INTENTFILTER.addAction("com.evvezo.droid.karaoke.nike.ardila.FileDownloader.broadcast.DOWNLOADING");
		INTENTFILTER.addAction("com.evvezo.droid.karaoke.nike.ardila.FileDownloader.broadcast.PROGRESS");
		INTENTFILTER.addAction("com.evvezo.droid.karaoke.nike.ardila.FileDownloader.broadcast.CANCELLED");
		INTENTFILTER.addAction("com.evvezo.droid.karaoke.nike.ardila.FileDownloader.broadcast.ERROR");
		INTENTFILTER.addCategory(Intent.CATEGORY_DEFAULT);
		downloaderReceiver = new FileDownloaderReceiver();
		if (downloaderReceiver != null) {
			broadcastManager.registerReceiver(downloaderReceiver, INTENTFILTER);
		}
	}

	if (saverReceiver == null) {
		final IntentFilter INTENTFILTER = new IntentFilter(
		        "com.evvezo.droid.karaoke.nike.ardila.AudioCacheSaver.broadcast.SAVED"
		);
		INTENTFILTER.addAction("com.evvezo.droid.karaoke.nike.ardila.AudioCacheSaver.broadcast.CANCELLED");
		INTENTFILTER.addAction("com.evvezo.droid.karaoke.nike.ardila.AudioCacheSaver.broadcast.ERROR");
		INTENTFILTER.addCategory(Intent.CATEGORY_DEFAULT);
		saverReceiver = new AudioCacheSaverReceiver();
		if (saverReceiver != null) {
			broadcastManager.registerReceiver(saverReceiver, INTENTFILTER);
			// Resetting the in-flight name to "" keeps the first save from being blocked by a
			// stale name.
			savingFileName = "";
		}
	}

	if (loaderReceiver == null) {
		final IntentFilter INTENTFILTER = new IntentFilter(
		        "com.evvezo.droid.karaoke.nike.ardila.AudioCacheLoader.broadcast.LOADED"
		);
		INTENTFILTER.addAction("com.evvezo.droid.karaoke.nike.ardila.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
		INTENTFILTER.addAction("com.evvezo.droid.karaoke.nike.ardila.AudioCacheLoader.broadcast.CANCELLED");
		INTENTFILTER.addAction("com.evvezo.droid.karaoke.nike.ardila.AudioCacheLoader.broadcast.ERROR");
		INTENTFILTER.addCategory(Intent.CATEGORY_DEFAULT);
		loaderReceiver = new AudioCacheLoaderReceiver();
		if (loaderReceiver != null) {
			broadcastManager.registerReceiver(loaderReceiver, INTENTFILTER);
			// Same for loads.
			loadingFileName = "";
		}
	}
	
	if (updaterReceiver == null) {
		final IntentFilter INTENTFILTER = new IntentFilter(
		        "com.evvezo.droid.karaoke.nike.ardila.AudioCacheUpdater.broadcast.SAVED"
		);
		INTENTFILTER.addAction("com.evvezo.droid.karaoke.nike.ardila.AudioCacheUpdater.broadcast.CANCELLED");
		INTENTFILTER.addAction("com.evvezo.droid.karaoke.nike.ardila.AudioCacheUpdater.broadcast.ERROR");
		INTENTFILTER.addCategory(Intent.CATEGORY_DEFAULT);
		updaterReceiver = new AudioCacheUpdaterReceiver();
		if (updaterReceiver != null)
			broadcastManager.registerReceiver(updaterReceiver, INTENTFILTER);
	}
}

@Override
public void onDestroy()
{
	// The receivers are unregistered before saveIfChanged, so this instance never receives the
	// result of its last save.
	if (downloaderReceiver != null) {
		this.broadcastManager.unregisterReceiver(downloaderReceiver);
		downloaderReceiver = null;
	}

	if (saverReceiver != null) {
		this.broadcastManager.unregisterReceiver(saverReceiver);
		saverReceiver = null;
		savingFileName = "";
	}

	if (loaderReceiver != null) {
		this.broadcastManager.unregisterReceiver(loaderReceiver);
		loaderReceiver = null;
		loadingFileName = "";
	}

	if (updaterReceiver != null) {
		this.broadcastManager.unregisterReceiver(updaterReceiver);
		updaterReceiver = null;
	}

	// Ensure saved cache is up to date.
	saveIfChanged();

	// The listeners are detached because the map can stay in the static registry after the service
	// is gone.
	if (cacheMap != null) {
		cacheMap.statusListener = null;
		cacheMap.deleteListener = null;
	}
	// The maps of earlier files stay registered as well.
	if (caches != null)
		for (AudioCacheMap map : caches.values())
			if (map.statusListener == statusListener) {
				map.statusListener = null;
				map.deleteListener = null;
			}
	cacheMap = null;

	super.onDestroy();
}

@Override
public void onLowMemory()
{
	super.onLowMemory();
}

@Override
public int onStartCommand(Intent intent, int flags, int startId)
{
	String action = intent.getAction();

	if (action.equals("com.evvezo.droid.karaoke.nike.ardila.AudioCache.action.START"))
	{
	}

	else if (action.equals("com.evvezo.droid.karaoke.nike.ardila.AudioCache.action.SAVE_CACHE"))
	{
		String filename = intent.getStringExtra("com.evvezo.droid.karaoke.nike.ardila.extra.FILENAME");
		if ((filename == null  ||  filename.length() == 0)
		        &&  currentFileName != null  &&  currentFileName.length() > 0)
			filename = currentFileName;
		if (!intent.getBooleanExtra("com.evvezo.droid.karaoke.nike.ardila.extra.ONLY_IF_CHANGED", false)
		        || hasChanged())
			saveCache(filename);
	}

	else if (action.equals("com.evvezo.droid.karaoke.nike.ardila.AudioCache.action.LOAD_CACHE"))
	{
		String filename = intent.getStringExtra("com.evvezo.droid.karaoke.nike.ardila.extra.FILENAME");
		if ((filename == null  ||  filename.length() == 0)
				&&  currentFileName != null  &&  currentFileName.length() > 0)
			filename = currentFileName;
		startLoader(filename);
	}

	else if (action.equals("com.evvezo.droid.karaoke.nike.ardila.AudioCache.action.SET_ITEM"))
	{
	}

	else if (action.equals("com.evvezo.droid.karaoke.nike.ardila.AudioCache.action.DOWNLOAD"))
	{
		download(intent.getStringExtra("com.evvezo.droid.karaoke.nike.ardila.extra.FROM_URI"),
		         intent.getBooleanExtra("com.evvezo.droid.karaoke.nike.ardila.extra.OVERWRITE", false),
		         intent.getBooleanExtra("com.evvezo.droid.karaoke.nike.ardila.extra.AUTOPLAY", false),
		         intent.getParcelableExtra("com.evvezo.droid.karaoke.nike.ardila.extra.AUTOPLAY_INTENT"));
	}

	else if (action.equals("com.evvezo.droid.karaoke.nike.ardila.AudioCache.action.DELETE"))
	{
		deleteCache(intent.getStringExtra("com.evvezo.droid.karaoke.nike.ardila.extra.FROM_URI"));
	}

	// With START_NOT_STICKY the service is not restarted with a null intent after its process is
	// killed. The action must still be set on every start intent.
	return START_NOT_STICKY;
}

@Override
public void onTaskRemoved(Intent intent)
{
	super.onTaskRemoved(intent);
}

@Override
public boolean onUnbind(Intent intent)
{
	// Allow rebinding.
	return (true);
}

public class FileDownloaderReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		final String ACTION_DOWNLOADING = "com.evvezo.droid.karaoke.nike.ardila.FileDownloader.broadcast.DOWNLOADING";
		final String ACTION_DOWNLOADED = "com.evvezo.droid.karaoke.nike.ardila.FileDownloader.broadcast.DOWNLOADED";
		final String ACTION_PROGRESS = "com.evvezo.droid.karaoke.nike.ardila.FileDownloader.broadcast.PROGRESS";
		final String ACTION_CANCELLED = "com.evvezo.droid.karaoke.nike.ardila.FileDownloader.broadcast.CANCELLED";
		final String ACTION_ERROR = "com.evvezo.droid.karaoke.nike.ardila.FileDownloader.broadcast.ERROR";

		// Check if the download belongs to the current cache.
		boolean matched = false;
		// A broadcast belongs to the active cache when its AUDIO_CACHE_FILENAME equals
		// currentFileName. Otherwise each branch still handles it when the URI is tracked in the
		// active map.
		String cacheFileName = intent
				.getStringExtra("com.evvezo.droid.karaoke.nike.ardila.extra.AUDIO_CACHE_FILENAME");
		if (cacheFileName != null  &&  cacheFileName.equals(currentFileName))
			matched = true;

		// Re-marking as pending makes repeat download requests for this URI return early at the
		// isPending check.
		if (ACTION_DOWNLOADING.equals(action))
		{
			String fromUri = intent.getStringExtra("com.evvezo.droid.karaoke.nike.ardila.extra.FROM_URI");
			if (fromUri != null  &&  fromUri.length() > 0) {
				if (matched || cacheMap.isTracked(fromUri)) {
					String toPath = intent.getStringExtra("com.evvezo.droid.karaoke.nike.ardila.extra.TO_PATH");
					cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);

					// Mark the file as pending.
					addPending(fromUri);

					// Notify listeners that the file has started downloading.
					final String ACTION = "com.evvezo.droid.karaoke.nike.ardila.AudioCache.broadcast.DOWNLOADING";
					Intent outbound = new Intent();
					outbound.setAction(ACTION);
					outbound.addCategory(Intent.CATEGORY_DEFAULT);
					outbound.putExtra("com.evvezo.droid.karaoke.nike.ardila.extra.FROM_URI", fromUri);
					outbound.putExtra("com.evvezo.droid.karaoke.nike.ardila.extra.TO_PATH", toPath);
					AudioCacheService.this.broadcastManager.sendBroadcast(outbound);
				}
			}
		}

		if (ACTION_DOWNLOADED.equals(action))
		{
			String fromUri = intent.getStringExtra("com.evvezo.droid.karaoke.nike.ardila.extra.FROM_URI");
			if (fromUri != null  &&  fromUri.length() > 0) {
				boolean internalUpdate = false;
				if (matched || cacheMap.isTracked(fromUri)) {
					String toPath = intent.getStringExtra("com.evvezo.droid.karaoke.nike.ardila.extra.TO_PATH");
					cacheMap.setDownloaded(fromUri, true);
					cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
					final boolean autoplay = intent.getBooleanExtra(
					        "com.evvezo.droid.karaoke.nike.ardila.extra.AUTOPLAY", false);
					if (autoplay) {
						PendingIntent autoplayIntent = intent.getParcelableExtra(
								"com.evvezo.droid.karaoke.nike.ardila.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							}
							catch (PendingIntent.CanceledException e) {
							}
						}
					}

					// Count the download as finished only if it belongs to the current
					// cache or is pending.
					internalUpdate = true;
					// Checked before the pending mark is removed below. Moving the removal above
					// this line would make every completion not matching the current file look
					// foreign, and the counter would never be released for it.
					if (!matched  &&  !isPending(fromUri))
						internalUpdate = false;

					// The set is dropped when it empties. isPending treats a null set as nothing
					// pending.
					if (AudioCacheService.this.pendingDownloads != null) {
						AudioCacheService.this.pendingDownloads.remove(fromUri);
						if (AudioCacheService.this.pendingDownloads.isEmpty())
							AudioCacheService.this.pendingDownloads = null;
					}

					AudioCacheService.this.broadcastDownloaded(fromUri, toPath);

					// Check if we need to clear some items from the queue.
					if (internalUpdate) {
						AudioCacheService.this.activeDownloads--;
						// The count is clamped at zero. At zero the cache is saved if changed, and
						// the download notification is removed along with the foreground state.
						if (activeDownloads <= 0) {
							AudioCacheService.this.activeDownloads = 0;
							saveIfChanged();
							AudioCacheService.this.stopForeground(true);
						}
					}
				}

				// The download belongs to another cache: let the updater record it there.
				if (cacheFileName == null  ||  !cacheFileName.equals(currentFileName)) {
				    String filename = intent.getStringExtra("com.evvezo.droid.karaoke.nike.ardila.extra.TO_PATH");
					if (cacheFileName != null  &&  !cacheFileName.isEmpty()
							&&  fromUri != null  &&  !fromUri.isEmpty()
							&&  filename != null  &&  !filename.isEmpty()) {
						Intent update = new Intent(
								"com.evvezo.droid.karaoke.nike.ardila.AudioCacheUpdater.action.SET_DOWNLOADED",
								null,// uri
								AudioCacheService.this.getApplicationContext(),
								AudioCacheUpdater.class);
						// All extras of the downloader broadcast are copied, so AUTOPLAY and
						// AUTOPLAY_INTENT are available again when the updater receiver handles
						// the updater's SAVED broadcast.
						if (intent != null)
							update.putExtras(intent.getExtras());
						update.putExtra("com.evvezo.droid.karaoke.nike.ardila.extra.AUDIO_CACHE_FILENAME",
						                cacheFileName);
						update.putExtra("com.evvezo.droid.karaoke.nike.ardila.extra.KEY", fromUri);
						update.putExtra("com.evvezo.droid.karaoke.nike.ardila.extra.PATH", filename);
						ContextCompat.startForegroundService(AudioCacheService.this, update);
					}
				}
			}
		}
		else if (ACTION_PROGRESS.equals(action))
		{
			String fromUri = intent.getStringExtra("com.evvezo.droid.karaoke.nike.ardila.extra.FROM_URI");
			if (fromUri != null  &&  fromUri.length() > 0) {
				if (matched  ||  cacheMap.isTracked(fromUri)) {
					long progressBytes = intent.getLongExtra(
							"com.evvezo.droid.karaoke.nike.ardila.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.evvezo.droid.karaoke.nike.ardila.extra.TOTAL_BYTES",
							0);

					final String toPath = intent.getStringExtra("com.evvezo.droid.karaoke.nike.ardila.extra.TO_PATH");
					String fileName = "";
					if (toPath != null) {
						fileName = toPath;
						// Only the last path segment is kept for the notification text. For
						// example, "/files/audio/song.mp3" becomes "song.mp3". The backslash is
						// tried only when there is no forward slash.
						int slashIndex = fileName.lastIndexOf('/');
						if (slashIndex < 0)
							slashIndex = fileName.lastIndexOf('\\');
						if (slashIndex >= 0)
							fileName = fileName.substring(slashIndex + 1);
					}

					// Update the download notification.
					Notification notification = getNotificationBuilder()
					                                .setContentText(fileName)
					                                .setProgress((int)totalBytes,
					                                             (int)progressBytes,
					                                             false)
					                                .build();
					// TOTAL_BYTES defaults to 0, and setProgress with a maximum of 0 and not
					// indeterminate shows no bar.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}
		}
		else if (ACTION_CANCELLED.equals(action))
		{
			String fromUri = intent.getStringExtra("com.evvezo.droid.karaoke.nike.ardila.extra.FROM_URI");
			if (fromUri != null  &&  fromUri.length() > 0) {
				if (matched  ||  cacheMap.isTracked(fromUri)) {
					cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
					// Cancel releases the counter only for the active cache or for pending URIs,
					// the same rule as for completion.
					if (matched  ||  isPending(fromUri)) {
						if (AudioCacheService.this.pendingDownloads != null) {
							AudioCacheService.this.pendingDownloads.remove(fromUri);
							if (AudioCacheService.this.pendingDownloads.isEmpty())
								AudioCacheService.this.pendingDownloads = null;
						}

						// Check if we need to clear some items from the queue.
						AudioCacheService.this.activeDownloads--;
						if (activeDownloads <= 0) {
							AudioCacheService.this.activeDownloads = 0;
							saveIfChanged();
							AudioCacheService.this.stopForeground(true);
						}
					}
				}
			}
		}
		else if (ACTION_ERROR.equals(action))
		{
			String fromUri = intent.getStringExtra("com.evvezo.droid.karaoke.nike.ardila.extra.FROM_URI");
			if (fromUri != null  &&  fromUri.length() > 0) {
				if (matched  ||  cacheMap.isTracked(fromUri)) {
					cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);
					String errorMessage = intent
							.getStringExtra("com.evvezo.droid.karaoke.nike.ardila.extra.ERROR_MESSAGE");
					if (errorMessage != null  &&  errorMessage.length() > 0)
					{
						final String ACTION = "com.evvezo.droid.karaoke.nike.ardila.AudioCache.broadcast.ERROR";
						Intent outbound = new Intent();
						outbound.setAction(ACTION);
						outbound.addCategory(Intent.CATEGORY_DEFAULT);
						outbound.putExtra("com.evvezo.droid.karaoke.nike.ardila.extra.ERROR_MESSAGE", errorMessage);
						outbound.putExtra("com.evvezo.droid.karaoke.nike.ardila.extra.FILE", fromUri);
						AudioCacheService.this.broadcastManager.sendBroadcast(outbound);
					}
					else
						broadcastEmptyError();

					if (matched  ||  isPending(fromUri)) {
						if (AudioCacheService.this.pendingDownloads != null) {
							AudioCacheService.this.pendingDownloads.remove(fromUri);
							if (AudioCacheService.this.pendingDownloads.isEmpty())
								AudioCacheService.this.pendingDownloads = null;
						}

						// Check if we need to clear some items from the queue.
						AudioCacheService.this.activeDownloads--;
						if (activeDownloads <= 0) {
							AudioCacheService.this.activeDownloads = 0;
							saveIfChanged();
							AudioCacheService.this.stopForeground(true);
						}
					}
				}
			}
		}
	}
}

public class AudioCacheLoaderReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();

		String ACTION_LOADED = "com.evvezo.droid.karaoke.nike.ardila.AudioCacheLoader.broadcast.LOADED";
		String ACTION_NOT_FOUND = "com.evvezo.droid.karaoke.nike.ardila.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
		String ACTION_CANCELLED = "com.evvezo.droid.karaoke.nike.ardila.AudioCacheLoader.broadcast.CANCELLED";
		String ACTION_ERROR = "com.evvezo.droid.karaoke.nike.ardila.AudioCacheLoader.broadcast.ERROR";

		if (ACTION_LOADED.equals(action))
		{
			String filename = intent.getStringExtra("com.evvezo.droid.karaoke.nike.ardila.extra.FILENAME");

			if (filename != null  &&  filename.length() > 0) {
				if (intent.getBooleanExtra("com.evvezo.droid.karaoke.nike.ardila.extra.MERGE_AND_DELETE",
				                           false)) {
					// Merge the loaded cache with the current cache and delete its file.
					if (!filename.equals(currentFileName)) {
						// Merge mode: the map loaded under its own file name takes in the active
						// items and then becomes the active map under currentFileName. Example:
						// with current file "a" and preloaded "b", the merged map is registered as
						// "a", the file "b" is deleted and flagged not found, and "b" leaves the
						// registry. Nothing happens when no map is registered for the loaded name.
						final AudioCacheMap newCache = getCache(filename);

						if (newCache != null) {
							// Attach our event handlers to the new active cache map.
							newCache.deleteListener = deleteListener;
							newCache.statusListener = statusListener;

							// Transfer the active cache into the new cache.
							if (newCache != cacheMap   &&  cacheMap != null)
								newCache.mergeFrom(cacheMap);
							cacheMap = newCache;

							// New cache is now the active cache.
							registerCache(currentFileName, cacheMap);

							// Delete the merged cache file and remember it as not found.
							File file = getFileStreamPath(filename);
							final String filePath = file.getAbsolutePath();
							if (file.exists()) {
								FileDeleteTask task = new FileDeleteTask(
										new FileDeleteTask.DeleteResultListener() {
											@Override
											public final void onResult(boolean deleted) {
											}
										});
								task.execute(filePath);
							}
							// The name is flagged whether or not the file delete succeeds, so
							// later preloadCache calls skip it.
							markNotFound(AudioCacheService.this, filename);

							// Stop tracking the merged cache.
							if (filename.length() > 0  &&  caches != null)
								caches.remove(filename);

							// Marks the merged map as changed so the next saveIfChanged writes it
							// under the current name.
							AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
							AudioCacheService.this.broadcastLoaded(filename);
						}
					}
				}
				else if (filename.equals(currentFileName)) {
					// Mark this cache as active.
					selectCache(filename, true);
					if (filename.equals(queuedFileName))
						queuedFileName = "";

					AudioCacheService.this.lastChangeTime = System.currentTimeMillis();

					// Notify listeners that the file has been read.
					AudioCacheService.this.broadcastLoaded(filename);
					loadingFileName = "";
				}
			}
		}

		else if (ACTION_CANCELLED.equals(action))
		{
			String filename = intent.getStringExtra("com.evvezo.droid.karaoke.nike.ardila.extra.FILENAME");
			// Only the load in flight is reported. Results for other names are ignored.
			if (filename != null  &&  filename.equals(loadingFileName)) {
				AudioCacheService.this.broadcastCancelled(filename);
				loadingFileName = "";
			}
		}

		else if (ACTION_NOT_FOUND.equals(action))
		{
			final String filename = intent.getStringExtra("com.evvezo.droid.karaoke.nike.ardila.extra.FILENAME");

			// A cache that was to be merged does not exist: remember it.
			if (intent.getBooleanExtra("com.evvezo.droid.karaoke.nike.ardila.extra.MERGE_AND_DELETE",
					false)) {
				markNotFound(AudioCacheService.this, filename);
			}
			else {
				if (filename != null  &&  filename.equals(loadingFileName)) {
					// Report the missing cache file with an empty file name.
					AudioCacheService.this.broadcastEmptyError();
					loadingFileName = "";
				}
			}
		}

		else if (ACTION_ERROR.equals(action))
		{
			final String filename = intent.getStringExtra("com.evvezo.droid.karaoke.nike.ardila.extra.FILENAME");

			// Errors while merging are ignored.
			if (!intent.getBooleanExtra("com.evvezo.droid.karaoke.nike.ardila.extra.MERGE_AND_DELETE",
					false)
					&&  filename != null  &&  filename.equals(loadingFileName)) {
				AudioCacheService.this.broadcastEmptyError();
				loadingFileName = "";
			}
		}
	}
}

public class AudioCacheSaverReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();

		String ACTION_SAVED = "com.evvezo.droid.karaoke.nike.ardila.AudioCacheSaver.broadcast.SAVED";
		String ACTION_CANCELLED = "com.evvezo.droid.karaoke.nike.ardila.AudioCacheSaver.broadcast.CANCELLED";
		String ACTION_ERROR = "com.evvezo.droid.karaoke.nike.ardila.AudioCacheSaver.broadcast.ERROR";

		if (ACTION_SAVED.equals(action))
		{
			String filename = intent.getStringExtra("com.evvezo.droid.karaoke.nike.ardila.extra.FILENAME");
			// Results for a key other than the save in flight are ignored, so a late SAVED cannot
			// advance lastSaveTime.
			if (filename != null  &&  filename.equals(savingFileName)) {
				AudioCacheService.this.lastSaveTime = System.currentTimeMillis();

				final String ACTION = "com.evvezo.droid.karaoke.nike.ardila.AudioCache.broadcast.SAVED";
				Intent outbound = new Intent();
				outbound.setAction(ACTION);
				outbound.addCategory(Intent.CATEGORY_DEFAULT);
				outbound.putExtra("com.evvezo.droid.karaoke.nike.ardila.extra.FILENAME", filename);
				AudioCacheService.this.broadcastManager.sendBroadcast(outbound);

				savingFileName = "";

				// A load queued behind a save starts once the save ends, whether it was saved,
				// cancelled or failed.
				if (queuedFileName != null  &&  queuedFileName.length() > 0) {
					startLoader(queuedFileName);
					queuedFileName = "";
				}
			}
		}

		else if (ACTION_CANCELLED.equals(action))
		{
			String filename = intent.getStringExtra("com.evvezo.droid.karaoke.nike.ardila.extra.FILENAME");
			if (filename != null  &&  filename.equals(savingFileName)) {
				AudioCacheService.this.broadcastCancelled(filename);
				savingFileName = "";

				if (queuedFileName != null  &&  queuedFileName.length() > 0) {
					startLoader(queuedFileName);
					queuedFileName = "";
				}
			}
		}

		else if (ACTION_ERROR.equals(action))
		{
			String filename = intent.getStringExtra("com.evvezo.droid.karaoke.nike.ardila.extra.FILENAME");
			if (filename != null  &&  filename.equals(savingFileName)) {
				AudioCacheService.this.broadcastEmptyError();
				savingFileName = "";

				if (queuedFileName != null  &&  queuedFileName.length() > 0) {
					startLoader(queuedFileName);
					queuedFileName = "";
				}
			}
		}
	}
}

public class AudioCacheUpdaterReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		final String action = intent.getAction();

		String ACTION_SAVED = "com.evvezo.droid.karaoke.nike.ardila.AudioCacheUpdater.broadcast.SAVED";
		String ACTION_CANCELLED = "com.evvezo.droid.karaoke.nike.ardila.AudioCacheUpdater.broadcast.CANCELLED";
		String ACTION_ERROR = "com.evvezo.droid.karaoke.nike.ardila.AudioCacheUpdater.broadcast.ERROR";

		if (ACTION_SAVED.equals(action))
		{
			final String uri = intent.getStringExtra("com.evvezo.droid.karaoke.nike.ardila.extra.KEY");
			if (uri != null  &&  uri.length() > 0) {
				String filename = intent.getStringExtra("com.evvezo.droid.karaoke.nike.ardila.extra.PATH");
				final boolean autoplay = intent.getBooleanExtra(
				        "com.evvezo.droid.karaoke.nike.ardila.extra.AUTOPLAY", false);
				if (autoplay) {
					PendingIntent autoplayIntent = intent.getParcelableExtra(
							"com.evvezo.droid.karaoke.nike.ardila.extra.AUTOPLAY_INTENT");
					if (autoplayIntent != null) {
						try {
							autoplayIntent.send();
						}
						catch (PendingIntent.CanceledException e) {
						}
					}
				}

				// The counter is released only when the URI was still pending here. Otherwise the
				// completion is only rebroadcast.
				if (isPending(uri)) {
					if (AudioCacheService.this.pendingDownloads != null) {
						AudioCacheService.this.pendingDownloads.remove(uri);
						if (AudioCacheService.this.pendingDownloads.isEmpty())
							AudioCacheService.this.pendingDownloads = null;
					}
					
					AudioCacheService.this.broadcastDownloaded(uri, filename);

					// Check if we need to clear some items from the queue.
					AudioCacheService.this.activeDownloads--;
					if (activeDownloads <= 0) {
						AudioCacheService.this.activeDownloads = 0;
						saveIfChanged();
						AudioCacheService.this.stopForeground(true);
					}
				}
				else
					AudioCacheService.this.broadcastDownloaded(uri, filename);
			}
		}

		else if (ACTION_CANCELLED.equals(action))
		{
			final String uri = intent.getStringExtra("com.evvezo.droid.karaoke.nike.ardila.extra.KEY");
			if (uri != null  &&  uri.length() > 0) {
				if (isPending(uri)) {
					if (AudioCacheService.this.pendingDownloads != null) {
						AudioCacheService.this.pendingDownloads.remove(uri);
						if (AudioCacheService.this.pendingDownloads.isEmpty())
							AudioCacheService.this.pendingDownloads = null;
					}
	
					// Check if we need to clear some items from the queue.
					AudioCacheService.this.activeDownloads--;
					if (activeDownloads <= 0) {
						AudioCacheService.this.activeDownloads = 0;
						saveIfChanged();
						AudioCacheService.this.stopForeground(true);
					}
				}
			}
		}

		else if (ACTION_ERROR.equals(action))
		{
			final String uri = intent.getStringExtra("com.evvezo.droid.karaoke.nike.ardila.extra.KEY");
			if (uri != null  &&  uri.length() > 0) {
				if (isPending(uri)) {
					if (AudioCacheService.this.pendingDownloads != null) {
						AudioCacheService.this.pendingDownloads.remove(uri);
						if (AudioCacheService.this.pendingDownloads.isEmpty())
							AudioCacheService.this.pendingDownloads = null;
					}
					
					// Check if we need to clear some items from the queue.
					AudioCacheService.this.activeDownloads--;
					if (activeDownloads <= 0) {
						AudioCacheService.this.activeDownloads = 0;
						AudioCacheService.this.saveIfChanged();
						AudioCacheService.this.stopForeground(true);
					}
				}
			}
		}
	}
}

}
