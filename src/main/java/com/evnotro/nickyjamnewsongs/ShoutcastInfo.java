package com.evnotro.nickyjamnewsongs;

/**
 * Status of a Shoutcast stream, as read from the server's 7.html page.
 */
public class ShoutcastInfo {

    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    /** 0 = stream offline, anything else = online. */
    public final int serverStatus;
    public final int currentListeners;
    public final int uniqueListeners;
    public final int peakListeners;
    public final int maxListeners;
    /** kbps */
    public final int bitrate;
    private final String songTitle;

    ShoutcastInfo(int currentListeners, int serverStatus, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.serverStatus = serverStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle != null ? songTitle : "";
    }

    /** The shared "no data" instance; callers compare with it by reference. */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    /** The song on air; "" when none. */
    public String getSongTitle() {
        return songTitle;
    }
}
