package com.mivorio.dev783800.app1072122;

import android.widget.Toast;

//
// Reports that the track info could not be read.
//
final class Audio625833$19 implements Runnable {

	Audio625833$19(Audio625806 audio625806) {
		audio = audio625806;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		// The literal 1 equals Toast.LENGTH_LONG, so the message stays up longer.
		Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
	}

	final Audio625806 audio;
}
