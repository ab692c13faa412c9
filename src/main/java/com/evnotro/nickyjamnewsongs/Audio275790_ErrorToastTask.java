/*
 * Closes the getting-track-info dialog of an Audio275790 activity, then shows a long toast saying
 * track info could not be fetched.
 */
package com.evnotro.nickyjamnewsongs;

import android.widget.Toast;

final class Audio275790_ErrorToastTask implements Runnable {
    final Audio275790 outer;

    Audio275790_ErrorToastTask(Audio275790 audio) {
        outer = audio;
    }

    @Override
    public final void run() {
        // removeDialog discards the dialog instead of hiding it, so a later showDialog builds it
        // afresh.
        outer.removeDialog(Audio275790.GETTING_TRACK_INFO_DIALOG);
        // Leaves the trackInfo fields and showingTrackInfo as they were.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
