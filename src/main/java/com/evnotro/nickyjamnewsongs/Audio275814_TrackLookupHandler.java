package com.evnotro.nickyjamnewsongs;

/**
 * Lookup listener that passes the Shoutcast info found for a track back to the Audio275814.
 */
final class Audio275814_TrackLookupHandler implements MetadataLoadTask.TrackLookupListener {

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
	Audio275814_TrackLookupHandler(final Audio275814 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/**
	 * Process info for a Shoutcast album/artist.
	 * 
	 * @param info information found for the track.
	 */
	@Override
	public final void onShoutcastInfo(final ShoutcastInfo info) {
		// Passes the item captured when this listener was created, not any later selection.
		owner.showTrackInfo(item, info);
	}

	/**
	 * Handle an error looking up the Shoutcast page for a Track item.
	 * 
	 * @param html text of the page that was looked up.
	 * @param errorCode code of the error that occurred.
	 */
	@Override
	public final void onError(final String html, final int errorCode) {
		// Any other code leaves lastBadHtml unchanged. It therefore holds the page from the most
		// recent -3 or -1 failure, and each such failure overwrites it.
		switch (errorCode) {
		case -3:
		case -1:
			// Keep the page text for these two errors only.
			owner.lastBadHtml = html;
			break;
		default:
			break;
		}
		// The finished request is cleared; then dialog 3 closes and a toast tells of the failure.
		owner.trackInfoTask = null;
		owner.pendingAudioItem = null;
		owner.runOnUiThread(new Audio275814_ErrorToastTask(owner));
	}

} // end class Audio275814_TrackLookupHandler
