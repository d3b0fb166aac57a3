package com.evrebex.maxhub.screensharesdk.media;

/**
 * Why a media cast ended, as MediaCastManagerListener.onExit reports it.
 */
public enum MediaExitReason {
    /**
     * The media played to its end.
     */
    EXIT_REASON_END,
    /**
     * The playback was stopped before its end.
     */
    EXIT_REASON_INTERRUPT
}
