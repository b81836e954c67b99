package com.evvezo.droid.karaoke.nike.ardila;

import android.widget.Toast;

/**
 * Closes the wait dialog and shows a long toast saying track info is unavailable.
 */
final class Audio368109ErrorRunnable implements Runnable {

    final Audio368109 audio;

    Audio368109ErrorRunnable(Audio368109 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(Audio368109.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
