package com.evvezo.droid.karaoke.nike.ardila;

/** Receives the result of a stream info lookup for one audio item.
 * 
 */
final class MetadataListener implements MetadataTask.Listener
{
	final Audio368624 audio;
	final AudioItem item;

	MetadataListener(Audio368624 audio, AudioItem item)
    {
    	this.audio = audio;
    	this.item = item;
    }

	@Override
	public final void onStreamInfo(StreamInfo info)
	{
		audio.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String uri, int code)
	{
	    // Only codes -3 and -1 keep the stream URI, in lastBadHtml. Every other code is dropped
	    // without any effect.
	    switch (code) 
	    {
        case MetadataTask.ERROR_HTML:
        case MetadataTask.ERROR_NO_STATUS:
			// only these error codes keep the URI
			audio.lastBadHtml = uri;
			break;

        default:
            break;
        }
	}
}
