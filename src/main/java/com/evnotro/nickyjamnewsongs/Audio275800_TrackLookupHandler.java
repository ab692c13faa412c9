package com.evnotro.nickyjamnewsongs;

/**
 * Callback for a track information lookup started by {@link Audio275800}.
 */
final class Audio275800_TrackLookupHandler implements MetadataLoadTask.TrackLookupListener {
    final Audio275800 outer;
    final AudioItem item;

    Audio275800_TrackLookupHandler(Audio275800 activity, AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo info) {
        // Passes on the item captured at construction together with the selected info.
        outer.showTrackInfo(item, info);
		return;
    }

    @Override
    public final void onError(String html, int code) {
        // only these two status codes keep the page
        switch (code) {
            case -3: /* fall through */
            case -1:
                // Each kept page overwrites the previous one; other codes leave lastBadHtml
                // unchanged.
                outer.lastBadHtml = html;
                break;
            default:
                break;
        }
        // The finished request is cleared; then dialog 3 closes and a toast tells of the failure.
        outer.trackInfoTask = null;
        outer.pendingAudioItem = null;
        outer.runOnUiThread(new Audio275800_ErrorToastTask(outer));
		return;
    }

}
