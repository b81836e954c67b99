/*
 * Closes dialog 3 on the given activity and then shows a long toast saying that track info could
 * not be fetched.
 */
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
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
