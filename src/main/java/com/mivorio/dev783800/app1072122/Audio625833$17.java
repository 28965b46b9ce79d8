package com.mivorio.dev783800.app1072122;

//
// Shows the track info dialog once the metadata has been read.
//
final class Audio625833$17 implements MetadataListener {

	Audio625833$17(Audio625833 audio625833, AudioItem audioitem) {
		audio = audio625833;
		item = audioitem;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata results) {
		audio.removeDialog(3);
		audio.initStream();
		audio.infoTitle = item.title;
		if (results != null) {
			audio.infoArtist = results.artist;
			audio.infoAlbum = results.album;
			audio.infoYear = results.year;
		} else {
			audio.infoArtist = "";
			audio.infoAlbum = "";
			audio.infoYear = "";
		}
		audio.infoComment = "";
		audio.infoSource = item.source;
		audio.showMessage();
		audio.trackInfoLoaded = true;
		audio.updateTrackInfo();
		audio.showDialog(2);
	}

	final Audio625833 audio;
	final AudioItem item;
}
