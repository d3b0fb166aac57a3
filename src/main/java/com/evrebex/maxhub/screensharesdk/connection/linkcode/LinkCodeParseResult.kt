package com.evrebex.maxhub.screensharesdk.connection.linkcode

import com.evrebex.maxhub.screensharesdk.common.bean.LinkCodeInfo

/**
 * Description: 连接码解析结果监听器
 */
interface LinkCodeParseResult {
    /**
     * 连接码解析完成时回调
     *
     * @param success 解析结果
     * @param linkCodeInfo 解析成功的连接码信息，为null时解析出错
     * @param errorMsg 解析失败的错误信息
     */
    fun onResult(success: Boolean, linkCodeInfo: LinkCodeInfo?, errorMsg: String = "")
}
