/*
 * The constructor brings up DefaultMediaHost, mounts external storage, makes AsyncTasks run
 * inline, registers each root .wav asset and four local URIs with ShadowMediaPlayer, then creates
 * one AudioService and one AudioCacheService and routes binds to their binders. Tests then act on
 * screens and call settle, which alternates idling the main looper with handing over the next
 * started-service intent until a pass finds none. start decides per component whether an intent is
 * a bind to skip, a start for a bound service, or work for a fresh IntentService. screens and
 * trackList reach views inside activities.
 */
package com.evvezo.droid.karaoke.nike.ardila;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Method;

/**
 * Hosts the app under Robolectric as Android would: the media host serves the remote tracks, the
 * bound services exist once, started services get their intents, IntentServices run their work,
 * AsyncTasks run at once, and the media player knows the tracks.
 */
final class AppHost {
    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audioService;
    final AudioCacheService cacheService;

    AppHost() throws IOException {
        DefaultMediaHost.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Each AsyncTask's background step runs on the calling thread as soon as it is executed.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The player opens its own asset descriptors: tell sources apart by offset.
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
            @Override
            public String toString(FileDescriptor fd, long offset) {
                // Assets opened from the same package file differ only by start offset, so the
                // offset alone names the asset.
                return "asset@" + offset;
            }
        });
        // Only the asset root is listed, so .wav files in sub-folders are not registered.
        for (String asset : app.getAssets().list("")) {
            if (asset.endsWith(".wav")) {
                try (AssetFileDescriptor fd = app.getAssets().openFd(asset)) {
                    // Each source reports a 1000 ms duration and no preparation delay.
                    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(fd.getFileDescriptor(),
                            fd.getStartOffset(), fd.getLength()), new ShadowMediaPlayer.MediaInfo(1000, 0));
                }
            }
        }
        // Remote sources are matched by exact URI string, so the player only knows these four.
        for (String uri : new String[]{"http://127.0.0.1:8765/media/remote_song.wav", "http://127.0.0.1:8765/stream",
                "http://127.0.0.1:8765/media/list_song_1.wav", "http://127.0.0.1:8765/media/list_song_2.wav"})
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // One instance of each bound service is made up front and reused for every bind and start.
        audioService = Robolectric.buildService(AudioService.class).create().get();
        cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
        ShadowApplication shadowApp = shadowOf(app);
        // Screens bind the cache with a plain intent; any other bind is for the player.
        shadowApp.setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audioService.onBind(null));
        // This bind is keyed by the intent, so only an intent equal to a plain one for
        // AudioCacheService reaches the cache binder.
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cacheService.onBind(null));
    }

    /** Runs the main looper and every started service until nothing is left to do. */
    void settle() {
        // Loops because looper work may start a service and a service may post looper work; it
        // ends only after an idle pass finds no started intent.
        Intent intent;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(app).getNextStartedService();
            if (intent != null)
                start(intent);
        } while (intent != null);
    }

    /** Robolectric lists bind intents among the started ones: the bound services skip those. */
    private void start(Intent intent) {
        String name = intent.getComponent().getClassName();
        // An intent with no action, or with the START action, is treated as a bind and isn't
        // delivered.
        boolean bindOnly = intent.getAction() == null || intent.getAction().endsWith("audio.action.START");
        try {
            if (name.equals(AudioService.class.getName())) {
                // onStartCommand always gets flags 0 and startId 1.
                if (!bindOnly)
                    audioService.onStartCommand(intent, 0, 1);
            } else if (name.equals(AudioCacheService.class.getName())) {
                if (!bindOnly)
                    cacheService.onStartCommand(intent, 0, 1);
            } else {
                // Any other component is taken to be an IntentService: a fresh instance is built
                // with the intent, its protected onHandleIntent runs on this thread by reflection,
                // then the instance is destroyed.
                @SuppressWarnings("unchecked")
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(name);
                Service service = Robolectric.buildService(type, intent).create().get();
                Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
                service.onDestroy();
            }
        } catch (ReflectiveOperationException e) {
            // Reflection failures fail the test, including an exception thrown inside
            // onHandleIntent, which arrives wrapped in InvocationTargetException.
            throw new AssertionError(e);
        }
    }

    /** The launcher's list of screens. */
    static ListView screens(Activity launcher) {
        // Relies on the ListView being the first child of the launcher's content view.
        return (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** A screen's track list, laid out so that every row is bound. */
    static RecyclerView trackList(Activity screen) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // A fixed 480 by 4000 px measure and layout takes the place of the window's pass, so rows
        // are bound without a real window.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list;
    }
}
