package com.evnotro.nickyjamnewsongs;

/**
 * Audio cache settings. They take no Context, so they are plain static state.
 */
public class CacheSettings {

    static volatile boolean cacheAudio = true;
    static volatile boolean autoDownload = false;

    /**
     * Downloads into the cache are allowed, and cached files count as present.
     */
    public static boolean canCacheAudio() {
        return cacheAudio;
    }

    /**
     * QUEUED items are queued again when the screens sync their rows.
     */
    public static boolean isAutoDownloadEnabled() {
        return autoDownload;
    }
}
