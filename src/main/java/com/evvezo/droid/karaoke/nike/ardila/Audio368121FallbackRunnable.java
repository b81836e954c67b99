/*
 * Fills the Audio368121 owner's track info fields from the item alone: title and description come
 * from the item, and every other field is blank. After removing dialog 3, stopping the blink and
 * calling showRefreshProgress, it refreshes the list, sets showingTrackInfo and opens dialog 2.
 */
package com.evvezo.droid.karaoke.nike.ardila;

final class Audio368121FallbackRunnable
implements Runnable {

  Audio368121FallbackRunnable(Audio368121 audio, AudioItem item) {
    owner = audio;
    track = item;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    owner.stopBlinking();
    owner.showRefreshProgress();
    owner.trackInfoTitle = track.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = track.description;
    owner.refreshList();
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }

  final AudioItem track;
  final Audio368121 owner;
}
