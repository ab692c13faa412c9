package com.evnotro.nickyjamnewsongs;

final class Audio275775_InfoLoadedCallback implements InfoCallback {
	final Audio275775 outer;
	final AudioItem item;

	Audio275775_InfoLoadedCallback(Audio275775 activity, AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}

	/**
	 * Title and description always come from the item. Null metadata blanks artist, album and
	 * year. The Shoutcast field is always cleared before dialog 2 opens.
	 */
	public final void onResult(TrackMetadata trackMetadata) {
		// Remove the Dialog because we now know
		// that we have all of the information we need
		outer.removeDialog(Audio275775.DIALOG_GETTING_TRACK_INFO);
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
		outer.showDialog(Audio275775.DIALOG_TRACK_INFO);
	}
}
