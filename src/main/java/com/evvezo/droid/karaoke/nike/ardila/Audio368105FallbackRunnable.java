package com.evvezo.droid.karaoke.nike.ardila;

/**
 * Shows the track-info dialog using only the item's title and description. Every other field is
 * cleared so nothing from an earlier track shows.
 */
final class Audio368105FallbackRunnable implements Runnable {

    final Audio368105 audio;
    final AudioItem item;

    Audio368105FallbackRunnable(Audio368105 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(Audio368105.DIALOG_WAIT_FOR_METADATA);
        audio.stopBlinking();
        audio.updateRefreshAction();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshList();
        audio.showingTrackInfo = true;
        audio.showDialog(Audio368105.DIALOG_TRACK_INFO);
    }
}
