package com.evnotro.nickyjamnewsongs;

/**
 * Callback to display information for a track
 * once its metadata is loaded.
 */
final class Audio275814_InfoLoadedCallback implements InfoCallback {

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
	Audio275814_InfoLoadedCallback(final Audio275814 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/**
	 * Action to perform after track metadata has been loaded.
	 * 
	 * @param metadata metadata that has been loaded; may be null.
	 */
	@Override
	public final void onResult(final TrackMetadata metadata) {
		owner.removeDialog(Audio275814.DIALOG_GETTING_TRACK_INFO);
		owner.stopTimeBlinking();
		// Title and description always come from the item. Only artist, album and year depend on
		// the metadata.
		owner.trackInfoTitle = item.title;
		if (metadata != null) {
			owner.trackInfoArtist = metadata.artist;
			owner.trackInfoAlbum = metadata.album;
			owner.trackInfoYear = metadata.year;
		} else {
			// Null metadata gives empty strings rather than nulls, the same values the Runnable
			// path sets.
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// The Shoutcast field is cleared on this path whether or not metadata was found.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackViews();
		owner.showingTrackInfo = true;
		owner.startRefreshAnimation();
		owner.showDialog(Audio275814.DIALOG_TRACK_INFO);
	}

} // end class Audio275814_InfoLoadedCallback
