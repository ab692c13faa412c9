package com.evnotro.nickyjamnewsongs;

/**
 * Receives the tags of an asset or file track from AssetMetadataTask or LocalMetadataTask.
 */
public interface InfoCallback {
    /** @param metadata the tags, or null when the track has none (or could not be read) */
    void onResult(TrackMetadata metadata);
}
