package com.evnotro.nickyjamnewsongs;

/**
 * How the audio screens play their tracks. Stored by name in the default shared preferences
 * (see PodcastPreferences).
 */
public enum PlayerType {
    STREAM
}
