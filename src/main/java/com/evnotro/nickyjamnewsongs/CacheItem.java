package com.evnotro.nickyjamnewsongs;

/**
 * What the audio cache knows about one track uri.
 */
public class CacheItem {

    /**
     * Download or playback state of one cached uri. The names are stored in the cache files and
     * broadcast as the STATUS extra, so they must not change.
     */
    public enum CacheState {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        READY,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    public CacheState state = CacheState.NONE;
    /**
     * Name of the cached file inside the cache directory; empty when none was given.
     */
    public String fileName = "";
    /**
     * True while the file is on disk.
     */
    public boolean cached;
    /**
     * Saved playback position in milliseconds.
     */
    public int progress;

    /**
     * Returned when there is no map to ask, so callers can read the fields.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
