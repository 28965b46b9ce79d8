/*
 * Failure path of a track-info request: unlike the success paths, it leaves the owner's track-info
 * fields, task and flag as they were and opens no dialog 2.
 */
package com.mivorio.dev783800.app1072122;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast.
 */
final class Audio624477_TrackInfoErrorRunnable
    implements Runnable {

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio624477 owner;

    Audio624477_TrackInfoErrorRunnable(Audio624477 audio) {
        owner = audio;
    }
}
