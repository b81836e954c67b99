/*
 * Static checks made before caching: one for mounted external storage, and one for a connected
 * network that needs init to have stored a context first.
 */
package com.evvezo.droid.karaoke.nike.ardila;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Storage and network gates of the offline cache.
 */
public final class ConnectivityCheck {
    private static Context appContext;

    private ConnectivityCheck() {
    }

    public static void init(Context context) {
        // The application context is kept, so the static field never holds an activity passed in.
        appContext = context.getApplicationContext();
    }

    /** True when external storage, where the cache lives, is mounted. */
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** True when a network is connected; true before init, when nothing can be asked. */
    public static boolean isNetworkAvailable() {
        if (appContext == null)
            return true;
        ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // No connectivity service, or no active network, counts as offline.
        return info != null && info.isConnected();
    }
}
