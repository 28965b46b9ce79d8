/*
 * Handles the end of a task whose failures arrive as MetadataTask.StatusException, for one item of
 * an Audio624477. onComplete first passes such an error to onError, which may record the failing
 * url on the owner, and then always calls showTrackInfo.
 */
package com.mivorio.dev783800.app1072122;

/**
 * Load listener bound to one owner and item; track info is forwarded to showTrackInfo with both.
 */
final class Audio624477_AudioItemLoadListener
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
        // Reached whatever exception came, so result may be null here; casting null is allowed and
        // passes it on.
        owner.showTrackInfo(item, (StreamInfo) result);
    }

    public final void onError(String url, int code) {
        // Only ERROR_NO_STATUS and ERROR_UNREACHABLE record the url in lastBadHtml.
        if (code == MetadataTask.ERROR_NO_STATUS || code == MetadataTask.ERROR_UNREACHABLE) {
            owner.lastBadHtml = url;
        }
    }

    final Audio624477 owner;
    final AudioItem item;

    Audio624477_AudioItemLoadListener(Audio624477 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }
}
