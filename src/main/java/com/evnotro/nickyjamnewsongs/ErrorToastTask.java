/*
 * Closes the activity's progress dialog and shows a long toast saying the track info could not be
 * fetched.
 */
package com.evnotro.nickyjamnewsongs;

import android.widget.Toast;

final class ErrorToastTask implements Runnable
{
    final Audio275835 audio;

    ErrorToastTask(Audio275835 activity) {
        audio = activity;
    }

    @Override
    public final void run() {
        // dismiss the track info progress dialog
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
