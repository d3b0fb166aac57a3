package com.evrebex.maxhub.screensharesdk.status;

/**
 * State of a mirror manager (screen or camera).
 */
public enum MirrorStatus {
    IDLE,
    /**
     * The board accepted the request and the capture is being set up.
     */
    PREPARE_MIRROR,
    SCREEN_MIRRORING,
    CAMERA_MIRRORING,
    /**
     * The last start failed.
     */
    FAIL,
    /**
     * The board ended the mirror.
     */
    SERVER_EXIT
}
