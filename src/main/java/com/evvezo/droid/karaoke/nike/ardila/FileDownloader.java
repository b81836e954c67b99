/*
 * Downloads one URI per queued intent into a file or directory and reports each stage as a local
 * broadcast: downloading, progress, downloaded, error or cancelled. onHandleIntent reads the
 * request extras on the worker thread and calls downloadFile, which picks the target file, holds a
 * wifi lock and hands a DownloadProgressListener to DownloadUtils. Cancel intents are handled in
 * onStartCommand on the main thread, which writes volatile flags into both the service and the
 * current listener; onProgress hands that flag back to DownloadUtils, and onHandleIntent checks it
 * once the download returns. broadcastManager is set in onCreate, and every send method depends on
 * it.
 */
package com.evvezo.droid.karaoke.nike.ardila;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    LocalBroadcastManager broadcastManager;

    /**
     * fromUri and timestamp describe the request now in progress; onStartCommand reads them from
     * another thread to decide whether a cancel intent matches it.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    private volatile boolean cancelled;

    /**
     * Replaced for each download and published before the transfer starts, so a cancel can reach
     * the listener of the download currently running.
     */
    volatile DownloadProgressListener progressListener;

    public FileDownloader() {
        super(FileDownloader.class.getSimpleName());
    }

    private final class DownloadProgressListener implements DownloadUtils.ProgressListener {
        private String fromUri;
        private long totalBytes;
        private Intent sourceIntent;
        volatile boolean cancelled;

        DownloadProgressListener(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            sourceIntent = intent;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final int getProgressThreshold() {
            // Returns the larger of 5% of the total and 2 MB. For a 100 MB file, 5% is 5 MB, so 5
            // MB is returned; for a 10 MB file, 5% is 512 KB, so the 2 MB floor is returned. If
            // setTotalBytes was never called, totalBytes is 0 and the result is 2 MB.
            return Math.max((int)(totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public final boolean onProgress(long downloadedBytes) {
            if (!cancelled)
                sendProgress(fromUri, downloadedBytes, totalBytes, sourceIntent);
            // After a cancel, no further progress broadcasts are sent and true is returned to
            // DownloadUtils on each call.
            return cancelled;
        }
    }

    /**
     * Returns the target file, including an existing one when overwriting is off. It returns null
     * when fromUri or toPath is null or the download throws IOException, and sends an error
     * broadcast in the IOException case. It throws IllegalArgumentException when toPath is a
     * directory and no name can be derived from the URI.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptedMimes, boolean overwriteExisting, Intent sourceIntent) {
        // validate parameters
        if (fromUri == null || toPath == null)
            return null;

        // check target file
        File file = new File(toPath);
        if (file.isDirectory()) {
            // When toPath is a directory, the file name is derived from the URI alone, since no
            // content disposition or MIME type is passed.
            String name = URLUtil.guessFileName(fromUri, null, null);
            if (name == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            file = new File(file, name);
        }

        // don't download if existing and not overwriting
        if (!overwriteExisting && file.exists())
            return file;

        // get the wifi lock
        @SuppressWarnings("ConstantConditions")
        WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Keeps the wifi radio fully active for the length of the download.
        WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        try {
            // if we got the lock
            if (wifiLock != null) {
                // Without reference counting, the single release in the finally block fully drops
                // the lock.
                wifiLock.setReferenceCounted(false);
                try {
                    // try to lock the wifi
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    // A failure to acquire is only logged, and the download then continues without
                    // the lock.
                    e.printStackTrace();
                }
            }

            // download the file
            try {
                sendDownloading(fromUri, file.getAbsolutePath(), sourceIntent);
                // The listener gets a copy of the request intent, and its progress broadcasts
                // carry that copy's extras.
                progressListener = new DownloadProgressListener(fromUri, new Intent(sourceIntent));
                // Blocks the worker thread until the transfer ends. The caller checks cancelled
                // afterwards, so a file returned here is not announced as downloaded if a cancel
                // arrived.
                DownloadUtils.downloadFile(fromUri, file, acceptHeader, unacceptedMimes, progressListener);
                return file;
            } catch (IOException e) {
                e.printStackTrace();
                sendError(fromUri, e.getMessage(), sourceIntent);
                return null;
            }
        } finally {
            // unlock the wifi
            if (wifiLock != null && wifiLock.isHeld())
                wifiLock.release();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before any intent is handled, because all broadcasts go through this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags both the service and the running listener, so a download still in progress sees
        // the cancel when the service is torn down.
        cancelled = true;
        if (progressListener != null)
            progressListener.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel intent was already acted on in onStartCommand; its queued copy is dropped here.
        if (ACTION_CANCEL.equals(intent.getAction()))
            return;
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        // 0 means no timestamp; in onStartCommand, 0 on either side lets any cancel match.
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptedMimes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwriting is the default when the extra is absent.
        boolean overwriteExisting = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        if ((fromUri == null) || (toPath == null)) {
            sendError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        // try to download the file
        File file = downloadFile(fromUri, toPath, acceptHeader, unacceptedMimes, overwriteExisting, intent);

        // step out if cancelled
        if (cancelled) {
            // CANCELLED is sent instead of DOWNLOADED, even when the file was fully written.
            sendCancelled(fromUri, intent);
            return;
        }

        // if we downloaded the file
        if (file != null) {
            // send message
            sendDownloaded(fromUri, file.getAbsolutePath(), intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread while the worker may be busy, so a cancel takes effect at once
        // instead of waiting behind the running download.
        if (intent != null) {
            final String action = intent.getAction();
            if ((action != null) && (action.equals(ACTION_CANCEL))) {
                String cancelFrom = intent.getStringExtra(EXTRA_FROM_URI);
                long cancelTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // Only a cancel at least as new as the running request stops it. With a request at
                // 1000, a cancel at 900 is ignored, while one at 1000 or 1200 cancels. A null
                // cancel URI stops any download whatever the timestamps, and an empty one never
                // matches.
                boolean doCancel = ((cancelTimestamp == 0) || (timestamp == 0) || (cancelTimestamp >= timestamp));

                // cancel on any from uri or the matching one
                if ((cancelFrom == null) || (cancelFrom.length() > 0 && cancelFrom.equals(fromUri) && doCancel)) {
                    cancelled = true;
                    if (progressListener != null)
                        progressListener.cancelled = true;
                    // Stopping the service leads to onDestroy, which sets the same flags again.
                    stopSelf();
                }
            }
        }

        // Cancel intents still go to super, so they are queued for onHandleIntent, which skips
        // them.
        return super.onStartCommand(intent, flags, startId);
    }

    private void sendDownloading(String fromUri, String toPath, Intent sourceIntent) {
        // send a broadcast downloading message w/ provided action
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies all extras of the request so receivers can match the broadcast to their request;
        // EXTRA_FROM_URI and EXTRA_TO_PATH are then overwritten with the values actually used.
        if (sourceIntent != null)
            intent.putExtras(sourceIntent.getExtras());

        // add the message info
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);

        // send it
        broadcastManager.sendBroadcast(intent);
    }

    private void sendDownloaded(String fromUri, String toPath, Intent sourceIntent) {
        // send a broadcast downloaded message w/ provided action
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null)
            intent.putExtras(sourceIntent.getExtras());

        // add the message info
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);

        // send it
        broadcastManager.sendBroadcast(intent);
    }

    private void sendCancelled(String fromUri, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null)
            intent.putExtras(sourceIntent);

        intent.putExtra(EXTRA_FROM_URI, fromUri);

        broadcastManager.sendBroadcast(intent);
    }

    private void sendError(String fromUri, String errorMessage, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null)
            intent.putExtras(sourceIntent);

        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);

        broadcastManager.sendBroadcast(intent);
    }

    private void sendProgress(String fromUri, long progressBytes, long totalBytes, Intent sourceIntent) {
        // send a broadcast progress message
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PROGRESS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null)
            intent.putExtras(sourceIntent.getExtras());

        // add the message info
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        // totalBytes is 0 when DownloadUtils never reported a size.
        intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);

        // send it
        broadcastManager.sendBroadcast(intent);
    }

    // actions
    public static final String ACTION_CANCEL = "com.evvezo.droid.karaoke.nike.ardila.FileDownloader.action.CANCEL";

    // extras
    public static final String EXTRA_FROM_URI = "com.evvezo.droid.karaoke.nike.ardila.extra.FROM_URI";
    /**
     * Orders requests, so that a cancel only stops a running download whose timestamp is no newer
     * than the cancel's own.
     */
    public static final String EXTRA_TIMESTAMP = "com.evvezo.droid.karaoke.nike.ardila.extra.TIMESTAMP";
    public static final String EXTRA_TO_PATH = "com.evvezo.droid.karaoke.nike.ardila.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER = "com.evvezo.droid.karaoke.nike.ardila.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.evvezo.droid.karaoke.nike.ardila.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_OVERWRITE = "com.evvezo.droid.karaoke.nike.ardila.extra.OVERWRITE";
    public static final String EXTRA_PROGRESS_BYTES = "com.evvezo.droid.karaoke.nike.ardila.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.evvezo.droid.karaoke.nike.ardila.extra.TOTAL_BYTES";
    public static final String EXTRA_ERROR_MESSAGE = "com.evvezo.droid.karaoke.nike.ardila.extra.ERROR_MESSAGE";

    // broadcasts
    public static final String BROADCAST_DOWNLOADED = "com.evvezo.droid.karaoke.nike.ardila.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_DOWNLOADING = "com.evvezo.droid.karaoke.nike.ardila.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_CANCELLED = "com.evvezo.droid.karaoke.nike.ardila.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.evvezo.droid.karaoke.nike.ardila.FileDownloader.broadcast.ERROR";
    public static final String BROADCAST_PROGRESS = "com.evvezo.droid.karaoke.nike.ardila.FileDownloader.broadcast.PROGRESS";
}
