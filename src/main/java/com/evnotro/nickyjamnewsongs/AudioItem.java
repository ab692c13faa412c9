package com.evnotro.nickyjamnewsongs;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. The uri is an asset file name (in the playlist's folder) for ASSET
 * tracks and an http URL for the others; it is also the key of the track in the audio cache.
 */
public class AudioItem implements Parcelable {

    /**
     * Kind of track, from the words of a screen's track types array: "asset", "remote", "live"
     * and "m3u".
     */
    public enum TrackType {
        ASSET, REMOTE, LIVE_STREAM, M3U;

        /**
         * A live (Shoutcast) stream: it can't be downloaded or set as a ringtone, and its track
         * info comes from the stream's status page.
         */
        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /**
         * The constant for a word of a track types array: "remote", "live" and "m3u" name their
         * kinds, and any other word (normally "asset") gives ASSET.
         */
        public static TrackType fromWord(String word) {
            if ("remote".equals(word)) {
                return REMOTE;
            } else if ("live".equals(word)) {
                return LIVE_STREAM;
            } else if ("m3u".equals(word)) {
                return M3U;
            }
            return ASSET;
        }
    }

    private static final AudioItem EMPTY = new AudioItem(null, null, null, null);

    public String uri;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public String genre;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * The shared "no item": it has no uri and no type, so it matches no playlist row.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /**
     * Played from an http URL: a remote file or a live stream.
     */
    public boolean isRemote() {
        return type == TrackType.REMOTE || type == TrackType.LIVE_STREAM;
    }

    /**
     * Can be downloaded into the audio cache: remote files only.
     */
    public boolean isDownloadable() {
        return type == TrackType.REMOTE;
    }

    /**
     * Same track: same uri, type and title. The empty item matches nothing.
     */
    public boolean matches(AudioItem other) {
        return other != null && uri != null && uri.equals(other.uri) && type == other.type
                && TextUtils.equals(title, other.title);
    }

    /**
     * Null-safe: two nulls are equal, a null and an item are not.
     */
    public static boolean areEqual(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.matches(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        dest.writeString(genre);
        dest.writeString(type != null ? type.name() : null);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.genre = in.readString();
            String type = in.readString();
            item.type = type != null ? TrackType.valueOf(type) : null;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
