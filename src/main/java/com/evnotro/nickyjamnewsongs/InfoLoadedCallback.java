/*
 * Takes a metadata lookup result for one item and fills the activity's track-info fields, then
 * refreshes views and opens the info dialog. Title and description come from the item; artist,
 * album and year come from metadata, or become empty strings when it is null.
 */
package com.evnotro.nickyjamnewsongs;

final class InfoLoadedCallback implements InfoCallback {
    final AudioItem item;
    final Audio275835 audio;

    InfoLoadedCallback(Audio275835 activity, AudioItem audioItem) {
        audio = activity;
        item = audioItem;
    }

    @Override
    public final void onResult(final TrackMetadata metadata) {
        // dismiss the track info progress dialog
        audio.removeDialog(3);
        audio.stopBlinking();
        audio.trackInfoTitle = item.title;
        if(metadata != null)
        {
            audio.trackInfoArtist = metadata.artist;
            audio.trackInfoAlbum = metadata.album;
            audio.trackInfoYear = metadata.year;
        }
        else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // Always cleared, since this result has no shoutcast data.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackViews();
        audio.showingTrackInfo = true;
        audio.updateProgressAction();
        // show the track info dialog
        audio.showDialog(2);
    }
}
