/*
 * Delivers a finished metadata lookup to the Audio275790 screen: it clears the pending lookup,
 * closes the progress dialog, fills the track info fields from the item and the metadata, then
 * redraws and opens the info dialog.
 */
package com.evnotro.nickyjamnewsongs;

final class Audio275790_InfoLoadedCallback implements InfoCallback {
    final Audio275790 outer;
    final AudioItem item;

    Audio275790_InfoLoadedCallback(Audio275790 audio, AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void onResult(TrackMetadata metadata) {
        outer.pendingTask = null;
        outer.pendingItem = null;
        outer.removeDialog(Audio275790.GETTING_TRACK_INFO_DIALOG);
        outer.hideTimeBlink();
        outer.trackInfoTitle = item.title;
        // A null reply still opens the dialog, with artist, album and year set to empty strings.
        if (metadata != null) {
            outer.trackInfoArtist = metadata.artist;
            outer.trackInfoAlbum = metadata.album;
            outer.trackInfoYear = metadata.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackViews();
        outer.showingTrackInfo = true;
        outer.startRefreshAnimation();
        outer.showDialog(Audio275790.SHOWING_TRACK_INFO_DIALOG);
    }
}
