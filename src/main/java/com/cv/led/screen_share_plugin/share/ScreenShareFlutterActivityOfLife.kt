/*
 * Connects Flutter to a screen-sharing SDK. Flutter method calls come in on one method channel and
 * reach the @FlutterInvoke methods, which either reply at once with an encoded InvokeResult or
 * pass ScreenSharePoxy a callback that replies later with a ConnectResult. Every reply and event
 * is a protobuf message sent as bytes. While attached to an engine, two lazily built listeners
 * forward SDK connection and mirroring events to the connect and mirror event channels through
 * ScreenSharePoxy.runOnUiThread. Starting a mirror first asks the system for screen-capture
 * consent, and the outcome goes to RequestScreenProjectionHandler through an activity-result
 * listener registered under REQ_SCREEN_PROJECTION.
 */
package com.cv.led.screen_share_plugin.share

import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjectionManager

import com.cv.led.screen_share_plugin.FlutterInvoke
import com.cv.led.screen_share_plugin.Protos
import com.cv.led.screen_share_plugin.Protos.ConnectResult
import com.cv.led.screen_share_plugin.Protos.ConnectStatus
import com.cv.led.screen_share_plugin.Protos.InvokeMethodStatus
import com.cv.led.screen_share_plugin.Protos.InvokeResult
import com.cv.led.screen_share_plugin.Protos.MirrorInfo
import com.cv.led.screen_share_plugin.Protos.MirrorStatus
import com.cv.led.screen_share_plugin.Protos.ScreenShareInfo
import com.cv.led.screen_share_plugin.REQ_SCREEN_PROJECTION
import com.cv.led.screen_share_plugin.life.FlutterActivityOfLife
import com.evrebex.maxhub.screensharesdk.ConnectListener
import com.evrebex.maxhub.screensharesdk.MirrorManager
import com.evrebex.maxhub.screensharesdk.ScreenMirrorManager
import com.evrebex.maxhub.screensharesdk.ScreenShare
import com.evrebex.maxhub.screensharesdk.ScreenShareStatus
import com.evrebex.maxhub.screensharesdk.ServerConnectCallback
import com.evrebex.maxhub.screensharesdk.common.utils.RLog
import com.evrebex.maxhub.screensharesdk.connection.ConnectionInfo

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.util.concurrent.atomic.AtomicBoolean

class ScreenShareFlutterActivityOfLife : FlutterActivityOfLife() {


    /**
     * Hands the base class the runtime class of this object rather than a fixed class literal.
     */
    override fun getFlutterInvokeClass() = this::class.java

    override fun methodChannelPathList() = arrayListOf(
        PLUGIN_SHARE_CHANNEL_PATH,

        )

    /**
     * getEventSink is later asked for the connect and mirror sinks by these same constants, so
     * renaming one here and not there would leave that lookup without a match.
     */
    override fun eventSinkPathList() = arrayListOf<String>(
        PLUGIN_SHARE_CONNECT_EVENT,
        PLUGIN_SHARE_CONTROL_EVENT,
        PLUGIN_SHARE_MIRROR_EVENT
    )


    /**
     * The listeners are lazy vals, so attach and detach pass the very same instances, and each
     * removal matches the earlier add.
     */
    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        super.onAttachedToEngine(binding)

        ScreenSharePoxy.addConnectListener(disconnectListener);
        ScreenSharePoxy.addScreenMirrorListener(mirrorStatusListener)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        super.onDetachedFromEngine(binding)

        ScreenSharePoxy.removeConnectListener(disconnectListener);
        ScreenSharePoxy.removeScreenMirrorListener(mirrorStatusListener)

    }

    /**
     * When no activity is attached, this logs and returns, so no consent dialog opens and no
     * mirror event is sent for this request, even though startMirror has already replied with
     * success.
     */
    private fun applyProjectionPermission(
        eventSink: EventChannel.EventSink?,
        mirrorManager: ScreenMirrorManager
    ) {
        val activity = activityPluginBinding?.activity
        if (activity == null) {
            RLog.d(
                TAG,
                "Could not launch BarcodeScannerActivity because the plugin is not attached to any " +
                        "activity"
            )
            return
        }

        // The non-null assertion relies on the null check just above having passed.
        val mediaProjectionManager =
            activityPluginBinding!!.activity.application.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager

        // The result listener is registered before the capture intent starts, so the result for
        // REQ_SCREEN_PROJECTION reaches the handler. Both uses of it must match.
        addActivityResultListen(
            REQ_SCREEN_PROJECTION,
            RequestScreenProjectionHandler(eventSink, mediaProjectionManager, mirrorManager)
        )

        // The system shows its capture consent screen, and the user's answer comes back as an
        // activity result under REQ_SCREEN_PROJECTION.
        val permissionIntent = mediaProjectionManager.createScreenCaptureIntent()
        activityPluginBinding!!.activity.startActivityForResult(permissionIntent, REQ_SCREEN_PROJECTION)
    }

    @FlutterInvoke
    fun autoConnect(call: MethodCall, result: MethodChannel.Result) {
        ScreenSharePoxy.autoConnect(getConnectCallback(result))
    }

    @FlutterInvoke
    fun connect(call: MethodCall, result: MethodChannel.Result) {
        ScreenSharePoxy.connectPoxy(
            call.argument<String>(KEY_QRCODE_INFO),
            call.argument<Boolean>(KEY_IS_AP_PRIORITY) ?: true,
            getConnectCallback(result)
        )
    }

    @FlutterInvoke
    fun connectByAirCode(call: MethodCall, result: MethodChannel.Result) {
        ScreenSharePoxy.connectByAirCodePoxy(
            call.argument<String>(KEY_AIR_CODE),
            getConnectCallback(result)
        )
    }

    @FlutterInvoke
    fun disconnect(call: MethodCall, result: MethodChannel.Result) {
        result.success(
            InvokeResult.newBuilder()
                .setStatus(InvokeMethodStatus.INVOKE_SUCCESS)
                .setRawMessage("disconnect")
                .build()
                .toByteArray()
        )

        val screenShare = ScreenShare.getInstance()
        screenShare.disconnect()
    }

    @FlutterInvoke
    fun startMirror(call: MethodCall, result: MethodChannel.Result) {
        result.success(
            InvokeResult.newBuilder()
                .setStatus(InvokeMethodStatus.INVOKE_SUCCESS)
                .setRawMessage("startMirror")
                .build()
                .toByteArray()
        )
        val eventSink = getEventSink(PLUGIN_SHARE_MIRROR_EVENT)
        val screenShare = ScreenShare.getInstance()
        val mirrorManager = screenShare.screenMirrorManager

        applyProjectionPermission(eventSink, mirrorManager)
    }

    @FlutterInvoke
    fun stopMirror(call: MethodCall, result: MethodChannel.Result) {
        result.success(
            InvokeResult.newBuilder()
                .setStatus(InvokeMethodStatus.INVOKE_SUCCESS)
                .setRawMessage("stopMirror")
                .build()
                .toByteArray()
        )
        val screenShare = ScreenShare.getInstance()
        val mirrorManager = screenShare.screenMirrorManager
        mirrorManager.stopMirror()
    }

    @FlutterInvoke
    fun requestRemoteControl(call: MethodCall, result: MethodChannel.Result) {
        val screenShare = ScreenShare.getInstance()
        val code: InvokeMethodStatus
        code = if (ScreenShareStatus.CONNECTED != screenShare.status) {
            InvokeMethodStatus.INVOKE_NO_SUPPORT
        } else {
            when {
                activityPluginBinding?.activity != null -> {
                    val intent = Intent(
                        activityPluginBinding!!.activity,
                        ShareRemoteControlActivity::class.java
                    )
                    activityPluginBinding!!.activity.startActivity(intent)
                    InvokeMethodStatus.INVOKE_SUCCESS
                }
                else -> InvokeMethodStatus.INVOKE_ERROR
            }
        }

        result.success(
            InvokeResult.newBuilder()
                .setStatus(code)
                .setRawMessage("requestRemoteControl")
                .build()
                .toByteArray()
        )
    }

    @FlutterInvoke
    fun checkPin(call: MethodCall, result: MethodChannel.Result) {
        val screenShare = ScreenShare.getInstance()
        val connectManager = screenShare.connectManager

        result.success(connectManager?.checkPin(call.argument<String>(KEY_AIR_CODE)))
    }

    @FlutterInvoke
    fun isCanAutoConnect(call: MethodCall, result: MethodChannel.Result) {
        result.success(ScreenSharePoxy.isCanAutoConnect())
    }

    @FlutterInvoke
    fun getStatus(call: MethodCall, result: MethodChannel.Result) {
        val builder = ScreenShareInfo.newBuilder()
        val screenShare = ScreenShare.getInstance()
        when (screenShare.status) {
            ScreenShareStatus.IDLE -> {
                builder.status = Protos.ScreenShareStatus.IDLE
            }
            ScreenShareStatus.CONNECTING -> {
                builder.status = Protos.ScreenShareStatus.CONNECTING
            }
            ScreenShareStatus.CONNECTED -> {
                builder.status = Protos.ScreenShareStatus.CONNECTED
            }
            ScreenShareStatus.PREPARE_MIRROR -> {
                builder.status = Protos.ScreenShareStatus.PREPARE_MIRRORING
            }
            ScreenShareStatus.SCREEN_MIRRORING -> {
                builder.status = Protos.ScreenShareStatus.SCREEN_MIRRORING
            }
            ScreenShareStatus.CAMERA_MIRRORING -> {
                builder.status = Protos.ScreenShareStatus.CAMERA_MIRRORING
            }
            else -> {
                builder.status = Protos.ScreenShareStatus.IDLE
            }
        }

        result.success(builder.build().toByteArray())
    }

    @FlutterInvoke
    fun handleReceiverSSid(call: MethodCall, result: MethodChannel.Result) {
        result.success(
            InvokeResult.newBuilder()
                .setStatus(InvokeMethodStatus.INVOKE_SUCCESS)
                .setRawMessage("handleReceiverSSid")
                .build()
                .toByteArray()
        )
        ScreenSharePoxy.handleReceiverSSid(call.argument<String>(KEY_SSID))
    }

    companion object {
        /**
         * Stands in for null SDK strings and is the default for the message and code fields.
         */
        private const val EMPTY_MSG = ""

        /**
         * SharePlugin相关方法调用的channel
         * */
        private const val PLUGIN_SHARE_CHANNEL_PATH = "io.flutter.plugin/screen_share/share"

        /**
         * SharePlugin相关连接事件
         * */
        private const val PLUGIN_SHARE_CONNECT_EVENT =
            "io.flutter.plugin/screen_share/connect_event"


        /**
         * SharePlugin相关投屏事件
         * */
        private const val PLUGIN_SHARE_MIRROR_EVENT = "io.flutter.plugin/screen_share/mirror_event"

        /**
         * SharePlugin相关控制事件
         * */
        private const val PLUGIN_SHARE_CONTROL_EVENT =
            "io.flutter.plugin/screen_share/control_event"

        /**
         * SharePlugin日志TAG
         * */
        private const val TAG = "ScreenShareFlutterActivityOfLife"

        /**
         * These are argument names read through MethodCall.argument, which gives null for a name
         * Flutter did not send.
         */
        private const val KEY_QRCODE_INFO = "qrcodeInfo"
        private const val KEY_IS_AP_PRIORITY = "isApPriority"
        private const val KEY_AIR_CODE = "airCode"
        private const val KEY_SSID = "ssid"

        /**
         * Each call creates a new AtomicBoolean and builder, so the reply state belongs to one
         * Flutter call and is never shared between connection attempts. onSyncWifi is left empty,
         * so Wi-Fi sync does not reply.
         */
        private fun getConnectCallback(result: MethodChannel.Result): ServerConnectCallback {
            val alreadyReply = AtomicBoolean()

            val builder = ConnectResult.newBuilder()

            val connectCallback: ServerConnectCallback = object : ServerConnectCallback {
                override fun onSyncWifi(info: String?) {

                }

                // A null SSID is replaced by EMPTY_MSG, and the SSID becomes the rawMessage of a
                // CONNECT_SUCCESS reply.
                override fun onSuccess(ssid: String?) {
                    notifyResult(
                        alreadyReply,
                        builder,
                        result,
                        ConnectStatus.CONNECT_SUCCESS,
                        ssid ?: EMPTY_MSG
                    )
                }

                // The integer SDK code is sent as decimal text in rawCode; for example, code 3
                // gives "3".
                override fun onError(msg: String?, code: Int) {
                    notifyResult(
                        alreadyReply,
                        builder,
                        result,
                        ConnectStatus.CONNECT_ERROR,
                        msg ?: EMPTY_MSG,
                        code.toString()
                    )
                }
            }
            return connectCallback
        }

        /**
         * A MethodChannel.Result may be answered only once, so the flag lets only the first
         * callback through. For example, onSuccess("a") followed by onError("b", 1) produces a
         * single CONNECT_SUCCESS reply with rawMessage "a", and the error is dropped. The check
         * and the set both run inside the posted block.
         */
        private fun notifyResult(
            alreadyReply: AtomicBoolean,
            builder: ConnectResult.Builder,
            result: MethodChannel.Result,
            status: ConnectStatus,
            msg: String,
            code: String = EMPTY_MSG
        ) {
            ScreenSharePoxy.runOnUiThread {

                if (!alreadyReply.get()) {
                    alreadyReply.set(true)

                    // The builder is reused by the callback that owns it, so it is cleared before
                    // its fields are set.
                    builder.clear()
                    builder.status = status
                    builder.rawMessage = msg
                    builder.rawCode = code
                    result.success(builder.build().toByteArray())
                }
            }

        }
    }

    /**
     * getEventSink may return null when Flutter has no listener on the connect channel; the safe
     * call then drops the event.
     */
    private fun notifyConnectEvent(
        builder: ScreenShareInfo.Builder,
        status: Protos.ScreenShareStatus,
        msg: String = EMPTY_MSG,
        code: String = EMPTY_MSG
    ) {
        ScreenSharePoxy.runOnUiThread {

            // One builder serves every event of disconnectListener, so it is cleared first to keep
            // fields from an earlier event out of this one.
            builder.clear()
            builder.status = status
            builder.rawMessage = msg
            getEventSink(PLUGIN_SHARE_CONNECT_EVENT)?.success(builder.build().toByteArray())
        }

    }

    /**
     * Works like notifyConnectEvent but on the mirror channel; events sent while no sink is
     * available are lost.
     */
    private fun notifyMirrorEvent(
        builder: MirrorInfo.Builder,
        status: MirrorStatus,
        msg: String = EMPTY_MSG
    ) {
        ScreenSharePoxy.runOnUiThread {

            builder.clear()
            builder.status = status
            builder.rawMessage = msg
            getEventSink(PLUGIN_SHARE_MIRROR_EVENT)?.success(builder.build().toByteArray())
        }
    }

    /**
     * Built on first use, which is its registration in onAttachedToEngine. A plain disconnect
     * becomes DISCONNECTED with the SSID, or EMPTY_MSG when the info or SSID is null, as its
     * message.
     */
    private val disconnectListener: ConnectListener by lazy {
        val builder = ScreenShareInfo.newBuilder()

        object : ConnectListener {
            override fun onDisconnect(info: ConnectionInfo?) {
                notifyConnectEvent(
                    builder,
                    Protos.ScreenShareStatus.DISCONNECTED,
                    info?.ssid ?: EMPTY_MSG
                )
            }

            // An SDK connection error is reported as DISCONNECTED_BY_ERROR, carrying the SDK
            // message, or EMPTY_MSG when it is null.
            override fun onError(msg: String?, code: Int) {
                notifyConnectEvent(
                    builder,
                    Protos.ScreenShareStatus.DISCONNECTED_BY_ERROR,
                    msg ?: EMPTY_MSG,
                    code.toString()
                )
            }

        }
    }


    /**
     * Each SDK mirror callback maps to one MirrorStatus event with its own builder, shared by all
     * of these callbacks and cleared on each send. onRequestDenied and onSessionAuditError send
     * nothing.
     */
    private val mirrorStatusListener: MirrorManager.Listener by lazy {
        val builder = MirrorInfo.newBuilder()

        object : MirrorManager.Listener {

            /**
             * 投屏成功
             */
            override fun onSuccess() {
                notifyMirrorEvent(
                    builder,
                    MirrorStatus.MIRROR_SUCCESS,
                )
            }

            override fun onError() {
                notifyMirrorEvent(
                    builder,
                    MirrorStatus.MIRROR_ERROR,
                )
            }

            // The port goes out as decimal text in rawMessage; for example, port 8080 arrives in
            // Flutter as "8080".
            override fun onNotifyTcpInfo(port: Int) {
                notifyMirrorEvent(
                    builder,
                    MirrorStatus.MIRROR_NOTIFY_TCP_INFO,
                    port.toString()
                )
            }

            override fun onRequestDenied() {
            }

            // MIRROR_EXIT and MIRROR_EXIT_BY_SERVER are sent as separate statuses, so Flutter can
            // tell a local exit from one started by the server.
            override fun onExit() {
                notifyMirrorEvent(
                    builder,
                    MirrorStatus.MIRROR_EXIT
                )

            }

            // Sent with no message, so rawMessage is EMPTY_MSG.
            override fun onOutOfRange() {
                notifyMirrorEvent(
                    builder,
                    MirrorStatus.MIRROR_OUT_OF_RANGE
                )
            }

            override fun onMirrorExitByServer() {
                notifyMirrorEvent(
                    builder,
                    MirrorStatus.MIRROR_EXIT_BY_SERVER
                )
            }

            override fun onSessionAuditError() {
            }
        }
    }

}
