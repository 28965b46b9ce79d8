package com.mivorio.dev783800.app1072122;

//
// Shows the track info dialog without metadata.
//
final class Audio625833$18 implements Runnable {

	Audio625833$18(Audio625806 audio625806, AudioItem audioitem) {
		audio = audio625806;
		item = audioitem;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Audio625806.access$5300(audio);
		Audio625806.access$5500(audio);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio625806.access$5100(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

	final Audio625806 audio;
	final AudioItem item;
}
