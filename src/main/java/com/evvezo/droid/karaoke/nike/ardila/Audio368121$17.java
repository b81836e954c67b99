package com.evvezo.droid.karaoke.nike.ardila;

final class Audio368121$17
implements TrackInfoCallback {

  Audio368121$17(Audio368121 audio, AudioItem audioitem) {
    owner = audio;
    track = audioitem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackinfo) {
    // Dialog 3 is removed before dialog 2 shows the collected fields.
    owner.removeDialog(3);
    owner.stopBlinking();
    owner.trackInfoTitle = track.title;
    // A null trackinfo leaves artist, album and year empty, as in Audio368121$18.
    if (trackinfo != null) {
      owner.trackInfoArtist = trackinfo.artist;
      owner.trackInfoAlbum = trackinfo.album;
      owner.trackInfoYear = trackinfo.year;
    } else {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = track.description;
    owner.refreshList();
    owner.showingTrackInfo = true;
    owner.showRefreshProgress();
    owner.showDialog(2);
  }

  final AudioItem track;
  final Audio368121 owner;
}
