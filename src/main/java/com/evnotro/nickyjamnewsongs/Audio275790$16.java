package com.evnotro.nickyjamnewsongs;

final class Audio275790$16
        implements MetadataLoadTask.TrackLookupListener {
  final  Audio275790 this$0;
    final  AudioItem val$detailItem;

    Audio275790$16(Audio275790 audio, AudioItem audioitem) {
      this.this$0 = audio;
      this.val$detailItem = audioitem;
    }

    @Override
    public final void onError(String s, int i) {
        // Only failure codes -3 and -1 store the string in lastBadHtml. Any other code leaves its
        // earlier value.
        if (i == -3 || i == -1) this$0.lastBadHtml = s;
        // Every failure clears the finished lookup, closes dialog 3 and shows the toast.
        this$0.pendingTask = null;
        this$0.pendingItem = null;
        this$0.runOnUiThread(new Audio275790$19(this$0));
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo shoutcastinfo) {
        this$0.showTrackInfo(val$detailItem, shoutcastinfo);
    }
}
