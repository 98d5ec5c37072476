package com.torvalin.laguilir7offline;

/**
 * What a track info task found: the SHOUTcast server statistics of a live stream, or the title
 * and bitrate of a file. The screen compares results with {@link #empty()} by reference.
 */
public class StreamMetadata {
    private static final StreamMetadata EMPTY = new StreamMetadata();

    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    public String songTitle;

    /** The one shared "nothing found" instance. */
    static StreamMetadata empty() {
        return EMPTY;
    }

    /**
     * Never null, so callers can show or compare the title without a check.
     */
    String getSongTitle() {
        return songTitle != null ? songTitle : "";
    }
}
