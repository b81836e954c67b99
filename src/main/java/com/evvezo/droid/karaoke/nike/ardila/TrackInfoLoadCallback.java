package com.evvezo.droid.karaoke.nike.ardila;

final class TrackInfoLoadCallback implements TrackInfoCallback {
    final Audio368130 activity;

    final AudioItem item;

    TrackInfoLoadCallback(Audio368130 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed and blinking is stopped before the fields are filled and dialog 2 is
        // shown.
        activity.removeDialog(3);
        activity.stopBlinking();
        activity.trackInfoTitle = item.title;
        // A null result blanks artist, album and year so values from an earlier track are not
        // shown.
        if (info != null) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        }
        else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Every field must be set before showDialog reads them.
        activity.refreshList();
        activity.showingTrackInfo = true;
        activity.showRefreshSpinner();
        activity.showDialog(2);
    }
}
