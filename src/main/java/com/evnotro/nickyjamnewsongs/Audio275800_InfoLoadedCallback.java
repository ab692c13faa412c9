/*
 * Delivers a finished metadata lookup to the Audio275800 screen: it closes the progress dialog,
 * stops the time blink, fills the track info fields from the item and the metadata, and then
 * redraws and opens the track info dialog.
 */
package com.evnotro.nickyjamnewsongs;

final class Audio275800_InfoLoadedCallback implements InfoCallback {
    final Audio275800 outer;
    final AudioItem item;

    Audio275800_InfoLoadedCallback(Audio275800 activity, AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void onResult(TrackMetadata metadata) {
        outer.removeDialog(Audio275800.DIALOG_GETTING_TRACK_INFO);
        outer.stopTimeBlinking();
        outer.trackInfoTitle = item.title;
        // A null reply still opens the dialog, with artist, album and year left blank.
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
        outer.showDialog(Audio275800.DIALOG_TRACK_INFO);
		return;
    }

}
