/*
 * Reads a track's tags from an asset: run points a MediaMetadataRetriever at the descriptor's byte
 * range and wraps the retriever in a TrackMetadata.
 */
package com.mivorio.dev783800.app1072122;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of an asset track, given its AssetFileDescriptor (closed when done). The result
 * is a TrackMetadata.
 */
public class AssetInfoTask extends BlinkTask<AssetFileDescriptor> {

    public AssetInfoTask(BlinkListener listener) {
        super(listener);
    }

    @Override
    protected Object run(AssetFileDescriptor descriptor) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An asset's descriptor can point into a file that holds other data too, so the offset
            // and length mark where the track lies.
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                    descriptor.getLength());
            return new TrackMetadata(retriever);
        } finally {
            retriever.release();
            descriptor.close();
        }
    }
}
