/*
 * Only nests PlaybackState, whose constant names, such as "Paused", are what broadcasts carry.
 */
package us.belberen.westernsaharamaps;

/**
 * The audio player's states, as its broadcasts name them.
 */
public class AudioService {
    public enum PlaybackState {
        Playing, Preparing, Stopped, Paused
    }
}
