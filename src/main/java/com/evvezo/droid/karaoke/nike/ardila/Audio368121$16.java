package com.evvezo.droid.karaoke.nike.ardila;

final class Audio368121$16
implements MetadataTask.Listener {

  Audio368121$16(Audio368121 audio, AudioItem audioitem) {
    owner = audio;
    track = audioitem;
  }

  @Override
  public final void onStreamInfo(StreamInfo streaminfo) {
    owner.showTrackInfo(track, streaminfo);
  }

  @Override
  public final void onError(String s, int i) {
    // Only codes -3 and -1 keep the message as lastBadHtml; every other code is ignored.
    switch (i) {
    default:
      return;
    case -3: 
    case -1: 
      owner.lastBadHtml = s;
      return;
    }
  }

  final AudioItem track;
  final Audio368121 owner;
}
