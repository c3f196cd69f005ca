/*
 * A single playback mode, so code reading the extra's ordinal only ever sees 0.
 */
package com.Tortera.hindiasongs;

/**
 * How the screens play audio. Its ordinal travels as the PLAYER_TYPE extra (0 = STREAM).
 */
public enum PlayerType {
    STREAM
}
