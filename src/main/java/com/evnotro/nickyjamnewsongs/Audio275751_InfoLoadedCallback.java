package com.evnotro.nickyjamnewsongs;

final class Audio275751_InfoLoadedCallback implements InfoCallback {
	final Audio275751 outer;
	final AudioItem item;

	Audio275751_InfoLoadedCallback(Audio275751 audio, AudioItem audioItem) {
		outer = audio;
		item = audioItem;
	}

	/**
	 * Title and description always come from the item. Null metadata blanks artist, album and
	 * year. The Shoutcast field is always cleared before dialog 2 opens.
	 */
	@Override
	public final void onResult(TrackMetadata trackMetadata) {
		// Remove the Dialog because we now know
		// that we have all of the information we need
		outer.removeDialog(3);
		outer.stopTimeBlinking();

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
		
		outer.showingTrackInfo = true;
		outer.startRefreshAnimation();
		outer.showDialog(2);
	}
}
