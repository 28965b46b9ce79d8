package com.mivorio.dev783800.app1072122;

/**
 * Receives the stream info loaded for an audio item when the user asks for info about the track.
 */
final class AudioItemLoadListener implements BlinkListener {
    final AudioItem item;

    final Audio625806 audio;

    AudioItemLoadListener(Audio625806 audio, AudioItem audioItem) {
        this.audio = audio;
        item = audioItem;
    }

    @Override
    public final void onBlink(Object state) {
    }

    @Override
    public final void onComplete(Object task, Object streaminfo, Exception e) {
        // ERROR_NO_STATUS and ERROR_UNREACHABLE carry the url that has no status to look up
        if (e instanceof MetadataTask.StatusException) {
            MetadataTask.StatusException status = (MetadataTask.StatusException) e;
            if (status.code == MetadataTask.ERROR_NO_STATUS
                    || status.code == MetadataTask.ERROR_UNREACHABLE) {
                audio.lastBadHtml = status.url;
            }
        }
        audio.showTrackInfo(item, (StreamInfo) streaminfo);
    }
}
