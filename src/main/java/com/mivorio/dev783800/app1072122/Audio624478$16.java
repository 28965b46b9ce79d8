package com.mivorio.dev783800.app1072122;

/**
 * Load listener bound to one owner and item; track info is forwarded to access$3300 with both.
 */
final class Audio624478$16
    implements MetadataTask.LoadListener {

    @Override
    public final void onTrackInfo(StreamInfo streaminfo) {
        Audio624478.access$3300(owner, item, streaminfo);
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -3 and -1 record the text in lastBadHtml; other codes are ignored.
        if (i == -3 || i == -1) {
            owner.lastBadHtml = s;
        }
    }

    final Audio624478 owner;
    final AudioItem item;

    Audio624478$16(Audio624478 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }
}
