package com.evvezo.droid.karaoke.nike.ardila;

/**
 * Shows the track-info dialog using only the item's title and description. Every other field is
 * cleared so nothing from an earlier track shows.
 */
final class Audio368109FallbackRunnable implements Runnable {

    final Audio368109 audio;
    final AudioItem item;

    Audio368109FallbackRunnable(Audio368109 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(Audio368109.DIALOG_GETTING_TRACK_INFO);
        audio.stopBlink();
        audio.startRefresh();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshAdapter();
        audio.showingTrackInfo = true;
        audio.showDialog(Audio368109.DIALOG_SHOW_TRACK_INFO);
    }
}
