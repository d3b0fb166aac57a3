/*
 * Ties the screen-share plugin's lifecycle to the Flutter application, calling its onCreate after
 * base start-up and its onTerminate after base teardown.
 */
package com.evrebex.led.maxconfig

import com.cv.led.screen_share_plugin.ScreenSharePluginApplication
import io.flutter.app.FlutterApplication

class AppApplication: FlutterApplication(){
    override fun onCreate() {
        super.onCreate()
        ScreenSharePluginApplication.onCreate(this)
    }

    override fun onTerminate() {
        super.onTerminate()
        ScreenSharePluginApplication.onTerminate()
    }
}
