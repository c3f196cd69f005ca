/*
 * Holds the figures StreamInfoTask parses. The numbers start at 0 and the title at the empty
 * string, which is all the shared empty instance carries.
 */
package com.Tortera.hindiasongs;

/**
 * The figures of a SHOUTcast v1 status page. A non-zero status means the stream is online.
 */
public class TrackInfo {

    private static final TrackInfo EMPTY = new TrackInfo();

    public int status, currentListeners, uniqueListeners, peakListeners, maxListeners, bitrate;
    /**
     * Package-private, so StreamInfoTask can set it while other code reads it through
     * getStreamTitle.
     */
    String streamTitle = "";

    public String getStreamTitle() {
        return streamTitle;
    }

    /**
     * The one shared instance that stands for "no stream info"; callers compare by reference.
     */
    public static TrackInfo empty() {
        return EMPTY;
    }
}
