/*
 * Serves QR scanning to Dart over one method channel and reports camera permission outcomes over
 * one event channel. getFlutterInvokeClass hands the base class this class, whose @FlutterInvoke
 * methods each take a MethodCall and a Result. scan registers a ScanResultHandler under
 * REQ_START_SCAN and then launches CaptureActivity, so Dart gets its reply later from that
 * handler. requestCameraPermission registers a RequestCameraPermissionHandler that later pushes
 * the grant outcome to the qrcode event sink.
 */
package com.cv.led.screen_share_plugin.qrcode

import android.content.Intent
import android.content.pm.PackageManager
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.cv.led.screen_share_plugin.FlutterInvoke
import com.cv.led.screen_share_plugin.Protos
import com.cv.led.screen_share_plugin.REQ_CAMERA_PERMISSION
import com.cv.led.screen_share_plugin.REQ_START_SCAN
import com.cv.led.screen_share_plugin.life.FlutterActivityOfLife
import com.cv.led.screen_share_plugin.qrcode.android.CaptureActivity
import com.cv.led.screen_share_plugin.qrcode.common.ZxingConfig
import com.evrebex.maxhub.screensharesdk.common.utils.RLog
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class QrCodeFlutterActivityOfLife : FlutterActivityOfLife() {
    companion object {
        private const val TAG = "QrCodeFlutterActivityOfLife"
        //扫码交互
        private const val PLUGIN_QR_CODE_CHANNEL_PATH = "io.flutter.plugin/screen_share/qrcode"
        private const val PLUGIN_QR_CODE_EVENT_PATH = "io.flutter.plugin/screen_share/qrcode/events"
    }

    override fun getFlutterInvokeClass(): Class<*> {
        return this.javaClass
    }

    override fun methodChannelPathList(): ArrayList<String> {
        return arrayListOf(PLUGIN_QR_CODE_CHANNEL_PATH)
    }

    override fun eventSinkPathList(): ArrayList<String> {
        return arrayListOf(PLUGIN_QR_CODE_EVENT_PATH)
    }

    /**
     * Returns true only when a permission dialog was requested. It returns false both when no
     * activity is attached and when the camera is already granted.
     */
    private fun requestCameraAccessIfNecessary(sink: EventChannel.EventSink?): Boolean {
        if (activityPluginBinding?.activity == null) {
            Log.d(TAG,
                    "Could not launch BarcodeScannerActivity because the plugin is not attached to any activity"
            )
            return false
        }

        // The listener is added before the grant check, so it is registered even when no dialog
        // follows.
        addPermissionsListen(
                REQ_CAMERA_PERMISSION,
                RequestCameraPermissionHandler(sink)
        )
        val permissions = arrayOf("android.permission.CAMERA")

        if (ContextCompat.checkSelfPermission(
                        activityPluginBinding!!.activity,
                        "android.permission.CAMERA"
                ) == PackageManager.PERMISSION_GRANTED
        ) {
            return false
        }
        ActivityCompat.requestPermissions(
                activityPluginBinding!!.activity,
                permissions,
                REQ_CAMERA_PERMISSION
        )

        return true
    }


    @FlutterInvoke
    fun scan(call: MethodCall, result: MethodChannel.Result) {
        // Even without an activity the Dart caller gets a reply: an ERROR ScanResult with raw
        // content "unknown", sent as protobuf bytes.
        if (activityPluginBinding?.activity == null) {
            RLog.d(TAG,
                    "Could not launch BarcodeScannerActivity because the plugin is not attached to any activity"
            )
            result.success(Protos.ScanResult.newBuilder().setType(Protos.ResultType.ERROR)
                    .setRawContent("unknown").build().toByteArray())
            return
        }
        // The listener has to be registered before startActivityForResult so that the
        // REQ_START_SCAN result reaches the handler that completes this call's result.
        addActivityResultListen(
                REQ_START_SCAN,
                ScanResultHandler(result)
        )
        val intent = Intent(activityPluginBinding!!.activity, CaptureActivity::class.java)
        val config = ZxingConfig()
        config.setFullScreenScan(false)
        intent.putExtra("zxingConfig", config)
        activityPluginBinding!!.activity.startActivityForResult(intent, REQ_START_SCAN)
    }

    @FlutterInvoke
    fun requestCameraPermission(call: MethodCall, result: MethodChannel.Result) {
        // The boolean sent to Dart only says whether a dialog was shown. The actual grant arrives
        // later as a string on the events channel.
        result.success(
                requestCameraAccessIfNecessary(
                        getEventSink(
                                PLUGIN_QR_CODE_EVENT_PATH
                        )
                )
        )
    }
}
