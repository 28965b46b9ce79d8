package com.mivorio.dev783800.app1072122;

/**
 * Load listener bound to one owner and item; track info is forwarded to access$3300 with both.
 */
final class Audio624478$16
    implements BlinkListener {

    @Override
    public final void onBlink(Object state) {
    }

    /** A failed lookup still shows the item's info, without the stream's. */
    @Override
    public final void onComplete(Object task, Object result, Exception exception) {
        if (exception instanceof MetadataTask.StatusException) {
            MetadataTask.StatusException error = (MetadataTask.StatusException) exception;
            onError(error.url, error.code);
        }
        Audio624477.access$3300(owner, item, (StreamInfo) result);
    }

    public final void onError(String s, int i) {
        // Only codes -3 and -1 record the text in lastBadHtml; other codes are ignored.
        if (i == -3 || i == -1) {
            owner.lastBadHtml = s;
        }
    }

    final Audio624477 owner;
    final AudioItem item;

    Audio624478$16(Audio624477 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }
}
