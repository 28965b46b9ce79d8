package com.mivorio.dev783800.app1072122;

import android.widget.Toast;

/**
 * This class is used following an error trying to retrieve info about a playlist item. It simply
 * displays a suitable message to the user and returns.
 */
final class TrackInfoErrorRunnable implements Runnable {
    final Audio625806 audio;

    TrackInfoErrorRunnable(Audio625806 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // The getting-info dialog is closed first so it does not stay open behind the error message.
        audio.removeDialog(Audio625806.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
