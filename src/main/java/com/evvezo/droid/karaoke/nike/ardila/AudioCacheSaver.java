/*
 * Writes the map registered with AudioCacheService under the given file name to that file as UTF-8
 * JSON. It sends a local broadcast whose action ends in SAVED, CANCELLED or ERROR, carrying the
 * file name. showForeground is shared with AudioCacheUpdater, and each service passes its own
 * notification id.
 */
package com.evvezo.droid.karaoke.nike.ardila;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.OutputStream;

/**
 * Writes the cache map registered under a file name to that file in the app's files folder.
 * Started with startForegroundService, so it runs in the foreground.
 */
public class AudioCacheSaver extends IntentService {
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super(AudioCacheSaver.class.getSimpleName());
    }

    /** The "Updating cache" foreground notification, on the cache's channel. */
    static void showForeground(Service service, int id) {
        // Notification channels exist only from Android O, so older systems skip this block, and
        // NotificationCompat ignores the channel id there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) service.getSystemService(NOTIFICATION_SERVICE);
            // The channel is created only once; later calls find it and reuse it.
            if (manager.getNotificationChannel("audio_cache") == null)
                manager.createNotificationChannel(new NotificationChannel("audio_cache",
                        service.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.status_updating_cache))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // A service started with startForegroundService must call startForeground soon or the
        // system stops it. Id 1 keeps this notification apart from the updater's id 2.
        showForeground(this, 1);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.evvezo.droid.karaoke.nike.ardila.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(filename);
        // ERROR stays the result when no map is registered under the name, as well as when writing
        // fails.
        String result = "ERROR";
        if (cancelled)
            result = "CANCELLED";
        else if (map != null) {
            // MODE_PRIVATE replaces the file's previous contents instead of appending.
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                out.write(map.toJson().getBytes("UTF-8"));
                result = "SAVED";
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.evvezo.droid.karaoke.nike.ardila.AudioCacheSaver.broadcast." + result)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra("com.evvezo.droid.karaoke.nike.ardila.extra.FILENAME", filename));
    }
}
