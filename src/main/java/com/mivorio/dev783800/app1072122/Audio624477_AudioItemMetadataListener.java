/*
 * Turns a finished tag read for one item into the owner's shared track-info state. Every trackInfo
 * field is rewritten on each call, so nothing from an earlier item stays. With no metadata,
 * artist, album and year become empty strings, never null. The pending task and dialog 3 go before
 * dialog 2 is raised.
 */
package com.mivorio.dev783800.app1072122;

/**
 * Fills the owner's track info fields from the loaded metadata, then switches from dialog 3 to
 * dialog 2.
 */
final class Audio624477_AudioItemMetadataListener
    implements BlinkListener {

    @Override
    public final void onBlink(Object state) {
    }

    /** The tags read, or null when they could not be read. */
    @Override
    public final void onComplete(Object task, Object result, Exception exception) {
        onInfoLoaded((TrackMetadata) result);
    }

    public final void onInfoLoaded(TrackMetadata metadata) {
        owner.removeDialog(3);
        Audio624477.clearTrackInfoTask(owner);
        owner.trackInfoTitle = item.title;
        if (metadata != null) {
            owner.trackInfoArtist = metadata.artist;
            owner.trackInfoAlbum = metadata.album;
            owner.trackInfoYear = metadata.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Cleared on every call, so a value left by an earlier lookup does not show for this item.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio624477.resetTrackInfoScroll(owner);
        // Set before showDialog(2) so the flag is already true when the dialog appears.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Audio624477 owner;
    final AudioItem item;

    Audio624477_AudioItemMetadataListener(Audio624477 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }
}
