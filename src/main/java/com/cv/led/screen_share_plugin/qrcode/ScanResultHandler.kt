/*
 * Turns the scanner activity's result into a protobuf ScanResult and sends its bytes as the
 * success value of the pending method call.
 */
package com.cv.led.screen_share_plugin.qrcode

import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.content.Intent
import com.cv.led.screen_share_plugin.Protos
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry

class ScanResultHandler (private val result: MethodChannel.Result):PluginRegistry.ActivityResultListener {
    /**
     * The request code is not checked, so this handler claims every activity result it is given.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        val scanBuilder =
                Protos.ScanResult.newBuilder()
        // For example, RESULT_OK with codedContent "abc" gives BARCODE/"abc", and RESULT_OK
        // without that extra gives BARCODE/"unknown". RESULT_CANCELED gives CANCELLED/"cancel",
        // and any other code gives ERROR/"unknown".
        when (resultCode) {
            RESULT_OK -> {
                var contents = data?.getStringExtra("codedContent") ?: "unknown"
                scanBuilder.setType(Protos.ResultType.BARCODE)
                scanBuilder.setRawContent(contents)
            }
            RESULT_CANCELED -> {
                scanBuilder.setType(Protos.ResultType.CANCELLED)
                scanBuilder.setRawContent("cancel")
            }
            else -> {
                scanBuilder.setType(Protos.ResultType.ERROR)
                scanBuilder.setRawContent("unknown")
            }
        }

        result.success(scanBuilder.build().toByteArray())
        return true
    }

}
