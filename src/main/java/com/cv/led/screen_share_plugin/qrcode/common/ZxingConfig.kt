package com.cv.led.screen_share_plugin.qrcode.common

import java.io.Serializable

/**
 * Scan settings handed to CaptureActivity in the intent extra "zxingConfig".
 */
class ZxingConfig : Serializable {
    /**
     * true: the whole preview frame is decoded; false: only the centred square of it.
     */
    private var fullScreenScan = true

    fun isFullScreenScan(): Boolean = fullScreenScan

    fun setFullScreenScan(fullScreenScan: Boolean) {
        this.fullScreenScan = fullScreenScan
    }
}
