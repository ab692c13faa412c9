/*
 * Shows track info without any lookup, using only the item's own fields, and writes them into the
 * activity's shared trackInfo fields before the dialog opens.
 */
package com.evnotro.nickyjamnewsongs;

/**
 * Shows the item's title and description with artist, album, year and shoutcast cleared, then
 * opens dialog 2.
 */
final class Audio275800_ShowInfoTask implements Runnable {
    final Audio275800 outer;
    final AudioItem item;

    Audio275800_ShowInfoTask(Audio275800 activity, AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(Audio275800.DIALOG_GETTING_TRACK_INFO);
        outer.stopTimeBlinking();
        outer.startRefreshAnimation();
        outer.trackInfoTitle = item.title;
        // These are blanked rather than skipped, so values left by an earlier track never show
        // beside this item's title.
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackViews();
        outer.showingTrackInfo = true;
        outer.showDialog(Audio275800.DIALOG_TRACK_INFO);
    }
}
