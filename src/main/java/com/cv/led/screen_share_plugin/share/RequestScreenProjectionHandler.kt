/*
 * Handles the result of the system screen-capture permission prompt: a granted result goes to the
 * mirror manager to start mirroring, while a cancel or missing data is reported to Flutter as a
 * MIRROR_ERROR protobuf message over the event sink.
 */
package com.cv.led.screen_share_plugin.share

import android.app.Activity
import android.content.Intent
import android.media.projection.MediaProjectionManager

import com.cv.led.screen_share_plugin.Protos
import com.cv.led.screen_share_plugin.R
import com.cv.led.screen_share_plugin.ScreenSharePluginApplication
import com.evrebex.maxhub.screensharesdk.ScreenMirrorManager

import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.PluginRegistry

/**
 * Verify if the user allows screen projection
 **/
class RequestScreenProjectionHandler(
    private val eventSink: EventChannel.EventSink?,
    private val mediaProjectionManager: MediaProjectionManager,
    private val mirrorManager: ScreenMirrorManager
) : PluginRegistry.ActivityResultListener {
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (resultCode == Activity.RESULT_CANCELED || data == null) {
            val mirrorInfoBuilder = Protos.MirrorInfo.newBuilder()
                .setStatus(Protos.MirrorStatus.MIRROR_ERROR)
                .setRawMessage(ScreenSharePluginApplication.context?.getString(R.string.mirror_permission_error))
            // Sent as serialized protobuf bytes; nothing is sent when the sink is null.
            eventSink?.success(mirrorInfoBuilder.build().toByteArray())
        } else {
            mirrorManager.startScreenMirror(
                ScreenSharePluginApplication.context,
                resultCode,
                data
            )
        }
        // Returning true reports the result as handled to the Flutter activity binding.
        return true
    }
}
