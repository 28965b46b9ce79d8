package com.mivorio.dev783800.app1072122;

//
// Receives the stream info loaded for an audio item.
//
final class Audio625833$16 implements BlinkListener {

	Audio625833$16(Audio625806 audio625806, AudioItem audioitem) {
		audio = audio625806;
		item = audioitem;
	}

	@Override
	public final void onBlink(Object state) {
	}

	/**
	 * Hands the stream info back along with the item it was requested for.
	 */
	@Override
	public final void onComplete(Object task, Object info, Exception exception) {
		// Codes -3 and -1 carry the url that has no status to look up
		if (exception instanceof MetadataTask.StatusException) {
			MetadataTask.StatusException status = (MetadataTask.StatusException) exception;
			if (status.code == -3 || status.code == -1)
				audio.lastBadHtml = status.url;
		}
		Audio625806.access$3300(audio, item, (StreamInfo) info);
	}

	final Audio625806 audio;
	final AudioItem item;
}
