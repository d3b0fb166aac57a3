/*
 * Serves the common method channel: opening a web page, opening this app's settings page, sending
 * the task to the background and asking for runtime permissions. Every reply is a protobuf message
 * sent as bytes through result.success, so a failure appears as a status inside the message rather
 * than as a channel error. Permission calls check the attached activity's grants first and answer
 * at once when all are held. Otherwise a RequestPermissionHandler is registered under
 * REQ_PERMISSION, the system request is made, and that handler answers later.
 */
package com.cv.led.screen_share_plugin.common

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.cv.led.screen_share_plugin.FlutterInvoke
import com.cv.led.screen_share_plugin.Protos.InvokeMethodStatus
import com.cv.led.screen_share_plugin.Protos.InvokeResult
import com.cv.led.screen_share_plugin.Protos.PermissionResult
import com.cv.led.screen_share_plugin.Protos.PermissionState
import com.cv.led.screen_share_plugin.REQ_PERMISSION
import com.cv.led.screen_share_plugin.ScreenSharePluginApplication
import com.cv.led.screen_share_plugin.life.FlutterActivityOfLife
import com.cv.led.screen_share_plugin.webpage.WebActivity
import com.evrebex.maxhub.screensharesdk.common.utils.RLog

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class CommonFlutterActivityOfLife : FlutterActivityOfLife() {

    /**
     * There are no event channels; only the single method channel below is served.
     */
    override fun eventSinkPathList(): ArrayList<String>? {
        return null
    }

    override fun methodChannelPathList(): ArrayList<String> {
        return arrayListOf(PLUGIN_COMMON_CHANNEL_PATH)
    }

    override fun getFlutterInvokeClass(): Class<*> {
        return CommonFlutterActivityOfLife::class.java
    }

    @FlutterInvoke
    fun openWebView(call: MethodCall, result: MethodChannel.Result) {
        // A missing key_url argument leaves the status at INVOKE_ERROR and starts nothing.
        val url = call.argument<String>(KEY_URL)
        RLog.d("openWebView $url")
        var status = InvokeMethodStatus.INVOKE_ERROR
        if (url != null) {
            // The activity is started from the application context, which is why
            // FLAG_ACTIVITY_NEW_TASK is set. The URL travels under the same KEY_URL name so the
            // receiving activity can read it.
            val intent = Intent(ScreenSharePluginApplication.context, WebActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.putExtra(KEY_URL, url)
            ScreenSharePluginApplication.context!!.startActivity(intent)
            status = InvokeMethodStatus.INVOKE_SUCCESS
        }
        val builder = InvokeResult.newBuilder()
                .setStatus(status)
                .setRawMessage("")
        val invokeResult = builder.build().toByteArray()
        result.success(invokeResult)
    }

    @FlutterInvoke
    fun gotoDetailsSettings(call: MethodCall, result: MethodChannel.Result) {
        // Always replies INVOKE_SUCCESS. The URI has the form package:<this package name>.
        val intent = Intent()
        intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
        val uri = Uri.fromParts("package", ScreenSharePluginApplication.context!!.packageName, null)
        intent.data = uri
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        ScreenSharePluginApplication.context!!.startActivity(intent)
        result.success(InvokeResult.newBuilder().setStatus(InvokeMethodStatus.INVOKE_SUCCESS)
                .setRawMessage("").build().toByteArray())
    }

    @FlutterInvoke
    fun backDesktop(call: MethodCall, result: MethodChannel.Result) {
        var status = InvokeMethodStatus.INVOKE_ERROR
        // Without an attached activity the call answers INVOKE_ERROR. moveTaskToBack(true) sends
        // the whole task back even when this activity is not its root.
        if (activityPluginBinding?.activity != null) {
            status = InvokeMethodStatus.INVOKE_SUCCESS
            activityPluginBinding?.activity?.moveTaskToBack(true)
        }
        val builder = InvokeResult.newBuilder()
                .setStatus(status)
                .setRawMessage("requestRemoteControl")
        val invokeResult = builder.build().toByteArray()
        result.success(invokeResult)
    }

    @FlutterInvoke
    fun requestStoragePermission(call: MethodCall, result: MethodChannel.Result) {
        // Both storage permissions are asked for in one request and answered with a single state.
        val permissions = arrayOf(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
        )
        checkAndRequestPermission(permissions, result)
    }

    @FlutterInvoke
    fun requestPermissions(call: MethodCall, result: MethodChannel.Result) {
        val permissionList = call.argument<ArrayList<String>>(KEY_PERMISSIONS)
        // A missing key_permissions list answers PERMISSION_DENIED without showing any prompt.
        if (permissionList == null) {
            val state = PermissionResult.newBuilder()
                    .setState(PermissionState.PERMISSION_DENIED)
            result.success(state.build().toByteArray())
            return
        }
        checkAndRequestPermission(permissionList.toTypedArray(), result)
    }

    /**
     * An empty permissions array passes the check with no iterations and is answered
     * PERMISSION_GRANTED at once. With a null result, no reply is sent on either path.
     */
    private fun checkAndRequestPermission(permissions: Array<String>, result: MethodChannel.Result? = null) {
        if (checkPermissions(permissions)) {
            val state = PermissionResult.newBuilder()
                    .setState(PermissionState.PERMISSION_GRANTED)
            result?.success(state.build().toByteArray())
            return
        }
        // The handler is passed on with the same REQ_PERMISSION code that the request below uses.
        // activityPluginBinding!! throws when no activity is attached.
        addPermissionsListen(REQ_PERMISSION, RequestPermissionHandler(result))
        ActivityCompat.requestPermissions(activityPluginBinding!!.activity, permissions, REQ_PERMISSION)
    }


    /**
     * 检测应用是否拥有权限
     */
    private fun checkPermissions(permissions: Array<String>): Boolean {
        // Stops at the first permission not granted, so the whole set counts as missing if any one
        // is.
        for (permission: String in permissions) {
            val permissionResult = ContextCompat.checkSelfPermission(activityPluginBinding!!.activity, permission)
            if (permissionResult != PackageManager.PERMISSION_GRANTED) {
                return false
            }
        }
        return true
    }

    companion object {
        private val TAG = CommonFlutterActivityOfLife::class.java.simpleName

        private const val KEY_PERMISSIONS = "key_permissions"
        const val KEY_URL = "key_url"
        private const val PLUGIN_COMMON_CHANNEL_PATH = "io.flutter.plugin/screen_share/common"
    }
}
