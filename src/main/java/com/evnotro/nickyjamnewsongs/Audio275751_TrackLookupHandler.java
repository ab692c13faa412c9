package com.evnotro.nickyjamnewsongs;

/**
 * Passes lookup results to the activity. Only error types -3 and -1 keep the stream in
 * lastBadHtml. Every error clears the finished lookup, closes dialog 3 and shows
 * unable_to_get_track_info.
 */
final class Audio275751_TrackLookupHandler implements MetadataLoadTask.TrackLookupListener {
	final Audio275751 outer;
	final AudioItem item;

	Audio275751_TrackLookupHandler(Audio275751 audio, AudioItem audioItem) {
		outer = audio;
		item = audioItem;
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo meta) {
		outer.showTrackInfo(item, meta);
	}

	@Override
	public final void onError(String html, int errorType) {
		if (errorType == -3 || errorType == -1) {
			outer.lastBadHtml = html;
		}
		outer.pendingTask = null;
		outer.pendingTrackItem = null;
		outer.runOnUiThread(new Audio275751_ErrorToastTask(outer));
	}
}
