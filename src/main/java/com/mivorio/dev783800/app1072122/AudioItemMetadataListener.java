package com.mivorio.dev783800.app1072122;

/**
 * Fills the track info fields from the loaded metadata and swaps dialog 3 for dialog 2.
 */
final class AudioItemMetadataListener implements TrackMetadataListener {

    final AudioItem item;
    final Audio625806 audio;

    AudioItemMetadataListener(Audio625806 audio625806,
                              AudioItem audioItem) {
        audio = audio625806;
        item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        audio.removeDialog(3);
        Audio625806.access$5300(audio);
        audio.itemName = item.name;
        if (metadata != null) {
            audio.metadataTitle = metadata.title;
            audio.metadataArtist = metadata.artist;
            audio.metadataAlbum = metadata.album;
        } else {
            // Missing metadata still shows the dialog, with blank fields instead of values from
            // the previous item.
            audio.metadataTitle = "";
            audio.metadataArtist = "";
            audio.metadataAlbum = "";
        }
        audio.metadataExtra = "";
        audio.itemExtra = item.extra;
        Audio625806.access$5100(audio);
        // Fields and infoReady are set before showDialog, so dialog 2 is built with the new item's
        // data.
        audio.infoReady = true;
        Audio625806.access$5500(audio);
        audio.showDialog(2);
    }
}
