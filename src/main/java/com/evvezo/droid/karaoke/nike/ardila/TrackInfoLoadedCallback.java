/*
 * Takes a track info result for one item, copies the item's title and description plus the info's
 * artist, album and year into the activity's fields, then refreshes the list and shows dialog 2.
 */
package com.evvezo.droid.karaoke.nike.ardila;

final class TrackInfoLoadedCallback implements TrackInfoCallback
{
	final Audio368624 audio;
	final AudioItem item;

	TrackInfoLoadedCallback(Audio368624 audio, AudioItem item)
    {
    	this.audio = audio;
    	this.item = item;
    }

    @Override
	public final void onTrackInfo(TrackInfo info)
	{
		audio.removeDialog(3);
		audio.stopBlinking();
		audio.trackInfoTitle = item.title;
		if (info != null)
		{
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		}
		else
		{
			// A null info blanks artist, album and year, so values left from an earlier item are
			// overwritten.
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.refreshList();
		audio.showingTrackInfo = true;
		audio.showRefreshSpinner();
		audio.showDialog(2);
	}
}
