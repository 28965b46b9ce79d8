/*
 * Runs as a BlinkTask whose run takes a source string, opens a MediaMetadataRetriever on it and
 * returns the tags as a TrackMetadata, releasing the retriever whether or not reading succeeds.
 */
package com.mivorio.dev783800.app1072122;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track given by a file path or an http(s) url. The result is a
 * TrackMetadata.
 */
public class StreamInfoTask extends BlinkTask<String> {

    public StreamInfoTask(BlinkListener listener) {
        super(listener);
    }

    @Override
    protected Object run(String url) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (url.startsWith("http://") || url.startsWith("https://")) {
                // http and https urls go through the overload that takes a header map (here
                // empty), which accepts network sources; anything else is treated as a local path.
                retriever.setDataSource(url, new HashMap<String, String>());
            } else {
                retriever.setDataSource(url);
            }
            return new TrackMetadata(retriever);
        } finally {
            // TrackMetadata has already copied every tag into strings before this release runs.
            retriever.release();
        }
    }
}
