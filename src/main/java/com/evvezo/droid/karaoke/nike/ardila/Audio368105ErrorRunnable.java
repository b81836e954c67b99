package com.evvezo.droid.karaoke.nike.ardila;

import android.widget.Toast;

/**
 * Closes the wait dialog and shows a long toast saying track info is unavailable.
 */
final class Audio368105ErrorRunnable implements Runnable {

    final Audio368105 audio;

    Audio368105ErrorRunnable(Audio368105 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(Audio368105.DIALOG_WAIT_FOR_METADATA);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
