package com.mivorio.dev783800.app1072122;

/**
 * Same display as the metadata listener but without metadata. Here access$5500 runs before the
 * fields are set rather than after.
 */
final class Audio624477_ShowTrackInfoRunnable
    implements Runnable {

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio624477.access$5300(owner);
        Audio624477.access$5500(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio624477.access$5100(owner);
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
