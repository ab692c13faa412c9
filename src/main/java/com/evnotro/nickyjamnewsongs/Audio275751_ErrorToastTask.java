/*
 * Closes dialog 3 on the Audio275751 it holds, then shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.evnotro.nickyjamnewsongs;

import android.widget.Toast;

final class Audio275751_ErrorToastTask implements Runnable {
	final Audio275751 outer;

	Audio275751_ErrorToastTask(Audio275751 audio) {
		outer = audio;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
