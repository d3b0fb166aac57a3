/*
 * Holds the application context for the plugin and starts up and tears down the screen share SDK
 * around it.
 */
package com.cv.led.screen_share_plugin

import android.content.Context

import com.evrebex.maxhub.screensharesdk.ScreenShare
import com.evrebex.maxhub.screensharesdk.common.utils.RLog

object ScreenSharePluginApplication {

    var context: Context? = null

    fun onCreate(mContext: Context) {
        onCreate(mContext, false)
    }

    fun onCreate(mContext: Context, isDebug: Boolean) {
        // The application context is stored rather than the one passed in. context stays null
        // until this runs, and code that reads it with !! fails before then.
        context = mContext.applicationContext
        RLog.init(context)
        // 设置投屏sdk的debug模式
        ScreenShare.getInstance().setDebug(isDebug)
        // 初始化投屏sdk
        ScreenShare.getInstance().init(context)
    }

    fun onTerminate() {
        ScreenShare.getInstance().destroy()
    }

}
