/*
 * Closes the DIALOG_GETTING_TRACK_INFO dialog on the Audio275775 it holds, then shows a long toast
 * with the unable_to_get_track_info string.
 */
package com.evnotro.nickyjamnewsongs;

import android.widget.Toast;

final class Audio275775_ErrorToastTask implements Runnable {
	final Audio275775 outer;

	Audio275775_ErrorToastTask(Audio275775 activity) {
		outer = activity;
	}

	public final void run() {
		outer.removeDialog(Audio275775.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
