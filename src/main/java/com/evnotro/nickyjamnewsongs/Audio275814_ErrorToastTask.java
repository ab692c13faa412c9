package com.evnotro.nickyjamnewsongs;

import android.widget.Toast;

/**
 * Runnable extension to display an error message when track information can't be loaded.
 */
final class Audio275814_ErrorToastTask implements Runnable {

	/**
	 * Reference to the calling Audio275814.
	 */
	final Audio275814 owner;

	/**
	 * Constructor.
	 * 
	 * @param owner reference to the calling Audio275814.
	 */
	Audio275814_ErrorToastTask(final Audio275814 owner) {
		this.owner = owner;
	}

	/**
	 * Remove the loading dialog and show the error message.
	 */
	@Override
	public final void run() {
		// Every outcome of the lookup, including this failure, removes dialog 3.
		owner.removeDialog(Audio275814.DIALOG_GETTING_TRACK_INFO);
		// LENGTH_LONG leaves the message up longer, since no dialog replaces it.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

} // end class Audio275814_ErrorToastTask
