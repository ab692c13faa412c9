package com.evnotro.nickyjamnewsongs;

import android.widget.Toast;

final class Audio275775$19 implements Runnable {
	final Audio275775 outer;

	Audio275775$19(Audio275775 audio275775) {
		outer = audio275775;
	}

	/**
	 * Closes dialog 3 and tells the user that track info could not be fetched.
	 */
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
