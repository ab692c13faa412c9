package com.evnotro.nickyjamnewsongs;

/**
 * Fills the track info fields from the item, using empty strings when no metadata arrives, then
 * shows dialog 2.
 */
final class Audio275800$17 implements InfoCallback {
    final Audio275800 this$0;
    final AudioItem val$item;

    Audio275800$17(Audio275800 audio275800, AudioItem audioitem) {
        this$0 = audio275800;
        val$item = audioitem;
    }

    @Override
    public final void onResult(TrackMetadata trackmetadata) {
        this$0.removeDialog(3);
        this$0.stopTitleBlink();
        this$0.trackInfoTitle = val$item.title;
        if (trackmetadata != null) {
            this$0.trackInfoArtist = trackmetadata.artist;
            this$0.trackInfoAlbum = trackmetadata.album;
            this$0.trackInfoYear = trackmetadata.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        // Called only after every field is set, so the update sees the complete set.
        this$0.updateTrackViews();
        this$0.showingTrackInfo = true;
        this$0.startRefreshAnimation();
        this$0.showDialog(2);
		return;
    }

}
