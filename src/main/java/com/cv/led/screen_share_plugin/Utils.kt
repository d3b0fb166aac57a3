/*
 * Stateless helpers for the plugin: app version and meta-data lookups, the OTA update query URL,
 * the Wi-Fi MAC address, checks on permission results and opening system settings screens.
 */
package com.cv.led.screen_share_plugin

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings

import java.net.NetworkInterface
import java.net.SocketException

object Utils {

    /**
     * Only the exact MEDIA_MOUNTED state counts, so storage that is read-only or absent gives
     * false.
     */
    fun hasSdCard(): Boolean {
        return Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()
    }

    /**
     * 获取当前应用版本号
     * @param cxt 上下文
     * @return 版本号
     */
    fun getVersion(cxt: Context): Long {
        // Any exception is printed and 0 is returned. On API 28 and up the long version code also
        // carries the major version in its upper bits.
        var packageInfo: PackageInfo
        try {
            packageInfo = cxt.packageManager.getPackageInfo(cxt.packageName, 0)
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageInfo.longVersionCode
            } else {
                packageInfo.versionCode.toLong()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return 0
    }

    /**
     * The version is appended in decimal and the other values as given. For example, appKey k,
     * versionCode 12 and MAC 0A:1B give base +
     * /api/v1/update?appKey=k&versionCode=12&platform=android_app&deviceMac=0A:1B.
     */
    fun getRemoteOtaUri(appKey: String, versionCode: Long, macAddress: String): String {
        // The system property "ota.base.url" points the OTA server elsewhere (e.g. a server on this machine).
        return System.getProperty("ota.base.url", "https://ota.example") + "/api/v1/update?appKey=" + appKey +
                "&versionCode=" + versionCode + "&platform=android_app&deviceMac=" + macAddress
    }

    /**
     * 获取Mac地址
     *
     * @return 格式为：00:11:22:33:44:55
     */
    @Throws(SocketException::class)
    fun getMacAddress(): String? {
        // Only the interface named wlan0 is read. Other interfaces, and one with no or an empty
        // hardware address, are skipped, so null comes back when none qualifies.
        val nis = NetworkInterface.getNetworkInterfaces()
        var macAddress: String? = null
        while (nis.hasMoreElements()) {
            val ni = nis.nextElement()
            if (ni.name != "wlan0") {
                continue
            } else {
                val macBytes: ByteArray = ni.hardwareAddress ?: continue
                if (macBytes.isEmpty()) {
                    continue
                }
                val buffer = StringBuilder()
                // Each byte becomes two uppercase hex digits plus a colon, and the trailing colon
                // is then dropped, so bytes 0x0A and 0x1B give 0A:1B.
                for (byte in macBytes) {
                    buffer.append(String.format("%02X:", byte))
                }
                if (buffer.isNotEmpty()) {
                    buffer.deleteCharAt(buffer.length - 1)
                }
                val mac = buffer.toString()
                if (ni.name == "wlan0") {
                    macAddress = mac
                }
            }
        }
        return macAddress
    }

    @Throws(PackageManager.NameNotFoundException::class)
    fun getAppYouKey(mContext: Context): String {
        // Returns an empty string when the app has no meta-data bundle or no MENGYOU_APPKEY entry.
        // A missing package throws NameNotFoundException instead.
        val appKey: String?
        val info = mContext.packageManager
                .getApplicationInfo(mContext.packageName, PackageManager.GET_META_DATA)
        appKey = info.metaData?.getString("MENGYOU_APPKEY")
        if (appKey == null) {
            return ""
        }
        return appKey
    }

    /**
     * 权限请求回调验证
     *
     * @return true 允许所有权限 false有一条或所有权限被拒绝
     */
    fun verifyPermissions(grantResults: IntArray?): Boolean {
        // Null or empty results count as not granted, so a request with no answers never reads as
        // approval.
        if (grantResults == null) {
            return false
        }
        if (grantResults.isEmpty()) {
            return false
        }

        for (result in grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false
            }
        }

        return true
    }


    /**
     * 跳转到权限设置界面
     *
     * @param requestCode 请求码
     */
    fun startInstallPermissionSettingActivity(context: Context, requestCode: Int) {
        // The context must be an Activity, or the cast below throws. API 26 and up open this app's
        // install-unknown-apps screen, and older versions open the general security settings. The
        // outcome returns to that Activity's onActivityResult with requestCode.
        val packageUri = Uri.parse("package:" + context.packageName)
        val intent = Intent()
        intent.data = packageUri
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.action = Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES
        } else {
            intent.action = Settings.ACTION_SECURITY_SETTINGS
        }
        (context as Activity).startActivityForResult(intent, requestCode)
    }
}
