/*
 * Drives AudioCacheService against a local MediaHost that each test starts on a free port. The
 * service is bound directly through its ServiceBinder, and actions reach it as start commands. The
 * worker services it starts (loader, downloader, saver) are taken from Robolectric's
 * started-service queue and run synchronously on the test thread by run(). Matching local
 * broadcasts are collected in delivery order, and tests compare their action suffixes as whole
 * lists. tearDown destroys the service, clears the static cache registration for audio_cache.dat,
 * and stops the host.
 */
package com.evvezo.droid.karaoke.nike.ardila;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import mediahost.MediaHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Drives AudioCacheService the way a screen does: start intents and the bound service. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Every action, extra and broadcast name here is this prefix followed by a suffix, and
     * actions() strips the prefix before comparing.
     */
    private static final String PACKAGE_PREFIX = "com.evvezo.droid.karaoke.nike.ardila.";
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds every matching broadcast in the order it was delivered. Tests compare the full list,
     * so an extra or a missing broadcast fails them.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private MediaHost host;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, and host.url builds request URLs on whatever
        // port was chosen.
        host = MediaHost.start(0);
        IntentFilter filter = new IntentFilter();
        for (String a : new String[] {"DOWNLOADED", "DELETED", "ERROR", "SAVED"})
            filter.addAction(PACKAGE_PREFIX + "AudioCache.broadcast." + a);
        filter.addAction(PACKAGE_PREFIX + "FileDownloader.broadcast.CANCELLED");
        // An intent that carries CATEGORY_DEFAULT matches a filter only if the filter lists that
        // category too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        cache = bind();
    }

    @After
    public void tearDown() {
        // The broadcast manager outlives the test's application.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        controller.destroy();
        // The registration is static and keyed by file name, so it would carry into the next test
        // unless it is cleared here.
        AudioCacheService.registerCache("audio_cache.dat", null);
        host.stop();
    }

    @SuppressWarnings("unchecked")
    private AudioCacheService bind() {
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // The binder's serviceRef gives back the service instance itself, so tests call its
        // methods directly instead of going through IPC.
        return ((ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent())).serviceRef.get();
    }

    private void start(String action, String uri, PendingIntent autoplay) {
        Intent intent = new Intent(PACKAGE_PREFIX + "AudioCache.action." + action)
                .putExtra(PACKAGE_PREFIX + "extra.FROM_URI", uri);
        if (autoplay != null)
            intent.putExtra(PACKAGE_PREFIX + "extra.AUTOPLAY", true)
                    .putExtra(PACKAGE_PREFIX + "extra.AUTOPLAY_INTENT", autoplay);
        // The intent reaches onStartCommand with flags 0 and start id 1. Any workers the service
        // starts are only queued in the shadow application; nothing runs them until run() is
        // called.
        controller.withIntent(intent).startCommand(0, 1);
    }

    /** Takes the next intent the cache started, checks its service and handles it as that service's worker would. */
    private void run(Class<? extends IntentService> type) throws Exception {
        // Started intents come off the queue oldest first, so the order of run() calls must match
        // the order in which the cache started its workers.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // onHandleIntent is protected, so reflection is needed to call it here on the test thread
        // instead of on the platform's worker thread.
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(Robolectric.buildService(type, intent).create().get(), intent);
        // LocalBroadcastManager delivers through the main looper, so broadcasts the worker sent
        // reach the receiver only after this idle.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts)
            actions.add(intent.getAction().substring(PACKAGE_PREFIX.length()));
        return actions;
    }

    @Test
    public void downloadedTrackIsCachedSavedAndReloaded() throws Exception {
        String uri = host.url("/media/remote_song.wav");
        cache.setCurrentFile("audio_cache.dat");
        // setCurrentFile queues a loader, and it must run before the download so the later saver
        // writes a map that already went through the load step.
        run(AudioCacheLoader.class);
        start("DOWNLOAD", uri, null);
        run(FileDownloader.class);
        File file = new File(cache.getFilePath(uri));
        assertEquals(new File(cache.cacheMap.getDirectory()), file.getParentFile());
        // The download must be byte-for-byte as long as the stub file the host serves.
        assertEquals(new File("stubs/media/remote_song.wav").length(), file.length());
        assertTrue(cache.isDownloaded(uri));
        run(AudioCacheSaver.class);
        // The first ERROR: no cache file yet.
        assertEquals(List.of("AudioCache.broadcast.ERROR", "AudioCache.broadcast.DOWNLOADED",
                "AudioCache.broadcast.SAVED"), actions());

        // Destroying the service and clearing the registration before binding again makes the new
        // instance read the saved file through the loader, rather than reuse the in-memory map.
        controller.destroy();
        AudioCacheService.registerCache("audio_cache.dat", null);
        cache = bind();
        cache.setCurrentFile("audio_cache.dat");
        run(AudioCacheLoader.class);
        assertTrue(cache.isDownloaded(uri));
        assertEquals(file.getPath(), cache.getFilePath(uri));
        // A track already cached needs no download notification.
        start("DOWNLOAD", uri, null);
        assertNull(shadowOf(cache).getLastForegroundNotification());
    }

    @Test
    public void downloadAndPlaySendsThePlayIntentWhenDone() throws Exception {
        // After the download finishes, the cache fires this PendingIntent. Robolectric records it
        // as one more started service, right behind the FileDownloader intent that run() already
        // took off the queue.
        Intent play = new Intent(PACKAGE_PREFIX + "AudioService.action.PLAY").setPackage(app.getPackageName());
        start("DOWNLOAD", host.url("/media/remote_song.wav"),
                PendingIntent.getService(app, 1, play, PendingIntent.FLAG_IMMUTABLE));
        run(FileDownloader.class);
        assertEquals(play.getAction(), shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void cancellingADownloadInProgressLeavesNoPartialFile() throws Exception {
        // Past the downloader's 2 MiB progress step, so the cancel lands mid-download.
        File media = tmp.newFolder();
        // The host serves this temporary folder because mediahost.root is set only around its
        // start, and the property is cleared right afterwards so later hosts are unaffected.
        Files.copy(Paths.get("stubs/media/stream.wav"), media.toPath().resolve("stream.wav"));
        // 8 << 20 is 8,388,608 zero bytes, 8 MiB, which is four times the 2 MiB progress step.
        Files.write(media.toPath().resolve("long_song.wav"), new byte[8 << 20]);
        System.setProperty("mediahost.root", media.getPath());
        MediaHost longHost = MediaHost.start(0);
        System.clearProperty("mediahost.root");
        String uri = longHost.url("/media/long_song.wav");
        start("DOWNLOAD", uri, null);
        cache.cancelDownload(uri);
        // cancelDownload queued a second start, so the queue yields the download intent first and
        // the cancel intent second.
        Intent download = shadowOf(app).getNextStartedService(), cancel = shadowOf(app).getNextStartedService();
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, download).create().get();
        // The download runs on its own thread so the test thread stays free to deliver the cancel
        // while the file is still being written.
        Thread worker = new Thread(() -> downloader.onHandleIntent(download));
        worker.start();
        File part = new File(cache.getFilePath(uri) + ".part");
        // The loop spins until the .part file exists, which shows writing has begun. isAlive ends
        // the loop if the worker finishes first.
        while (!part.exists() && worker.isAlive())
            Thread.yield();
        // The cancel goes straight to onStartCommand with start id 2 while onHandleIntent is still
        // running on the worker thread.
        downloader.onStartCommand(cancel, 0, 2);
        // The test joins the worker before stopping the host and idling the looper, so every
        // broadcast the worker sent is already queued.
        worker.join();
        longHost.stop();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("FileDownloader.broadcast.CANCELLED"), actions());
        assertEquals(CacheItem.Status.CANCELLED, cache.getCacheItem(uri).status);
        assertFalse(part.exists() || new File(cache.getFilePath(uri)).exists());
    }

    @Test
    public void deletingATrackRemovesItsFileOrReportsWhyNot() throws Exception {
        // Any AsyncTask body runs inline on the thread that executes it, so a delete finishes
        // within its start command plus one looper idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        String uri = host.url("/media/remote_song.wav");
        start("DOWNLOAD", uri, null);
        run(FileDownloader.class);
        File file = new File(cache.getFilePath(uri));
        start("DELETE", uri, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(file.exists() || cache.isDownloaded(uri));

        // The track's path is replaced by a directory holding one file. File.delete fails on a
        // non-empty directory, and setDownloadedFlag makes the service attempt the delete again.
        assertTrue(file.mkdir() && new File(file, "in_use").createNewFile());
        cache.setDownloadedFlag(uri, true);
        start("DELETE", uri, null);
        shadowOf(Looper.getMainLooper()).idle();
        // The three broadcasts trace back as follows: DOWNLOADED comes from the download, DELETED
        // from the first delete, and ERROR from the failed second delete.
        assertEquals(List.of("AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.DELETED",
                "AudioCache.broadcast.ERROR"), actions());
        // The error message is the unable_to_delete_file string filled with the directory's path.
        assertEquals(app.getString(R.string.unable_to_delete_file, file.getPath()),
                broadcasts.get(2).getStringExtra(PACKAGE_PREFIX + "extra.ERROR_MESSAGE"));
    }

    @Test
    public void missingTrackGivesAnErrorAndNothingDownloaded() throws Exception {
        String uri = host.url("/media/no_such_song.wav");
        start("DOWNLOAD", uri, null);
        run(FileDownloader.class);
        assertEquals(List.of("AudioCache.broadcast.ERROR"), actions());
        // The FILE extra on the error holds the requested URI, not a local path.
        assertEquals(uri, broadcasts.get(0).getStringExtra(PACKAGE_PREFIX + "extra.FILE"));
        assertNotNull(broadcasts.get(0).getStringExtra(PACKAGE_PREFIX + "extra.ERROR_MESSAGE"));
        assertFalse(cache.isDownloaded(uri));
        assertEquals(CacheItem.Status.ERROR, cache.getCacheItem(uri).status);
    }

    @Test
    public void preloadedCacheIsMergedOnceAndAMissingOneIsNotAskedAgain() throws Exception {
        String uri = host.url("/media/remote_song.wav");
        cache.setCurrentFile("audio_cache.dat");
        run(AudioCacheLoader.class);
        AudioCacheMap preloaded = new AudioCacheMap(null);
        File file = new File(preloaded.createPath(uri));
        // mkdirs returns false when the directory already exists, so isDirectory covers that case.
        assertTrue(file.getParentFile().mkdirs() || file.getParentFile().isDirectory());
        assertTrue(file.createNewFile());
        preloaded.setPath(uri, file.getPath());
        preloaded.setDownloaded(uri, true);
        preloaded.setStatus(uri, CacheItem.Status.DOWNLOADED);
        // The map is written as UTF-8 JSON into an app-private file whose name is the one
        // preloadCache is given below.
        try (OutputStream out = app.openFileOutput("Audio368105_cache.dat", Context.MODE_PRIVATE)) {
            out.write(preloaded.toJson().getBytes("UTF-8"));
        }
        cache.preloadCache("Audio368105_cache.dat");
        run(AudioCacheLoader.class);
        assertTrue(cache.isDownloaded(uri));
        // Once the loader has merged the preloaded file, the file is deleted.
        assertFalse(app.getFileStreamPath("Audio368105_cache.dat").exists());

        // This name has no file behind it, yet the cache still queues one loader for it.
        cache.preloadCache("Audio368109_cache.dat");
        run(AudioCacheLoader.class);
        // The queue is emptied so the final check sees only starts caused by the repeated
        // preloads. Both names, the merged one and the missing one, start nothing a second time.
        shadowOf(app).clearStartedServices();
        cache.preloadCache("Audio368105_cache.dat");
        cache.preloadCache("Audio368109_cache.dat");
        assertTrue(shadowOf(app).getAllStartedServices().isEmpty());
    }
}
