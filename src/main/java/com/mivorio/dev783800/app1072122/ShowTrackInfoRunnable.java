package com.mivorio.dev783800.app1072122;

/**
 * A Runnable which shows the track info dialog for an item with empty metadata.
 */
final class ShowTrackInfoRunnable
    implements Runnable {
    final AudioItem item;
    final Audio625806 audio;

    ShowTrackInfoRunnable(Audio625806 audio, AudioItem audioItem) {
        this.audio = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        // Metadata fields are cleared so the track info dialog does not show values left over from
        // a previously shown item.
        audio.removeDialog(Audio625806.DIALOG_GETTING_TRACK_INFO);
        Audio625806.clearTrackInfoTask(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio625806.resetTrackInfoScroll(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(Audio625806.DIALOG_TRACK_INFO);
    }
}
