package com.evrebex.maxhub.screensharesdk;

/**
 * Overall state of the SDK as ScreenShare.getStatus reports it.
 */
public enum ScreenShareStatus {
    IDLE,
    CONNECTING,
    CONNECTED,
    /**
     * The board accepted a mirror request and the capture is being set up.
     */
    PREPARE_MIRROR,
    SCREEN_MIRRORING,
    CAMERA_MIRRORING
}
