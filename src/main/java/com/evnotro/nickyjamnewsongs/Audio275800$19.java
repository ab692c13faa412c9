package com.evnotro.nickyjamnewsongs;

import android.widget.Toast;

/**
 * Closes dialog 3 before reporting the failure in a toast.
 */
final class Audio275800$19 implements Runnable {
    final Audio275800 this$0;

    Audio275800$19(Audio275800 audio275800) {
        this$0 = audio275800;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
