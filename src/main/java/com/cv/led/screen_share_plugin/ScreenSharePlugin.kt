/*
 * Acts as the Flutter plugin entry point and passes every engine and activity lifecycle callback
 * on to four feature handlers: screen share, QR code, common and OTA update. The handlers are
 * created once with the plugin and kept in a fixed list, so each callback reaches them in list
 * order. A configuration change becomes a full detach or attach followed by the config-change
 * callback, so each handler sees both.
 */
package com.cv.led.screen_share_plugin

import com.cv.led.screen_share_plugin.common.CommonFlutterActivityOfLife
import com.cv.led.screen_share_plugin.life.FlutterActivityOfLife
import com.cv.led.screen_share_plugin.ota.OtaUpdateActivityOfLife
import com.cv.led.screen_share_plugin.qrcode.QrCodeFlutterActivityOfLife
import com.cv.led.screen_share_plugin.share.ScreenShareFlutterActivityOfLife

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.PluginRegistry

/**
 * 投屏插件
 *
 */
class ScreenSharePlugin : FlutterPlugin, ActivityAware{
    /**
     * The order here is the delivery order for every callback, so a handler that relies on another
     * having run first must come after it.
     */
    private val mFlutterActivityOfLifeList: ArrayList<FlutterActivityOfLife> = arrayListOf(
            ScreenShareFlutterActivityOfLife(), QrCodeFlutterActivityOfLife(),
            CommonFlutterActivityOfLife(), OtaUpdateActivityOfLife())
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        for (flutterActivityOfLife in mFlutterActivityOfLifeList) {
            flutterActivityOfLife.onDetachedFromEngine(binding)
        }
    }

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        for (flutterActivityOfLife in mFlutterActivityOfLifeList) {
            flutterActivityOfLife.onAttachedToEngine(binding)
        }
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        for (flutterActivityOfLife in mFlutterActivityOfLifeList) {
            flutterActivityOfLife.onAttachedToActivity(binding)
        }
    }

    /**
     * The full detach runs first, so each handler receives onDetachedFromActivity and then
     * onDetachedFromActivityForConfigChanges, and must cope with getting both.
     */
    override fun onDetachedFromActivityForConfigChanges() {
        onDetachedFromActivity()
        for (flutterActivityOfLife in mFlutterActivityOfLifeList) {
            flutterActivityOfLife.onDetachedFromActivityForConfigChanges()
        }
    }

    /**
     * This mirrors the detach path: each handler gets onAttachedToActivity with the new binding
     * before onReattachedToActivityForConfigChanges.
     */
    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        onAttachedToActivity(binding)
        for (flutterActivityOfLife in mFlutterActivityOfLifeList) {
            flutterActivityOfLife.onReattachedToActivityForConfigChanges(binding)
        }
    }

    override fun onDetachedFromActivity() {
        for (flutterActivityOfLife in mFlutterActivityOfLifeList) {
            flutterActivityOfLife.onDetachedFromActivity()
        }
    }

    companion object {
        @JvmStatic
        fun registerWith(registrar: PluginRegistry.Registrar) {
        }
    }
}
