package com.evvezo.droid.karaoke.nike.ardila;

/**
 * This gives the same result as TrackInfoLoadCallback with a null result. The difference is that
 * showRefreshSpinner runs before the fields are set.
 */
final class TrackInfoFallback implements Runnable {
    final Audio368130 activity;

    final AudioItem item;

    TrackInfoFallback(Audio368130 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.stopBlinking();
        activity.showRefreshSpinner();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshList();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
