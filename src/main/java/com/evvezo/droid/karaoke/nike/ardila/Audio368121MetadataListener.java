/*
 * Connects a MetadataTask to an Audio368121 screen for one item. Stream info goes to the owner's
 * showTrackInfo together with that item. On the two status-page errors, the failing URI replaces
 * the owner's lastBadHtml.
 */
package com.evvezo.droid.karaoke.nike.ardila;

final class Audio368121MetadataListener
implements MetadataTask.Listener {

  Audio368121MetadataListener(Audio368121 audio, AudioItem item) {
    owner = audio;
    track = item;
  }

  @Override
  public final void onStreamInfo(StreamInfo info) {
    owner.showTrackInfo(track, info);
  }

  @Override
  public final void onError(String uri, int code) {
    // Only codes -3 and -1 keep the stream URI as lastBadHtml; every other code is ignored.
    switch (code) {
    default:
      return;
    case MetadataTask.ERROR_HTML:
    case MetadataTask.ERROR_NO_STATUS:
      owner.lastBadHtml = uri;
      return;
    }
  }

  final AudioItem track;
  final Audio368121 owner;
}
