/*
 * Wraps the screen-share SDK's connection calls, passes its connect and mirror events on to
 * app-registered listeners, and remembers the last receiver so it can reconnect. After a
 * successful connect through connectPoxy or connectByAirCodePoxy, the caller's callback runs
 * first. Then startScreenListen registers this object's own SDK listeners, so later disconnects,
 * errors and mirror events reach every listener in the two lists. connectPoxy also builds a
 * BoardReceiver from the connection info, keeps it in mRecordReceiver and stores it in the
 * database; handleReceiverSSid reloads or clears that field by SSID, and autoConnect reuses its
 * qrCode. Database work runs on the IO dispatcher inside a main-thread coroutine scope.
 */
package com.cv.led.screen_share_plugin.share

import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import com.cv.led.screen_share_plugin.ScreenSharePluginApplication
import com.evrebex.maxhub.screensharesdk.ConnectListener
import com.evrebex.maxhub.screensharesdk.MirrorManager
import com.evrebex.maxhub.screensharesdk.ScreenShare
import com.evrebex.maxhub.screensharesdk.ServerConnectCallback
import com.evrebex.maxhub.screensharesdk.common.utils.RLog
import com.evrebex.maxhub.screensharesdk.connection.ConnectType
import com.evrebex.maxhub.screensharesdk.connection.ConnectionInfo
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object ScreenSharePoxy {
    private const val tag = "ScreenSharePoxy"
    /**
     * Copy-on-write lists let SDK callbacks iterate while listeners are added or removed, without
     * a ConcurrentModificationException.
     */
    private val mConnectListeners = CopyOnWriteArrayList<ConnectListener>()
    private val mMirrorListeners = CopyOnWriteArrayList<MirrorManager.Listener>()
    private const val CONNECT_LISTEN = 0x01 // 连接屏幕监听状态
    private const val MIRROR_LISTEN = 0x02 // 窗口流监听状态

    /**
     * Set back to 0 by the SDK connect listener whenever the connection drops or fails.
     */
    private var mListenerState = 0

    /**
     * Last known receiver. When it is null, autoConnect passes a null code and isCanAutoConnect
     * returns false.
     */
    internal var mRecordReceiver: BoardReceiver? = null

    /**
     * Built on first access, so ScreenSharePluginApplication.context must be set before any
     * database method runs, or the !! throws.
     */
    internal val mScreenDataBase: ScreenShareDataBase by lazy {
        getScreenShareDataBase(ScreenSharePluginApplication.context!!)
    }

    /**
     * The main dispatcher means values assigned after withContext returns are written on the main
     * thread.
     */
    private val mScope = CoroutineScope(Dispatchers.Main + Job())

    private val mUiHandler = Handler(Looper.getMainLooper())

    fun addConnectListener(listener: ConnectListener) {
        // The contains check keeps duplicates out, so a listener added twice is still called once
        // per event.
        if (!mConnectListeners.contains(listener)) mConnectListeners.add(listener)
    }

    fun removeConnectListener(listener: ConnectListener) {
        mConnectListeners.remove(listener)
    }

    fun addScreenMirrorListener(listener: MirrorManager.Listener) {
        if (!mMirrorListeners.contains(listener)) mMirrorListeners.add(listener)
    }

    fun removeScreenMirrorListener(listener: MirrorManager.Listener) {
        mMirrorListeners.remove(listener)
    }

    /**
     * Forwards each SDK mirror event to every registered mirror listener, in list order;
     * onRequestDenied and onSessionAuditError are not forwarded.
     */
    private val mSdkMirrorListener = object : MirrorManager.Listener{
        override fun onSuccess() {
            mMirrorListeners.forEach {
                it.onSuccess()
            }
        }

        override fun onError() {
            mMirrorListeners.forEach {
                it.onError()
            }
        }

        override fun onExit() {
            mMirrorListeners.forEach {
                it.onExit()
            }
        }

        override fun onRequestDenied() {}

        override fun onMirrorExitByServer() {
            mMirrorListeners.forEach {
                it.onMirrorExitByServer()
            }
        }

        override fun onNotifyTcpInfo(tcpInfo: Int) {
            mMirrorListeners.forEach {
                it.onNotifyTcpInfo(tcpInfo)
            }
        }

        override fun onOutOfRange() {
            mMirrorListeners.forEach {
                it.onOutOfRange()
            }
        }

        override fun onSessionAuditError() {}

    }

    /**
     * Handed to the SDK only after a successful connect; it resets the listener state before
     * forwarding to the app's listeners.
     */
    private val mSdkConnectListener = object : ConnectListener{
        override fun onDisconnect(info: ConnectionInfo?) {
            // 连接中断后重置监听状态
            mListenerState = 0
            mConnectListeners.forEach {
                it.onDisconnect(info)
            }
        }

        override fun onError(msg: String?, code: Int) {
            // 连接异常中断后重置监听状态
            mListenerState = 0
            mConnectListeners.forEach {
                it.onError(msg, code)
            }
        }
    }

    /**
     * 向SDK设置连接状态监听
     */
    private fun checkConnectListenState() {
        ScreenShare.getInstance().setConnectListener(mSdkConnectListener)
    }

    /**
     * 向SDK添加窗口流监听
     */
    private fun checkMirrorListenState() {
        ScreenShare.getInstance().screenMirrorManager.addListener(mSdkMirrorListener)
    }

    /**
     * Runs after each successful connect, registering both SDK listeners.
     */
    internal fun startScreenListen() {
        checkConnectListenState()
        checkMirrorListenState()
    }

    /**
     * Pin码连接到中显设备
     * @param qrCode pin码
     * @param isApPriority 是否AP优先
     * @param callback 连接结果回调
     */
    fun connectPoxy(qrCode: String?, isApPriority: Boolean, callback: ServerConnectCallback) {
        ScreenShare
            .getInstance()
            .connectManager
            ?.connect(qrCode, isApPriority, object : ServerConnectCallback {

                // The caller's callback runs before the SSID is copied into the connection info
                // and before the receiver is saved.
                override fun onSuccess(ssid: String?) {
                    callback.onSuccess(ssid)
                    val connectInfo = ScreenShare.getInstance().connectionInfo
                    RLog.i(tag, "连接成功, ssid = $ssid;; connectInfo: $connectInfo")
                    if (!TextUtils.isEmpty(ssid)) {
                        connectInfo.ssid = ssid
                    }
                    // Only non-PIN connections with a code are recorded; a PIN-code connection
                    // leaves mRecordReceiver as it was.
                    if (connectInfo.type != ConnectType.PIN_CODE && qrCode != null) {
                        mRecordReceiver = getReceiverFromConnectionInfo(connectInfo, qrCode)
                        saveReceiverToDb(mRecordReceiver!!)
                    }
                    startScreenListen()
                }

                override fun onError(msg: String?, code: Int) = callback.onError(msg, code)

                override fun onSyncWifi(info: String?) = callback.onSyncWifi(info)
            })
    }

    /**
     * 通过airCode连接到中显设备
     * @param airCode airCode码
     * @param callback 连接结果回调
     */
    fun connectByAirCodePoxy(airCode: String?, callback: ServerConnectCallback) {
        ScreenShare
            .getInstance()
            .connectManager
            ?.connectByAirCode(airCode, object : ServerConnectCallback {
                // Unlike connectPoxy, an air-code connect records no receiver, so on its own it
                // does not make autoConnect possible.
                override fun onSuccess(ssid: String?) {
                    callback.onSuccess(ssid)
                    val connectInfo = ScreenShare.getInstance().connectionInfo
                    RLog.i(tag, "连接成功, ssid = $ssid;; connectInfo: $connectInfo")
                    startScreenListen()
                }

                override fun onError(msg: String?, code: Int) = callback.onError(msg, code)

                override fun onSyncWifi(info: String?) = callback.onSyncWifi(info)
            })
    }

    fun autoConnect(callback: ServerConnectCallback) {
        // Reconnects with the remembered code and AP priority off; callers can check
        // isCanAutoConnect first, since the code is null when no receiver is known.
        connectPoxy(mRecordReceiver?.qrCode, false, callback)
    }

    fun isCanAutoConnect(): Boolean {
        return mRecordReceiver != null
    }

    fun runOnUiThread(runnable: Runnable) {
        mUiHandler.post(runnable)
    }

    /**
     * A null SSID clears the receiver at once. Otherwise the lookup is asynchronous, so
     * mRecordReceiver keeps its old value until the query returns and then takes the query's
     * result.
     */
    fun handleReceiverSSid(ssid: String?) {
        if (ssid == null) {
            mRecordReceiver = null
        } else {
            mScope.launch {
                val receiver = withContext(Dispatchers.IO) { mScreenDataBase.boardReceiverDao().findBySSid(ssid) }
                RLog.d(tag, "handleReceiverSSid: $ssid;; $receiver")
                mRecordReceiver = receiver
            }
        }
    }

    /**
     * Returns before the insert runs; the write happens later on the IO dispatcher.
     */
    internal fun saveReceiverToDb(receiver: BoardReceiver) {
        mScope.launch {
            withContext(Dispatchers.IO) {
                RLog.d(tag, "save BoardReceiver : $receiver")
                mScreenDataBase.boardReceiverDao().insert(receiver)
            }
        }
    }

    /**
     * Deletes in the background like saveReceiverToDb, and does not touch mRecordReceiver.
     */
    private fun deleteBySSid(ssid: String) {
        mScope.launch {
            withContext(Dispatchers.IO) {
                RLog.d(tag, "delete ssid $ssid")
                mScreenDataBase.boardReceiverDao().deleteBySSid(ssid)
            }
        }
    }
}
