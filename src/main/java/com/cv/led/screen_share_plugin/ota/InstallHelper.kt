package com.cv.led.screen_share_plugin.ota

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File

/**
 * OTA升级组件
 *   Opens the package installer for the downloaded apk.
 */
class InstallHelper(private val file: File, private val context: Context) {
    companion object {
        private const val APK_MIME_TYPE = "application/vnd.android.package-archive"
    }

    /**
     * Android N and later: the file is shared through OtaUpdateProvider's content uri
     * (authority "<package>.provider", declared in the manifest with its paths).
     */
    fun startInstallOfN() {
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.provider", file)
        val intent = Intent(Intent.ACTION_VIEW)
        intent.setDataAndType(uri, APK_MIME_TYPE)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    /**
     * Before Android N: a plain file uri.
     */
    fun startInstall() {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.setDataAndType(Uri.fromFile(file), APK_MIME_TYPE)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }
}
