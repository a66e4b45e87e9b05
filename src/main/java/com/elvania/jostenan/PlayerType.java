package com.elvania.jostenan;

/**
 * How the player gets its tracks. Streaming from the track's source is the only type.
 */
public enum PlayerType {
    /**
     * The only value, so every player streams.
     */
    STREAM
}
