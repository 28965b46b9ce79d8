package com.mivorio.dev783800.app1072122;

/**
 * Receives the stream info loaded for an audio item when the user asks for info about the track.
 */
final class AudioItemLoadListener implements StreamInfoLoader.Listener {
    final AudioItem item;

    final Audio625806 audio;

    AudioItemLoadListener(Audio625806 audio625806, AudioItem audioItem) {
        audio = audio625806;
        item = audioItem;
    }

    @Override
    public final void onStreamInfoLoaded(StreamInfo streaminfo) {
        Audio625806.access$3300(audio, item, streaminfo);
    }

    @Override
    public final void onError(String s, int i) {
        // Only these error codes keep their message
        if (i == -3 || i == -1) {
            audio.loadError = s;
        }
    }
}
