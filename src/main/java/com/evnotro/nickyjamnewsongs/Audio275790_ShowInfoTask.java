/*
 * Opens the Audio275790 track info dialog from the item alone, with no lookup: after closing the
 * progress dialog it fills title and description from the item, blanks artist, album, year and
 * stream fields, and redraws before showing the dialog.
 */
package com.evnotro.nickyjamnewsongs;

final class Audio275790_ShowInfoTask implements Runnable {
    final Audio275790 outer;
    final AudioItem item;

    Audio275790_ShowInfoTask(Audio275790 audio, AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        // Same result as a null metadata reply in onResult, except startRefreshAnimation runs
        // before the fields are set.
        outer.removeDialog(Audio275790.GETTING_TRACK_INFO_DIALOG);
        outer.hideTimeBlink();
        outer.startRefreshAnimation();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackViews();
        outer.showingTrackInfo = true;
        outer.showDialog(Audio275790.SHOWING_TRACK_INFO_DIALOG);
    }
}
