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
		Audio368624.resetTrackInfoState(audio);
		audio.trackInfoTitle = item.title;
		if (info != null)
		{
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		}
		else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio368624.refreshTrackInfoView(audio);
		audio.showingTrackInfo = true;
		Audio368624.updateTrackInfoDialog(audio);
		audio.showDialog(2);
	}
}
