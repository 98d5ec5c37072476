package com.torvalin.laguilir7offline;

/**
 * One entry of the download cache: whether a complete local copy exists, its file name in the
 * cache folder, the item's download or playback status and its playback progress.
 */
public class CacheItem {
    public enum Status { NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED }

    public boolean complete;
    public Status status = Status.NONE;
    public String localFile;
    public int progress;

    /**
     * A fresh entry: not complete, status NONE, no local file, progress 0.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
