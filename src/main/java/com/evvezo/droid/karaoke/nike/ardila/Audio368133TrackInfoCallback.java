/*
 * Copies a tag lookup result for one item into an Audio368133 screen's track info fields and opens
 * dialog 2. Title and description always come from the item, and artist, album and year come from
 * the result when there is one. The stream field is always blanked. Dialog 3 is removed first, and
 * toggleTitleBlink, refreshList and showRefreshProgress run on the owner before the dialog opens.
 */
package com.evvezo.droid.karaoke.nike.ardila;

final class Audio368133TrackInfoCallback implements TrackInfoCallback {
    final Audio368133 outer;
    final AudioItem item;

    Audio368133TrackInfoCallback(Audio368133 audio, AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // All track fields are filled before showDialog(2), so the dialog reads this item's
        // values.
        outer.removeDialog(3);
        outer.toggleTitleBlink();

        outer.trackInfoTitle = item.title;
        if (null != trackInfo) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            // A null result blanks these fields so values from a previously shown item do not
            // carry over.
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshList();
        outer.showingTrackInfo = true;
        outer.showRefreshProgress();
        outer.showDialog(2);
    }
}
