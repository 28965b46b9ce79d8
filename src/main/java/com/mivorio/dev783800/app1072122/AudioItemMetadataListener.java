package com.mivorio.dev783800.app1072122;

/**
 * Fills the track info fields from the loaded metadata and swaps the getting-info dialog for the
 * track info dialog.
 */
final class AudioItemMetadataListener implements BlinkListener {

    final AudioItem item;
    final Audio625806 audio;

    AudioItemMetadataListener(Audio625806 audio,
                              AudioItem audioItem) {
        this.audio = audio;
        item = audioItem;
    }

    @Override
    public final void onBlink(Object state) {
    }

    @Override
    public final void onComplete(Object task, Object result, Exception e) {
        TrackMetadata metadata = (TrackMetadata) result;
        audio.removeDialog(Audio625806.DIALOG_GETTING_TRACK_INFO);
        Audio625806.clearTrackInfoTask(audio);
        audio.trackInfoTitle = item.title;
        if (metadata != null) {
            audio.trackInfoArtist = metadata.artist;
            audio.trackInfoAlbum = metadata.album;
            audio.trackInfoYear = metadata.year;
        } else {
            // Missing metadata still shows the dialog, with blank fields instead of values from
            // the previous item.
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio625806.resetTrackInfoScroll(audio);
        // Fields and showingTrackInfo are set before showDialog, so the track info dialog is built
        // with the new item's data.
        audio.showingTrackInfo = true;
        audio.showDialog(Audio625806.DIALOG_TRACK_INFO);
    }
}
