/*
 * Holds the player's playback-state enum; the class cannot be instantiated.
 */
package com.Prisanex.Bullsavia;

/**
 * The audio player's states, as its service broadcasts them.
 */
public final class AudioPlayer {
    private AudioPlayer() {
    }

    public enum PlaybackState {
        Paused
    }
}
