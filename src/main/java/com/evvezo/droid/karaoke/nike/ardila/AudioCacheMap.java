/*
 * Keeps one CacheItem per URI and lets the cache services change items through a few setters.
 * track() creates an item on first use, and every setter holds the map's lock while it calls
 * track(), so one key never gets two items. Status changes reach statusListener, and files deleted
 * while merging reach deleteListener. toJson and fromJson convert the whole map to and from a JSON
 * object keyed by URI, which the saver, loader and updater use to store it in the app's files.
 */
package com.evvezo.droid.karaoke.nike.ardila;

import android.os.Environment;
import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache items keyed by URI. Safe to use from several threads: the services update maps on
 * their worker threads while the screens read them on the main thread.
 */
public class AudioCacheMap {
    public interface DeleteCallback {
        void onDeleted(String key, String cachePath, boolean confirmed);
    }

    /**
     * Has no delete listener; callers get it when no real map applies.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Both listeners are read once into a local before use, so a listener cleared on another
     * thread cannot become null between the check and the call.
     */
    public volatile AudioCacheApi.StatusListener statusListener;
    public volatile DeleteCallback deleteListener;

    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteCallback deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Not atomic by itself; it relies on the callers' lock, or, in fromJson, on a map no other
     * thread can see yet.
     */
    private CacheItem track(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * Takes in the other map's items missing here. For a key downloaded in both to different
     * files, this map's entry stays and the other file is deleted.
     */
    public synchronized void mergeFrom(AudioCacheMap other) {
        // Missing keys get the other map's item objects themselves, not copies. When a key is in
        // both maps, this map's item is kept and the other's is dropped; only when both are cached
        // under different file names is the other file also deleted.
        for (Map.Entry<String, CacheItem> e : other.items.entrySet()) {
            CacheItem mine = items.get(e.getKey()), theirs = e.getValue();
            if (mine == null)
                items.put(e.getKey(), theirs);
            else if (mine.cached && theirs.cached && !mine.fileName.equals(theirs.fileName)) {
                // The delete() result is passed on as confirmed, so a listener can tell a file
                // that really went from one that failed to delete.
                boolean deleted = new File(theirs.fileName).delete();
                DeleteCallback listener = deleteListener;
                if (listener != null)
                    listener.onDeleted(e.getKey(), theirs.fileName, deleted);
            }
        }
    }

    public boolean isTracked(String key) {
        return items.containsKey(key);
    }

    public CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    public boolean isDownloaded(String key) {
        return getItem(key).cached;
    }

    /**
     * The check and write happen under the lock, but the listener runs after it is released, so a
     * listener that calls back into this map cannot deadlock. Setting the status a key already has
     * returns early with no callback.
     */
    public void setStatus(String key, CacheItem.Status status) {
        synchronized (this) {
            CacheItem item = track(key);
            if (item.status == status)
                return;
            item.status = status;
        }
        AudioCacheApi.StatusListener listener = statusListener;
        if (listener != null)
            listener.onStatusChanged(key, status);
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        track(key).cached = downloaded;
    }

    public synchronized void setProgress(String key, int progress) {
        track(key).progress = progress;
    }

    public synchronized void setPath(String key, String path) {
        track(key).fileName = path;
    }

    /**
     * The file of a tracked key; otherwise the argument itself as a path, taken relative to the
     * cache folder unless absolute.
     */
    public String getPath(String keyOrPath) {
        // Null or empty gives "". Examples: a tracked URI gives its stored fileName,
        // "/sdcard/a.mp3" comes back unchanged, and "a.mp3" becomes getDirectory() + "/a.mp3".
        if (keyOrPath == null || keyOrPath.isEmpty())
            return "";
        if (isTracked(keyOrPath))
            return getItem(keyOrPath).fileName;
        return new File(keyOrPath).isAbsolute() ? keyOrPath : getDirectory() + "/" + keyOrPath;
    }

    public String getDirectory() {
        return Environment.getExternalStorageDirectory()
                + "/Android/data/com.evvezo.droid.karaoke.nike.ardila/files/audio_cache";
    }

    /** A file name of its own for each URI, the same on every call. */
    public String createPath(String key) {
        // The hex of the key's hashCode comes before the name URLUtil guesses from the URI. Two
        // URIs whose guessed names match still get different files unless their hash codes
        // collide.
        return getDirectory() + "/" + Integer.toHexString(key.hashCode()) + "_"
                + URLUtil.guessFileName(key, null, null);
    }

    /**
     * Each key maps to an object with cached, fileName, status (the enum's name) and progress, the
     * same four fields fromJson reads back.
     */
    public synchronized String toJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            json.put(e.getKey(), new JSONObject().put("cached", item.cached).put("fileName", item.fileName)
                    .put("status", item.status.name()).put("progress", item.progress));
        }
        return json.toString();
    }

    /**
     * A missing field or a non-object value throws JSONException, and an unknown status name makes
     * valueOf throw IllegalArgumentException. A loaded map has no listeners until a caller sets
     * them.
     */
    public static AudioCacheMap fromJson(String text) throws JSONException {
        AudioCacheMap map = new AudioCacheMap(null);
        JSONObject json = new JSONObject(text);
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONObject o = json.getJSONObject(key);
            CacheItem item = map.track(key);
            item.cached = o.getBoolean("cached");
            item.fileName = o.getString("fileName");
            item.status = CacheItem.Status.valueOf(o.getString("status"));
            item.progress = o.getInt("progress");
        }
        return map;
    }
}
