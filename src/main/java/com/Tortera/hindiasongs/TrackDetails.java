/*
 * A plain mutable holder; each field stays null until a lookup sets it.
 */
package com.Tortera.hindiasongs;

/**
 * The artist, album and year read from a track's metadata.
 */
public class TrackDetails {

    public String artist, album, year;
}
