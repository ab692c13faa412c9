package com.evnotro.nickyjamnewsongs;

/**
 * Passes lookup results to the activity. Only error types -3 and -1 keep the message in
 * lastBadHtml; other errors are ignored.
 */
final class Audio275751$16 implements MetadataLoadTask.TrackLookupListener {
	final Audio275751 outer;
	final AudioItem item;

	Audio275751$16(Audio275751 audio, AudioItem audioItem) {
		outer = audio;
		item = audioItem;
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo meta) {
		outer.showTrackInfo(item, meta);
	}

	@Override
	public final void onError(String errorMessage, int errorType) {
		if (errorType == -3 || errorType == -1) {
			outer.lastBadHtml = errorMessage;
		}
	}
}
