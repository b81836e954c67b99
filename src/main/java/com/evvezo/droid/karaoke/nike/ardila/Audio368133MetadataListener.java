/*
 * MetadataTask listener for one item of an Audio368133 screen. Stream info is forwarded with that
 * item to the owner's showTrackInfo. For the HTML and no-status errors, the URI is kept in
 * lastBadHtml and replaces any earlier one.
 */
package com.evvezo.droid.karaoke.nike.ardila;

final class Audio368133MetadataListener implements MetadataTask.Listener {
    final Audio368133 outer;
    final AudioItem item;

    Audio368133MetadataListener(Audio368133 audio, AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        outer.showTrackInfo(item, streamInfo);
    }

    @Override
    public final void onError(String uri, int code) {
        // Only codes -3 and -1 keep the stream URI. All other error codes are ignored.
        if (code == MetadataTask.ERROR_HTML || code == MetadataTask.ERROR_NO_STATUS) {
            // Remember it.
            outer.lastBadHtml = uri;
        }
    }
}
