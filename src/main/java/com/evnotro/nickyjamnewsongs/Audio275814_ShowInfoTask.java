package com.evnotro.nickyjamnewsongs;

/**
 * Runnable extension to display information for a Track.
 */
final class Audio275814_ShowInfoTask implements Runnable {

	/**
	 * Reference to the calling Audio275814.
	 */
	final Audio275814 owner;

	/**
	 * Reference to the TrackItem for which information is being loaded.
	 */
	final AudioItem item;

	/**
	 * Constructor.
	 * 
	 * @param owner reference to the calling Audio275814.
	 * @param item reference to the TrackItem for which information is being loaded.
	 */
	Audio275814_ShowInfoTask(final Audio275814 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/**
	 * Display the track's own information.
	 */
	@Override
	public final void run() {
		// Dialog 3 is removed here just as in the metadata callback and the error Runnable.
		owner.removeDialog(Audio275814.DIALOG_GETTING_TRACK_INFO);
		owner.stopTimeBlinking();
		owner.startRefreshAnimation();
		owner.trackInfoTitle = item.title;
		// With no metadata on this path, artist, album, year and Shoutcast are all blank.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackViews();
		owner.showingTrackInfo = true;
		owner.showDialog(Audio275814.DIALOG_TRACK_INFO);
	}

} // end class Audio275814_ShowInfoTask
