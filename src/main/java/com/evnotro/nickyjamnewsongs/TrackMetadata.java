package com.evnotro.nickyjamnewsongs;

/**
 * Tags read from an audio file; a field is null when the file has no such tag.
 */
public class TrackMetadata {
    public String title;
    public String artist;
    public String album;
    public String year;
}
