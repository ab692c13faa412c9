package com.evnotro.nickyjamnewsongs;

final class Audio275790$17 implements InfoCallback {
    final Audio275790 this$0;
    final AudioItem val$detailItem;

    Audio275790$17(Audio275790 audio, AudioItem audioitem) {
        this$0 = audio;
        val$detailItem = audioitem;
    }

    @Override
    public final void onResult(TrackMetadata metadata) {
        this$0.pendingTask = null;
        this$0.pendingItem = null;
        // Dialog 3 is removed before dialog 2 is shown.
        this$0.removeDialog(3);
        this$0.hideTimeBlink();
        this$0.trackInfoTitle = val$detailItem.title;
        // A null metadata gives empty strings, so artist, album and year never keep the values of
        // an earlier track.
        if (metadata != null) {
            this$0.trackInfoArtist = metadata.artist;
            this$0.trackInfoAlbum = metadata.album;
            this$0.trackInfoYear = metadata.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$detailItem.description;
        this$0.updateTrackViews();
        // Set before showDialog(2).
        this$0.showingTrackInfo = true;
        this$0.startRefreshAnimation();
        this$0.showDialog(2);
    }
}
