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
    public final void onFailure(String s, int i) {
        // Only failure codes -3 and -1 store the string in lastBadHtml. Any other code leaves its
        // earlier value.
        if (i == -3 || i == -1) this$0.lastBadHtml = s;
    }

    @Override
    public final void onTrackInfo(ShoutcastInfo shoutcastinfo) {
        Audio275790.access$3300(this$0, val$detailItem, shoutcastinfo);
    }
}
