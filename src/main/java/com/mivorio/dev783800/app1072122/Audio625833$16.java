package com.mivorio.dev783800.app1072122;

//
// Receives the stream info loaded for an audio item.
//
final class Audio625833$16 implements MetadataTask.LoadListener {

	Audio625833$16(Audio625833 audio625833, AudioItem audioitem) {
		audio = audio625833;
		item = audioitem;
	}

	/**
	 * Hands the stream info back along with the item it was requested for.
	 */
	@Override
	public final void onLoaded(StreamInfo info) { audio.onLoaded(item, info); }

	@Override
	public final void onStatus(String message, int code) {
		// Codes -3 and -1 carry an error message
		if (code == -3 || code == -1)
			audio.errorMessage = message;
	}

	final Audio625833 audio;
	final AudioItem item;
}
