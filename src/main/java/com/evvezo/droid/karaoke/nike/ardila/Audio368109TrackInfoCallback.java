package com.evvezo.droid.karaoke.nike.ardila;

/**
 * Fills the track-info fields and shows the track-info dialog. With null info, artist, album and
 * year become empty, so values from an earlier track do not remain.
 */
final class Audio368109TrackInfoCallback implements TrackInfoCallback {

    final Audio368109 audio;
    final AudioItem item;

    Audio368109TrackInfoCallback(Audio368109 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(Audio368109.DIALOG_GETTING_TRACK_INFO);
        audio.stopBlink();
        audio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshAdapter();
        audio.showingTrackInfo = true;
        // Here the refresh starts after the fields are set, while the fallback starts it first.
        audio.startRefresh();
        audio.showDialog(Audio368109.DIALOG_SHOW_TRACK_INFO);
    }
}
