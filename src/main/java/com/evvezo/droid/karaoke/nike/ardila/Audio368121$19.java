package com.evvezo.droid.karaoke.nike.ardila;

import android.widget.Toast;

final class Audio368121$19
implements Runnable {

  Audio368121$19(Audio368121 audio) {
    owner = audio;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    // Dialog 3 is dismissed first. Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
  }

  final Audio368121 owner;
}
