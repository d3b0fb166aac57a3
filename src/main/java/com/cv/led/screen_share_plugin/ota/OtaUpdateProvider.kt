package com.cv.led.screen_share_plugin.ota

import androidx.core.content.FileProvider

/**
 * OTA升级组件
 *   用于共享升级安装包文件的 FileProvider
 */
class OtaUpdateProvider : FileProvider() {

}
