package com.evnotro.nickyjamnewsongs;

/**
 * Runnable extension to display information for a Track.
 */
final class Audio275814$18 implements Runnable {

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
	Audio275814$18(final Audio275814 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/**
	 * Display the track's own information.
	 */
	@Override
	public final void run() {
		// Dialog 3 is removed here just as in the metadata callback and the error Runnable.
		owner.removeDialog(3);
		Audio275814.access$5300(owner);
		Audio275814.access$5500(owner);
		owner.trackInfoTitle = item.title;
		// With no metadata on this path, artist, album, year and Shoutcast are all blank.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio275814.access$5100(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

} // end class Audio275814$18
