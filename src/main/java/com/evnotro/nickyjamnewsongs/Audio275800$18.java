package com.evnotro.nickyjamnewsongs;

/**
 * Shows the item's title and description with artist, album, year and shoutcast cleared, then
 * opens dialog 2.
 */
final class Audio275800$18 implements Runnable {
    final Audio275800 this$0;
    final AudioItem val$item;

    Audio275800$18(Audio275800 audio275800, AudioItem audioitem) {
        this$0 = audio275800;
        val$item = audioitem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.stopTitleBlink();
        this$0.startRefreshAnimation();
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.updateTrackViews();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
