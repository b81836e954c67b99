package com.evvezo.droid.karaoke.nike.ardila;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays a screen's playlist in the background (first part: the members the playlist managers
 * call).
 */
public class AudioService extends Service {
    public enum State {Preparing, Playing, Paused, Stopped}

    /** Called on a playlist manager's worker after a LOAD. */
    public static void onPlaylistLoaded(Playlist playlist) {
    }

    /** Called on a playlist manager's worker with the list as it was before expansion. */
    public static void onPlaylistExpanded(Playlist old) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }
}
