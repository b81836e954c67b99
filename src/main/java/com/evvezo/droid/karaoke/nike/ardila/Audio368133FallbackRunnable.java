/*
 * Runnable bound to one Audio368133 screen and one item. run() closes dialog 3, calls the owner's
 * toggleTitleBlink and showRefreshProgress, rewrites the track info fields, refreshes the list and
 * opens dialog 2. Unlike the callback, it calls showRefreshProgress before the fields are written.
 */
package com.evvezo.droid.karaoke.nike.ardila;

final class Audio368133FallbackRunnable implements Runnable {
    final Audio368133 outer;
    final AudioItem item;

    Audio368133FallbackRunnable(Audio368133 audio, AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        // Same display as the track-info callback, but with no lookup result. Every stream field
        // is blanked and only the title and description come from the item.
        outer.removeDialog(3);
        outer.toggleTitleBlink();
        outer.showRefreshProgress();

        // Clear out current stream info, if any.
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshList();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
