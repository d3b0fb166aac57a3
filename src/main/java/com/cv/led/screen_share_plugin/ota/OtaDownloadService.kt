/*
 * Downloads a file over HTTP GET and saves it under the external storage root, running on the
 * IntentService worker thread. onHandleIntent reads the URL, the fallback file name and the
 * expected byte length from the intent and passes them to downloadOtaFile. That method returns
 * without writing on a non-200 response, on a path that resolves outside storage, or on any
 * exception, which it only prints.
 */
package com.cv.led.screen_share_plugin.ota

import android.app.IntentService
import android.content.Intent
import android.os.Environment
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL

class OtaDownloadService : IntentService("ApkDownload") {
    companion object {
        const val KEY_TARGET_URL = "key_target_url"
        const val KEY_FILE_NAME = "key_file_name"
        const val KEY_CONTENT_LENGTH = "content_length"
    }

    override fun onHandleIntent(intent: Intent?) {
        // Missing extras become an empty URL and name and a zero length; URL("") then throws, and
        // the catch below absorbs it.
        val targetUrl = intent?.getStringExtra(KEY_TARGET_URL) ?: ""
        val fileName = intent?.getStringExtra(KEY_FILE_NAME) ?: ""
        var contentLength = intent?.getLongExtra(KEY_CONTENT_LENGTH,0L) ?: 0L
        downloadOtaFile(targetUrl, fileName,contentLength)
    }

    private fun downloadOtaFile(targetUrl: String, fileName: String,contentLength: Long) {
        try {
            // 从apk升级包文件的地址，创建URL对象,并且获取连接对象
            val url = URL(targetUrl)
            val conn = url.openConnection() as HttpURLConnection
            conn.connectTimeout = 4000
            conn.requestMethod = "GET"
            conn.connect()
            if (conn.responseCode != 200) {
                return
            }
            // 接下来这一段是为了创建SD卡上的APK文件
            val responseLength = conn.contentLength
            var mFileName: String = fileName
            if (!targetUrl.endsWith("/")) {
                mFileName = targetUrl.substring(targetUrl.lastIndexOf("/") + 1)
            }
            val baseDir = Environment.getExternalStorageDirectory()
            val file =
                File(baseDir.path + "/" + mFileName)
            // The canonical path must sit strictly inside the storage root, so a name that
            // resolves elsewhere through ".." stops before any file is created.
            if (!file.canonicalPath.startsWith(baseDir.canonicalPath + File.separator)) {
                return
            }
            // Any earlier file of that name becomes an empty one before the length check, so a
            // length mismatch leaves an empty file.
            if (file.exists()) {
                file.delete()
                file.createNewFile()
            } else {
                file.createNewFile()
            }
            // 仅当服务端返回的长度与预期长度一致时，才把数据写入SD卡完成下载
            if (responseLength.toLong() == contentLength) {
                val inputStream = conn.inputStream
                val byteArray = ByteArray(1024)
                var length: Int
                val fileOutputStream = FileOutputStream(file)
                // Copies in 1 KB chunks until read returns -1 at end of stream.
                while (inputStream.read(byteArray).also { length = it } != -1) {
                    fileOutputStream.write(byteArray, 0, length)
                }
                fileOutputStream.close()
                inputStream.close()
                conn.disconnect()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
