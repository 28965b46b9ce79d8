/*
 * Shows dialog 2 for one item from its title and description alone: it drops dialog 3 and the
 * owner's pending task, blanks artist, album, year and the shoutcast field, and resets the scroll
 * before raising the flag and the dialog.
 */
package com.mivorio.dev783800.app1072122;

/**
 * Same display as the metadata listener but without metadata.
 */
final class Audio624477_ShowTrackInfoRunnable
    implements Runnable {

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio624477.clearTrackInfoTask(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio624477.resetTrackInfoScroll(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Audio624477 owner;
    final AudioItem item;

    Audio624477_ShowTrackInfoRunnable(Audio624477 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }
}
