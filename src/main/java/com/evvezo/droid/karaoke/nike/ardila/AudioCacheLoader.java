/*
 * Reads one cache file fully, parses it into an AudioCacheMap and registers it with
 * AudioCacheService under the file name. It always ends by sending a local broadcast whose action
 * ends in LOADED, CANCELLED, FILE_NOT_FOUND or ERROR. The broadcast carries the file name and
 * echoes the caller's MERGE_AND_DELETE flag, so the receiver knows which file the result is for
 * and what to do with it.
 */
package com.evvezo.droid.karaoke.nike.ardila;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.util.Scanner;

/**
 * Reads a cache file from the app's files folder and registers the map under the file's name,
 * where AudioCacheService picks it up on LOADED.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * Set in onDestroy and checked after parsing, so a map parsed while the service is being
     * destroyed is never registered.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super(AudioCacheLoader.class.getSimpleName());
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.evvezo.droid.karaoke.nike.ardila.extra.FILENAME");
        String result = "CANCELLED";
        try (Scanner in = new Scanner(openFileInput(filename), "UTF-8")) {
            // The "\\A" delimiter makes next() return the whole file as one string; an empty file
            // makes next() throw, which ends as ERROR.
            AudioCacheMap map = AudioCacheMap.fromJson(in.useDelimiter("\\A").next());
            // On cancel, result keeps its CANCELLED start value and the parsed map is dropped.
            if (!cancelled) {
                AudioCacheService.registerCache(filename, map);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (Exception e) {
            e.printStackTrace();
            result = "ERROR";
        }
        final String MERGE_AND_DELETE = "com.evvezo.droid.karaoke.nike.ardila.extra.MERGE_AND_DELETE";
        // The flag defaults to false when the start intent lacks it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.evvezo.droid.karaoke.nike.ardila.AudioCacheLoader.broadcast." + result)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra("com.evvezo.droid.karaoke.nike.ardila.extra.FILENAME", filename)
                        .putExtra(MERGE_AND_DELETE, intent.getBooleanExtra(MERGE_AND_DELETE, false)));
    }
}
