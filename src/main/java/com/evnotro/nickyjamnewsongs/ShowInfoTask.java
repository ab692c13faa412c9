/*
 * Shows track info for an item without any lookup: it closes the progress dialog, takes title and
 * description from the item, blanks artist, album, year and shoutcast, refreshes views and opens
 * the info dialog.
 */
package com.evnotro.nickyjamnewsongs;

final class ShowInfoTask implements Runnable {
    final Audio275835 audio;
    final AudioItem item;

    ShowInfoTask(Audio275835 activity, AudioItem audioItem) {
        audio = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        // dismiss the track info progress dialog
        audio.removeDialog(3);
        audio.stopBlinking();
        audio.updateProgressAction();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackViews();
        audio.showingTrackInfo = true;
        // show the track info dialog
        audio.showDialog(2);
    }
}
