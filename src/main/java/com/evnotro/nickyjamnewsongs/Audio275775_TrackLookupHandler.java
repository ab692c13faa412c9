package com.evnotro.nickyjamnewsongs;

/**
 * Forwards lookup results to the activity. Only error types -3 and -1 store the message in
 * lastBadHtml.
 */
final class Audio275775_TrackLookupHandler implements MetadataLoadTask.TrackLookupListener {
	final Audio275775 outer;
	final AudioItem item;

	Audio275775_TrackLookupHandler(Audio275775 activity, AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}

	public final void onShoutcastInfo(ShoutcastInfo meta) {
		outer.showTrackInfo(item, meta);
	}

	public final void onError(String html, int errorType) {
		if (errorType == -3 || errorType == -1) {
			outer.lastBadHtml = html;
		}
		// The finished request is cleared; then dialog 3 closes and a toast tells of the failure.
		outer.trackInfoTask = null;
		outer.pendingAudioItem = null;
		outer.runOnUiThread(new Audio275775_ErrorToastTask(outer));
	}
}
