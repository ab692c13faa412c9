package com.evnotro.nickyjamnewsongs;

final class Audio275775_ShowInfoTask implements Runnable {
	final Audio275775 outer;
	final AudioItem item;

	Audio275775_ShowInfoTask(Audio275775 activity, AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}

	/**
	 * Same result as onResult with null metadata in Audio275775_InfoLoadedCallback, except the spinner starts
	 * before the views update.
	 */
	public final void run() {
		// No metadata is available for this track,
		// so show only what the item itself knows.
		outer.removeDialog(Audio275775.DIALOG_GETTING_TRACK_INFO);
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
		outer.showDialog(Audio275775.DIALOG_TRACK_INFO);
	}
}
