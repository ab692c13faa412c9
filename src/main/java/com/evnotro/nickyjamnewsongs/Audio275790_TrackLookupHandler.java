/*
 * Receives the outcome of a stream lookup for one item on the Audio275790 screen, passing a result
 * to showTrackInfo and turning an error into an ErrorToastTask run on the UI thread.
 */
package com.evnotro.nickyjamnewsongs;

final class Audio275790_TrackLookupHandler
        implements MetadataLoadTask.TrackLookupListener {
  final  Audio275790 outer;
    final  AudioItem item;

    Audio275790_TrackLookupHandler(Audio275790 audio, AudioItem audioItem) {
      outer = audio;
      item = audioItem;
    }

    @Override
    public final void onError(String html, int errorType) {
        // Only error types -3 and -1 record the page in lastBadHtml.
        if (errorType == -3 || errorType == -1) outer.lastBadHtml = html;
        // Every failure clears the finished lookup, closes dialog 3 and shows the toast.
        outer.pendingTask = null;
        outer.pendingItem = null;
        outer.runOnUiThread(new Audio275790_ErrorToastTask(outer));
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo info) {
        outer.showTrackInfo(item, info);
    }
}
