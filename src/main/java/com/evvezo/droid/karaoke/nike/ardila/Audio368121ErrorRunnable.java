/*
 * Removes dialog 3 of its Audio368121 owner and shows the unable_to_get_track_info string as a
 * long toast; run it on the main thread.
 */
package com.evvezo.droid.karaoke.nike.ardila;

import android.widget.Toast;

final class Audio368121ErrorRunnable
implements Runnable {

  Audio368121ErrorRunnable(Audio368121 audio) {
    owner = audio;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    // Dialog 3 is dismissed first.
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

  final Audio368121 owner;
}
