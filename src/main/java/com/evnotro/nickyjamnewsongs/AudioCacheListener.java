package com.evnotro.nickyjamnewsongs;

/**
 * Changes made to the audio cache of a playlist, keyed by track uri.
 */
public interface AudioCacheListener {

    void setStatus(String file, CacheItem.CacheState status);

    void setProgress(String file, int progress);

    void setFlag(String file, boolean flag);

    interface AudioCacheStatusListener {
        void onStatusChanged(String file, CacheItem.CacheState state);
    }
}
