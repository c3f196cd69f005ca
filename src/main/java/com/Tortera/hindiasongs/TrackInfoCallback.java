/*
 * One-method callback; implementations must handle the null that signals failure.
 */
package com.Tortera.hindiasongs;

/**
 * Receives a file or asset lookup's result on the main thread; null when it failed.
 */
public interface TrackInfoCallback {
    void onTrackDetails(TrackDetails details);
}
