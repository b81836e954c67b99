package com.evvezo.droid.karaoke.nike.ardila;

import android.widget.Toast;

final class Audio368133$19 implements Runnable {
    final Audio368133 outer;

    Audio368133$19(Audio368133 audio) {
        outer = audio;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
