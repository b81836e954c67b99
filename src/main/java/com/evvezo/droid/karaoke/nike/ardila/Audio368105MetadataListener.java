package com.evvezo.droid.karaoke.nike.ardila;

/**
 * Only error codes -3 and -1 keep the stream URI on the activity as lastBadHtml; other errors are
 * dropped.
 */
final class Audio368105MetadataListener implements MetadataTask.Listener {

    final Audio368105 audio;
    final AudioItem item;

    Audio368105MetadataListener(Audio368105 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        audio.showTrackInfo(item, streamInfo);
    }

    @Override
    public final void onError(String uri, int code) {
        if (code == MetadataTask.ERROR_HTML || code == MetadataTask.ERROR_NO_STATUS) {
            audio.lastBadHtml = uri;
        }
    }
}
