package com.evnotro.nickyjamnewsongs;

final class Audio275751_ShowInfoTask implements Runnable {
	final Audio275751 outer;
	final AudioItem item;

	Audio275751_ShowInfoTask(Audio275751 audio, AudioItem audioItem) {
		outer = audio;
		item = audioItem;
	}

	/**
	 * Same result as onResult with null metadata in Audio275751_InfoLoadedCallback, except the
	 * refresh animation starts before the views update.
	 */
	@Override
	public final void run() {
		// No metadata is available for this track,
		// so show only what the item itself knows.
		outer.removeDialog(3);
		outer.stopTimeBlinking();
		outer.startRefreshAnimation();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackViews();
		
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
