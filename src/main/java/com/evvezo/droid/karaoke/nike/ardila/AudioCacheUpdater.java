/*
 * Records a finished download in a cache that is not necessarily the active one. It updates the
 * registered map when there is one, so screens reading that map see the change; otherwise it loads
 * the map from its file. Either way it writes the map back and sends a local broadcast whose
 * action ends in SAVED, CANCELLED or ERROR.
 */
package com.evvezo.droid.karaoke.nike.ardila;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.OutputStream;
import java.util.Scanner;

/**
 * Marks a download done in a cache other than the active one (SET_DOWNLOADED): the registered
 * map of that cache, or else its file, is updated and the file written. The result broadcast
 * carries all the extras it was started with. Started with startForegroundService.
 */
public class AudioCacheUpdater extends IntentService {
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super(AudioCacheUpdater.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Id 2 keeps this notification apart from the saver's id 1, and calling it in onCreate
        // meets the startForegroundService deadline.
        AudioCacheSaver.showForeground(this, 2);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // This service reads the file name from the AUDIO_CACHE_FILENAME extra, not the FILENAME
        // extra the loader and saver use.
        String filename = intent.getStringExtra("com.evvezo.droid.karaoke.nike.ardila.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.evvezo.droid.karaoke.nike.ardila.extra.KEY");
        String result = "CANCELLED";
        if (!cancelled) {
            try {
                AudioCacheMap map = AudioCacheService.getCache(filename);
                if (map == null) {
                    // A map read here is never registered, so the change reaches only the file,
                    // and setStatus below has no listener to call.
                    try (Scanner in = new Scanner(openFileInput(filename), "UTF-8")) {
                        map = AudioCacheMap.fromJson(in.useDelimiter("\\A").next());
                    }
                }
                // The path and flag are set before the status, so a status listener on a
                // registered map sees the new file and downloaded flag when it is called.
                map.setPath(key, intent.getStringExtra("com.evvezo.droid.karaoke.nike.ardila.extra.PATH"));
                map.setDownloaded(key, true);
                map.setStatus(key, CacheItem.Status.DOWNLOADED);
                // The file is written in both cases, so a registered map's file matches its memory
                // copy.
                try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                    out.write(map.toJson().getBytes("UTF-8"));
                }
                result = "SAVED";
            } catch (Exception e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        // putExtras copies every extra of the start intent, so the receiver gets the key, path and
        // cache file name back without looking them up.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.evvezo.droid.karaoke.nike.ardila.AudioCacheUpdater.broadcast." + result)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtras(intent));
    }
}
