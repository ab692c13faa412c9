package com.evnotro.nickyjamnewsongs;

/**
 * Callback for a track information lookup started by {@link Audio275800}.
 */
final class Audio275800$16 implements MetadataLoadTask.TrackLookupListener {
    final Audio275800 this$0;
    final AudioItem val$item;

    Audio275800$16(Audio275800 audio275800, AudioItem audioitem) {
        this$0 = audio275800;
        val$item = audioitem;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo info) {
        // Passes on the item captured at construction together with the selected info.
        this$0.showTrackInfo(val$item, info);
		return;
    }

    @Override
    public final void onError(String message, int code) {
        // only these two status codes keep the message
        switch (code) {
            case -3: /* fall through */
            case -1:
                // Each kept message overwrites the previous one; other codes leave lastBadHtml
                // unchanged.
                this$0.lastBadHtml = message;
                break;
            default:
                break;
        }
        // The finished request is cleared; then dialog 3 closes and a toast tells of the failure.
        this$0.trackInfoTask = null;
        this$0.pendingAudioItem = null;
        this$0.runOnUiThread(new Audio275800$19(this$0));
		return;
    }

}
