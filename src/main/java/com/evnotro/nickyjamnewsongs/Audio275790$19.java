package com.evnotro.nickyjamnewsongs;

import android.widget.Toast;

final class Audio275790$19 implements Runnable {
    final Audio275790 this$0;

    Audio275790$19(Audio275790 audio) {
        this.this$0 = audio;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // Leaves the trackInfo fields and showingTrackInfo as they were.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
