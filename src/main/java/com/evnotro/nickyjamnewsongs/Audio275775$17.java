package com.evnotro.nickyjamnewsongs;

final class Audio275775$17 implements InfoCallback {
	final Audio275775 outer;
	final AudioItem item;

	Audio275775$17(Audio275775 audio275775, AudioItem audioItem) {
		outer = audio275775;
		item = audioItem;
	}

	/**
	 * Title and description always come from the item. Null metadata blanks artist, album and
	 * year. The Shoutcast field is always cleared before dialog 2 opens.
	 */
	public final void onResult(TrackMetadata trackMetadata) {
		// Remove the Dialog because we now know
		// that we have all of the information we need
		outer.removeDialog(3);
		outer.stopBlinking();

		outer.trackInfoTitle = item.title;
		if (trackMetadata != null) {
			// Get the artist, album and year info
			outer.trackInfoArtist = trackMetadata.artist;
			outer.trackInfoAlbum = trackMetadata.album;
			outer.trackInfoYear = trackMetadata.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";		
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackViews();
		
		outer.trackInfoShowing = true;
		outer.startRefreshSpinner();
		outer.showDialog(2);
	}
}
