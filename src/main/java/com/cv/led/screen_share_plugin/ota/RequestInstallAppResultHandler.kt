/*
 * Calls installHelper.startInstallOfN and claims the result on any RESULT_OK, whatever the request
 * code; other results return false.
 */
package com.cv.led.screen_share_plugin.ota

import android.app.Activity
import android.content.Intent
import io.flutter.plugin.common.PluginRegistry

class RequestInstallAppResultHandler (private val installHelper:InstallHelper) : PluginRegistry.ActivityResultListener {
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if(resultCode == Activity.RESULT_OK){
            installHelper.startInstallOfN();
            return true
        }
        return false
    }

}
