package com.evrebex.maxhub.screensharesdk.connection.linkcode

import com.evrebex.maxhub.screensharesdk.common.bean.LinkCodeInfo
import com.evrebex.maxhub.screensharesdk.connection.ConnectionInfo

/**
 * Description: 传屏码(连接码)连接状态监听器, registered through ScreenShare.registerAirListener
 */
interface IAirConnectListener {
    /**
     * 连接成功
     *
     * @param deviceName 接收端名称
     */
    fun onSuccess(deviceName: String?)

    /**
     * 连接失败
     *
     * @param linkCodeInfo 连接码信息, null when the connect did not start from a link code
     * @param errorMsg 错误描述
     * @param errorCode 错误id (ErrorInfo)
     */
    fun onConnectFail(linkCodeInfo: LinkCodeInfo?, errorMsg: String?, errorCode: Int)

    /**
     * 连接断开
     */
    fun onDisConnect(connectionInfo: ConnectionInfo?)

    /**
     * 会话出错
     */
    fun onError(message: String?, code: Int)
}
