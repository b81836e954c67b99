/*
 * Removes dialog 3 of its Audio368133 owner and shows the unable_to_get_track_info string as a
 * long toast; post it to the main thread.
 */
package com.evvezo.droid.karaoke.nike.ardila;

import android.widget.Toast;

final class Audio368133ErrorRunnable implements Runnable {
    final Audio368133 outer;

    Audio368133ErrorRunnable(Audio368133 audio) {
        outer = audio;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
