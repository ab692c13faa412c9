/*
 * Passes one item's lookup outcome to the activity: shoutcast info opens the track-info dialog,
 * and for error codes -3 and -1 the HTML is kept.
 */
package com.evnotro.nickyjamnewsongs;

final class TrackLookupHandler implements MetadataLoadTask.TrackLookupListener {
    final Audio275835 audio;
    final AudioItem item;

    TrackLookupHandler(Audio275835 activity, AudioItem audioItem) {
        audio = activity;
        item = audioItem;
    }

    @Override
    public final void onShoutcastInfo(final ShoutcastInfo info) {
        audio.showTrackInfoDialog(item, info);
    }

    @Override
    public final void onError(final String html, final int code) {
        // Other error codes are ignored.
        if (code == -3 || code == -1) {
            audio.lastBadHtml = html;
        }
    }
}
