package com.evvezo.droid.karaoke.nike.ardila;

final class Audio368121$18
implements Runnable {

  Audio368121$18(Audio368121 audio, AudioItem audioitem) {
    owner = audio;
    track = audioitem;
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
