package com.mivorio.dev783800.app1072122;

//
// Shows the track info dialog once the metadata has been read.
//
final class Audio625833$17 implements BlinkListener {

	Audio625833$17(Audio625806 audio625806, AudioItem audioitem) {
		audio = audio625806;
		item = audioitem;
	}

	@Override
	public final void onBlink(Object state) {
	}

	@Override
	public final void onComplete(Object task, Object metadata, Exception exception) {
		TrackMetadata results = (TrackMetadata) metadata;
		audio.removeDialog(3);
		Audio625806.access$5300(audio);
		audio.trackInfoTitle = item.title;
		if (results != null) {
			audio.trackInfoArtist = results.artist;
			audio.trackInfoAlbum = results.album;
			audio.trackInfoYear = results.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio625806.access$5100(audio);
		audio.showingTrackInfo = true;
		Audio625806.access$5500(audio);
		audio.showDialog(2);
	}

	final Audio625806 audio;
	final AudioItem item;
}
