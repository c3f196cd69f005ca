/*
 * Holds the download state, pin flag, file path and resume position of one cached track; a new
 * item is NONE and unpinned, with an empty path and position 0.
 */
package com.Tortera.hindiasongs;

/**
 * One entry of an audio cache map. The fields are volatile because tasks read them off the UI
 * thread.
 */
public class CacheItem
{
    public enum CacheState
    {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public volatile CacheState state = CacheState.NONE;
    /** Set once the file is downloaded, cleared after it is deleted. */
    public volatile boolean pinned;
    /** Path of the cached file, or "" when there is none. */
    public volatile String fileName = "";
    /** Resume position in ms. */
    public volatile int progress;

    static CacheItem empty()
    {
        // A fresh instance on each call, so callers may change it.
        return new CacheItem();
    }
}
