/*
 * Handles the REQ_CAMERA_PERMISSION result by sending "PERMISSION_GRANTED" or
 * "PERMISSION_NOT_GRANTED" to the sink given at construction. Any other request code returns
 * false.
 */
package com.cv.led.screen_share_plugin.qrcode

import android.content.pm.PackageManager
import com.cv.led.screen_share_plugin.REQ_CAMERA_PERMISSION
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.PluginRegistry

class RequestCameraPermissionHandler(private val sink: EventChannel.EventSink?) : PluginRegistry.RequestPermissionsResultListener {
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray): Boolean {
        if (requestCode != REQ_CAMERA_PERMISSION) {
            return false
        }
        if (verifyPermissions(grantResults)) {
            sink?.success("PERMISSION_GRANTED")
        } else {
            sink?.success("PERMISSION_NOT_GRANTED")
        }
        return true
    }

    /**
     * Counts as granted only if the array is non-empty and every entry is PERMISSION_GRANTED. An
     * empty array, which Android may deliver when the request is interrupted, counts as denied.
     */
    private fun verifyPermissions(grantResults: IntArray?): Boolean {
        if (null == grantResults){
            return false
        }
        if (grantResults.isEmpty()) {
            return false
        }
        for (result in grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false
            }
        }
        return true
    }
}
