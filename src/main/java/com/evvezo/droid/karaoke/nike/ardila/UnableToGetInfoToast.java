package com.evvezo.droid.karaoke.nike.ardila;

import android.widget.Toast;

final class UnableToGetInfoToast implements Runnable {
    final Audio368130 activity;

    UnableToGetInfoToast(Audio368130 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // The duration value 1 equals Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
