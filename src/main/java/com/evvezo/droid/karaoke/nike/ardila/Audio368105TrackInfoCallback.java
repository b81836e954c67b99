package com.evvezo.droid.karaoke.nike.ardila;

/**
 * Fills the track-info fields and shows the track-info dialog. With null info, artist, album and
 * year become empty, so values from an earlier track do not remain.
 */
final class Audio368105TrackInfoCallback implements TrackInfoCallback {

    final Audio368105 audio;
    final AudioItem item;

    Audio368105TrackInfoCallback(Audio368105 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(Audio368105.DIALOG_WAIT_FOR_METADATA);
        audio.stopBlinking();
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
        audio.refreshList();
        audio.showingTrackInfo = true;
        // Here the refresh action is updated after the fields are set, while the fallback
        // updates it first.
        audio.updateRefreshAction();
        audio.showDialog(Audio368105.DIALOG_TRACK_INFO);
    }
}
