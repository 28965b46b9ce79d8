package com.mivorio.dev783800.app1072122;

//
// Shows the track info dialog without metadata.
//
final class Audio625833$18 implements Runnable {

	Audio625833$18(Audio625833 audio625833, AudioItem audioitem) {
		audio = audio625833;
		item = audioitem;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.initStream();
		audio.updateTrackInfo();
		audio.infoTitle = item.title;
		audio.infoArtist = "";
		audio.infoAlbum = "";
		audio.infoYear = "";
		audio.infoComment = "";
		audio.infoSource = item.source;
		audio.showMessage();
		audio.trackInfoLoaded = true;
		audio.showDialog(2);
	}

	final Audio625833 audio;
	final AudioItem item;
}
