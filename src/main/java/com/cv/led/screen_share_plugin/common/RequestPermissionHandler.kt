/*
 * Turns the system's permission answer into a PermissionResult reply for a waiting Flutter call.
 */
package com.cv.led.screen_share_plugin.common

import com.cv.led.screen_share_plugin.Protos.PermissionResult
import com.cv.led.screen_share_plugin.Protos.PermissionState
import com.cv.led.screen_share_plugin.Utils

import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry

class RequestPermissionHandler(private val result: MethodChannel.Result?) : PluginRegistry.RequestPermissionsResultListener {
    /**
     * requestCode is not checked. The state is GRANTED only when every entry is granted, an empty
     * array counts as DENIED, and true is always returned.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray): Boolean {
        val state = PermissionResult.newBuilder()
        if (Utils.verifyPermissions(grantResults)) {
            state.setState(PermissionState.PERMISSION_GRANTED)
            result?.success(state.build().toByteArray())
        } else {
            state.setState(PermissionState.PERMISSION_DENIED)
            result?.success(state.build().toByteArray())
        }
        return true
    }
}
