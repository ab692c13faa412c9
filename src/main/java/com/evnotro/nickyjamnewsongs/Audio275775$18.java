package com.evnotro.nickyjamnewsongs;

final class Audio275775$18 implements Runnable {
	final Audio275775 outer;
	final AudioItem item;

	Audio275775$18(Audio275775 audio275775, AudioItem audioItem) {
		outer = audio275775;
		item = audioItem;
	}

	/**
	 * Same result as onResult with null metadata in Audio275775$17, except the spinner starts
	 * before the views update.
	 */
	public final void run() {
		// No metadata is available for this track,
		// so show only what the item itself knows.
		outer.removeDialog(3);
		outer.stopBlinking();
		outer.startRefreshSpinner();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackViews();
		
		outer.trackInfoShowing = true;
		outer.showDialog(2);
	}
}
