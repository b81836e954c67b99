package com.evvezo.droid.karaoke.nike.ardila;

final class Audio368133$16 implements MetadataTask.Listener {
    final Audio368133 outer;
    final AudioItem item;

    Audio368133$16(Audio368133 audio, AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        outer.showTrackInfo(item, streamInfo);
    }

    @Override
    public final void onError(String string, int i) {
        // Only codes -3 and -1 keep the message. All other error codes are ignored.
        if (i == -3 || i == -1) {
            // Remember it.
            outer.lastBadHtml = string;
        }
    }
}
