/*
 * Receives the tag lookup result for one item of an Audio368121 screen and copies it into the
 * owner's track info fields. Title and description come from the item, and the stream field is
 * cleared. All fields and showingTrackInfo are set before showDialog(2), so the dialog opens on
 * this item's values.
 */
package com.evvezo.droid.karaoke.nike.ardila;

final class Audio368121TrackInfoCallback
implements TrackInfoCallback {

  Audio368121TrackInfoCallback(Audio368121 audio, AudioItem item) {
    owner = audio;
    track = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info) {
    // Dialog 3 is removed before dialog 2 shows the collected fields.
    owner.removeDialog(3);
    owner.stopBlinking();
    owner.trackInfoTitle = track.title;
    // A null info leaves artist, album and year empty, as in Audio368121FallbackRunnable.
    if (info != null) {
      owner.trackInfoArtist = info.artist;
      owner.trackInfoAlbum = info.album;
      owner.trackInfoYear = info.year;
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
