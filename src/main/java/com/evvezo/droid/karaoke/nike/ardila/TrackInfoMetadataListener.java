package com.evvezo.droid.karaoke.nike.ardila;

final class TrackInfoMetadataListener implements MetadataTask.Listener {
    final Audio368130 activity;

    final AudioItem item;

    TrackInfoMetadataListener(Audio368130 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo info) {
        activity.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String uri, int errorCode) {
        // Only error codes -3 and -1 keep the stream URI. Any other code is dropped without
        // action.
        if (errorCode == MetadataTask.ERROR_HTML || errorCode == MetadataTask.ERROR_NO_STATUS) {
            activity.lastBadHtml = uri;
        }
    }
}
