package com.evrebex.maxhub.screensharesdk.media;

/**
 * Play state of a media or photo cast on the board.
 */
public enum MediaStatus {
    IDLE,
    PLAYING,
    PAUSE,
    /**
     * The board finished or left the playback.
     */
    END
}
