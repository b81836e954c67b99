/*
 * Handles one request at a time on the IntentService worker thread. onHandleIntent reads the item,
 * its asset folder and the sound type from prefixed extras, describes the new sound in
 * ContentValues, gets its bytes from openTrack and copies them into a new MediaStore entry, then
 * makes that entry the default for the type. openTrack tries the asset, then the download cache,
 * then a fresh download into the cache directory. Success and any IOException each end in one
 * local broadcast.
 */
package com.evvezo.droid.karaoke.nike.ardila;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.Collections;

/**
 * Sets a track as the default ringtone, notification sound or alarm: adds a copy of it (an asset,
 * a downloaded remote track, or the remote file itself) to MediaStore in the public Ringtones,
 * Notifications or Alarms folder and makes it the default. Broadcasts RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService implements DownloadUtils.ProgressListener {
    /**
     * Prefix of every action and extra name this service reads and broadcasts; senders and
     * receivers must use the same strings.
     */
    private static final String PREFIX = "com.evvezo.droid.karaoke.nike.ardila.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            // Any type other than notification or alarm, including the default TYPE_RINGTONE, goes
            // to the Ringtones folder.
            String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
            // The URI's last path segment becomes the file name and drives the MIME guess by
            // extension; an extension the guess doesn't know gives a null MIME type.
            String name = Uri.parse(item.uri).getLastPathSegment();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri sound;
            // The source stream is closed however the steps below end.
            try (InputStream in = openTrack(item, folder)) {
                OutputStream out;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // Scoped storage: MediaStore places the file in the public folder.
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                    sound = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                    // insert may return null, which is checked below together with the stream.
                    out = sound == null ? null : getContentResolver().openOutputStream(sound);
                } else {
                    // Before Q the file is written straight into the public folder, and DATA
                    // records its path; the stream is opened before the row is inserted.
                    File dir = Environment.getExternalStoragePublicDirectory(directory);
                    dir.mkdirs();
                    File file = new File(dir, name);
                    values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                    out = new FileOutputStream(file);
                    sound = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
                }
                // A null row or stream takes the IOException path and ends in the ERROR broadcast.
                if (out == null || sound == null)
                    throw new IOException("MediaStore refused " + name);
                // Copies in 8 KB blocks until read reports the end, then closes the output.
                try (OutputStream to = out) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; )
                        to.write(buffer, 0, n);
                }
            }
            // Runs only after the copy is complete, so the default is set to a finished file.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
            result = new Intent(PREFIX + "RINGTONE_SET").putExtra(PREFIX + "RINGTONE_TYPE", type);
        } catch (IOException e) {
            e.printStackTrace();
            result = new Intent(PREFIX + "ERROR")
                    .putExtra("com.evvezo.droid.karaoke.nike.ardila.extra.ERROR_MESSAGE", e.getMessage());
        }
        // Receivers' filters must list CATEGORY_DEFAULT, because every category of an intent has
        // to appear in the filter for it to match.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result.addCategory(Intent.CATEGORY_DEFAULT));
    }

    /** The track's sound: the asset, the downloaded file, or a fresh download of it. */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        // A local asset needs no network, and a cached copy avoids a new download.
        if (item.isAsset())
            return getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        // A null cache and an uncached URI both fall through to a fresh download.
        if (cache != null && cache.isDownloaded(item.uri))
            return new FileInputStream(cache.getPath(item.uri));
        // Every download reuses this one cache file and overwrites the last; requests can't
        // overlap because the IntentService handles them one at a time.
        File download = new File(getCacheDir(), "ringtone.download");
        DownloadUtils.downloadFile(item.uri, download, "audio/*", Collections.singleton("text/html"), this);
        return new FileInputStream(download);
    }

    @Override
    public void setTotalBytes(long totalBytes) {
    }

    @Override
    public int getProgressThreshold() {
        return Integer.MAX_VALUE;
    }

    @Override
    public boolean onProgress(long downloadedBytes) {
        return false;
    }
}
