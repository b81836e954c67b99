/*
 * Copies an item's title and description into the given audio object's track-info fields, blanks
 * the other info fields, refreshes its list, marks track info as showing, and swaps dialog 3 for
 * dialog 2.
 */
package com.evvezo.droid.karaoke.nike.ardila;

final class Audio368624FallbackRunnable implements Runnable 
{
	final Audio368624 audio;
	final AudioItem item;

	Audio368624FallbackRunnable(Audio368624 audio, AudioItem item)
    {
    	this.audio = audio;
    	this.item = item;
    }

	@Override
	public final void run()
    {
		audio.removeDialog(3);
		audio.stopBlinking();
		audio.showRefreshSpinner();
		audio.trackInfoTitle = item.title;
		// The info fields are set to empty strings even though the item has artist, album and year
		// fields, so nothing from an earlier track stays behind.
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.refreshList();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
