/*
 * Copies the title, artist, album and year tags out of a MediaMetadataRetriever at construction,
 * so the object stays valid after the retriever is released.
 */
package com.mivorio.dev783800.app1072122;

import android.media.MediaMetadataRetriever;

/**
 * A track's tags. A missing tag is an empty string.
 */
public class TrackMetadata {

    public final String title;
    public final String artist;
    public final String album;
    public final String year;

    /** Reads the tags of the retriever's data source. */
    TrackMetadata(MediaMetadataRetriever retriever) {
        title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        // extractMetadata returns null for an absent tag; that becomes an empty string, so no
        // field is ever null.
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }
}
