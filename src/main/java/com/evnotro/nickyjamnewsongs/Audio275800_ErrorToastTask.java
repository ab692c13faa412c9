/*
 * Posted through runOnUiThread by Audio275800_TrackLookupHandler.onError after it clears the
 * pending task and item, so both dialog removal and toast run on the main thread.
 */
package com.evnotro.nickyjamnewsongs;

import android.widget.Toast;

/**
 * Closes dialog 3 before reporting the failure in a toast.
 */
final class Audio275800_ErrorToastTask implements Runnable {
    final Audio275800 outer;

    Audio275800_ErrorToastTask(Audio275800 activity) {
        outer = activity;
    }

    @Override
    public final void run() {
        outer.removeDialog(Audio275800.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
