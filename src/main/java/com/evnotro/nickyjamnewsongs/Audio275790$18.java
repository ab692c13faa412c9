package com.evnotro.nickyjamnewsongs;

final class Audio275790$18 implements Runnable {
    final Audio275790 this$0;
    final AudioItem val$detailItem;

    Audio275790$18(Audio275790 audio, AudioItem audioitem) {
        this$0 = audio;
        val$detailItem = audioitem;
    }

    @Override
    public final void run() {
        // Same result as a null metadata reply in onResult, except startRefreshAnimation runs
        // before the fields are set.
        this$0.removeDialog(3);
        this$0.hideTimeBlink();
        this$0.startRefreshAnimation();
        this$0.trackInfoTitle = val$detailItem.title;
        // Blanked so no values from an earlier track are shown.
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$detailItem.description;
        this$0.updateTrackViews();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
