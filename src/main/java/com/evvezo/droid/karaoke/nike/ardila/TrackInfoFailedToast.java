/*
 * As a Runnable, it removes dialog 3 from the given activity, then shows the
 * unable_to_get_track_info string as a long toast.
 */
package com.evvezo.droid.karaoke.nike.ardila;

import android.widget.Toast;

final class TrackInfoFailedToast implements Runnable 
{
	final Audio368624 audio;

	TrackInfoFailedToast(Audio368624 audio)
    {
    	this.audio = audio;
    }

	@Override
    public final void run()
    {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
