package com.evvezo.droid.karaoke.nike.ardila;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;

/**
 * Sets a track as the default ringtone, notification sound or alarm: copies it (an asset, a
 * downloaded remote track, or the remote file itself) to the public Ringtones, Notifications or
 * Alarms folder, adds it to MediaStore and makes it the default. Broadcasts RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService implements DownloadUtils.ProgressListener {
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
            File dir = Environment.getExternalStoragePublicDirectory(type == RingtoneManager.TYPE_NOTIFICATION
                    ? Environment.DIRECTORY_NOTIFICATIONS : type == RingtoneManager.TYPE_ALARM
                    ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES);
            if (!dir.isDirectory() && !dir.mkdirs())
                throw new IOException("Unable to create " + dir);
            File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
            copyTrack(item, folder, file);

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri sound = getContentResolver().insert(
                    MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            if (sound == null)
                throw new IOException("MediaStore refused " + file);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
            result = new Intent(PREFIX + "RINGTONE_SET").putExtra(PREFIX + "RINGTONE_TYPE", type);
        } catch (IOException e) {
            e.printStackTrace();
            result = new Intent(PREFIX + "ERROR")
                    .putExtra("com.evvezo.droid.karaoke.nike.ardila.extra.ERROR_MESSAGE", e.getMessage());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result.addCategory(Intent.CATEGORY_DEFAULT));
    }

    private void copyTrack(AudioItem item, String folder, File file) throws IOException {
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        InputStream in;
        if (item.isAsset())
            in = getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
        else if (cache != null && cache.isDownloaded(item.uri))
            in = new FileInputStream(cache.getPath(item.uri));
        else {
            DownloadUtils.downloadFile(item.uri, file, "audio/*", Collections.singleton("text/html"), this);
            return;
        }
        try (InputStream from = in; OutputStream to = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = from.read(buffer)) > 0; )
                to.write(buffer, 0, n);
        }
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
