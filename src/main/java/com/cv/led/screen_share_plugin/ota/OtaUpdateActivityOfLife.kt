/*
 * Connects a Flutter OTA method channel to a check, download and install flow for an update
 * package. checkUpdate asks a remote endpoint on the IO dispatcher and answers the channel with an
 * Ota.OtaInfo protobuf. installUpdate answers success at once and downloads in the background,
 * sending Ota.OtaDownLoadInfo progress and outcome events through the download event sink. After
 * the download it passes the file to InstallHelper, first requesting install permission on Android
 * O and later when it is not yet granted. All work runs in otaScope, whose Job is cancelled by
 * cancelUpdate, which then builds a fresh scope, and on engine detach.
 */
package com.cv.led.screen_share_plugin.ota

import android.os.Build
import android.os.Environment
import com.cv.led.screen_share_plugin.FlutterInvoke
import com.cv.led.screen_share_plugin.Ota
import com.cv.led.screen_share_plugin.Protos
import com.cv.led.screen_share_plugin.R
import com.cv.led.screen_share_plugin.ScreenSharePluginApplication
import com.cv.led.screen_share_plugin.Utils
import com.cv.led.screen_share_plugin.life.FlutterActivityOfLife
import com.evrebex.maxhub.screensharesdk.common.utils.RLog
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class OtaUpdateActivityOfLife : FlutterActivityOfLife() {

    companion object {
        const val PLUGIN_OTA_CHANNEL_PATH = "io.flutter.plugin/ota"
        const val PLUGIN_OTA_DOWNLOAD_EVENT = "io.flutter.plugin/ota/download_event"
        private const val KEY_TARGET_URL = "key_target_url"
        private const val KEY_FILE_NAME = "key_file_name"
        private const val KEY_CONTENT_LENGTH = "content_length"
        /**
         * The same request code is given to addActivityResultListen and to the permission settings
         * launch, so the returned result reaches RequestInstallAppResultHandler.
         */
        private const val CODE_REQUEST_INSTALL = 600
    }

    /**
     * Parent of every coroutine started in otaScope, so cancelling it stops a running check or
     * download together.
     */
    private lateinit var otaJob: Job
    /**
     * lateinit because initJobScope always replaces otaJob and otaScope as a pair.
     */
    private lateinit var otaScope: CoroutineScope

    init {
        initJobScope()
    }

    override fun methodChannelPathList(): ArrayList<String> {
        return arrayListOf(
            PLUGIN_OTA_CHANNEL_PATH,
        )
    }

    override fun eventSinkPathList(): ArrayList<String> {
        return arrayListOf(
            PLUGIN_OTA_DOWNLOAD_EVENT
        )
    }

    override fun getFlutterInvokeClass(): Class<*> {
        return OtaUpdateActivityOfLife::class.java
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        super.onDetachedFromEngine(binding)
        // The scope is not rebuilt here, so coroutines launched in otaScope after detach are
        // cancelled at once.
        otaJob.cancel()
    }

    private fun initJobScope() {
        otaJob = Job()
        // Main dispatcher so result.success runs on the main thread, while network and file work
        // move to IO through withContext.
        otaScope = CoroutineScope(Dispatchers.Main + otaJob)
    }

    @FlutterInvoke
    fun checkUpdate(call: MethodCall, result: MethodChannel.Result) {
        // The reply waits for the network check; checkUpdate turns its exceptions into an
        // OTA_FAILED OtaInfo instead of throwing.
        otaScope.launch {
            val info = checkUpdate()
            result.success(info.toByteArray())
        }
    }

    @FlutterInvoke
    fun installUpdate(call: MethodCall, result: MethodChannel.Result) {
        // Missing arguments become "", "" and 0; a length of 0 passes the later size check only if
        // the server reports exactly 0.
        val targetUrl = call.argument<String>(KEY_TARGET_URL) ?: ""
        val fileName = call.argument<String>(KEY_FILE_NAME) ?: ""
        val contentLength = call.argument<Int>(KEY_CONTENT_LENGTH) ?: 0
        RLog.d("installUpdate\n\n" +
                "targetUrl:${targetUrl}\nfileName:${fileName}\ncontentLength:${contentLength}")
        otaScope.launch {
            downloadOtaFile(targetUrl, fileName, contentLength)
        }
        // Replies before the download starts; progress, failure and completion arrive only through
        // the download event sink.
        result.success(invokeSuccess())
    }

    @FlutterInvoke
    fun cancelUpdate(call: MethodCall, result: MethodChannel.Result) {
        // Cancel first, then build a new Job and scope, otherwise later checkUpdate and
        // installUpdate calls would never run.
        otaJob.cancel()
        initJobScope()
        result.success(invokeSuccess())
    }

    private fun invokeSuccess(): ByteArray = Protos.InvokeResult.newBuilder()
        .setStatus(Protos.InvokeMethodStatus.INVOKE_SUCCESS).setRawMessage("").build().toByteArray()

    /**
     * Returns an OtaInfo whose state is OTA_SUCCESS when the endpoint answered 200 with parseable
     * JSON, else OTA_FAILED with a message; it does not throw on these failures.
     */
    private suspend fun checkUpdate(): Ota.OtaInfo {
        return withContext(Dispatchers.IO) {
            var inputStream: InputStream? = null
            val otaInfoBuilder = Ota.OtaInfo.newBuilder()
            try {
                // A null context throws here, which the outer catch reports as OTA_FAILED with the
                // exception text.
                val appKey = Utils.getAppYouKey(ScreenSharePluginApplication.context!!)
                val versionCode = Utils.getVersion(ScreenSharePluginApplication.context!!)
                var mac = ""
                // A failed MAC lookup is tolerated and an empty string goes into the request URL
                // instead.
                try {
                    mac = Utils.getMacAddress() ?: ""
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                val url = URL(Utils.getRemoteOtaUri(appKey, versionCode, mac))
                RLog.d("appKey:${appKey}\nversionCode:${versionCode}\nmacAddress:${mac}\nurl:${url}")
                val connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "GET"
                connection.connectTimeout = 5000
                connection.setRequestProperty("Content-Type", "application/json")
                connection.connect()
                val code = connection.responseCode
                // Only 200 counts as success; for example a 404 gives the error_http_request
                // string followed by 404.
                if (code != 200) {
                    otaInfoBuilder.setState(Ota.OtaOperateState.OTA_FAILED)
                    otaInfoBuilder.stateMsg =
                        ScreenSharePluginApplication.context!!.getString(
                            R.string.error_http_request) + code
                    return@withContext otaInfoBuilder.build()
                }
                inputStream = connection.inputStream
                val buffer = ByteArray(1024)
                // Collect the raw bytes first so multi-byte characters split across reads decode correctly
                val jsonBytes = ByteArrayOutputStream()
                var len: Int = inputStream.read(buffer)
                while (len != -1) {
                    jsonBytes.write(buffer, 0, len)
                    len = inputStream.read(buffer)
                }
                // Decodes the whole collected body at once; malformed JSON throws and becomes
                // OTA_FAILED.
                val jsonObj = JSONObject(jsonBytes.toString("UTF-8"))
                // optBoolean yields false when the key is missing, and then none of the detail
                // fields are set.
                otaInfoBuilder.hasUpdate = jsonObj.optBoolean("hasUpdate")
                if (jsonObj.optBoolean("hasUpdate")) {
                    otaInfoBuilder.updateDesc = jsonObj.optString("updateDesc")
                    otaInfoBuilder.versionCode = jsonObj.optString("versionCode")
                    otaInfoBuilder.fileSize = jsonObj.optInt("fileSize")
                    otaInfoBuilder.downloadUrl = jsonObj.optString("downloadUrl")
                    otaInfoBuilder.fileMd5 = jsonObj.optString("fileMd5")
                    otaInfoBuilder.isSilentDownload = jsonObj.optBoolean("isSilentDownload")
                    otaInfoBuilder.isForceUpdate = jsonObj.optBoolean("isForceUpdate")
                    otaInfoBuilder.fileName = jsonObj.optString("fileName")
                }
                // OTA_SUCCESS means the check itself worked, even when hasUpdate is false.
                otaInfoBuilder.state = Ota.OtaOperateState.OTA_SUCCESS
                return@withContext otaInfoBuilder.build()
            } catch (e: Exception) {
                e.printStackTrace()
                otaInfoBuilder.state = Ota.OtaOperateState.OTA_FAILED
                otaInfoBuilder.stateMsg = e.message ?: e.toString()
                return@withContext otaInfoBuilder.build()
            } finally {
                try {
                    inputStream?.close()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Reports every outcome through notifyDownloadState rather than by throwing or returning a
     * value.
     */
    private suspend fun downloadOtaFile(targetUrl: String, fileName: String, contentLength: Int) {
        withContext(Dispatchers.IO) {
            val otaDownLoadInfoBuilder = Ota.OtaDownLoadInfo.newBuilder()
            otaDownLoadInfoBuilder.state = Ota.OtaOperateState.OTA_DOWNLOADING
            var connection: HttpURLConnection? = null
            var inputStream: InputStream? = null
            var fos: FileOutputStream? = null
            try {
                connection = URL(targetUrl).openConnection() as HttpURLConnection
                connection.connectTimeout = 4000
                connection.requestMethod = "GET"
                connection.connect()
                val code = connection.responseCode
                // A non-200 reply is reported before the download directory is touched.
                if (code != 200) {
                    otaDownLoadInfoBuilder.state = Ota.OtaOperateState.OTA_FAILED
                    otaDownLoadInfoBuilder.stateMsg =
                        ScreenSharePluginApplication.context!!.getString(R.string.error_http_request) + code
                    notifyDownloadState(otaDownLoadInfoBuilder.build().toByteArray())
                    return@withContext
                }
                // HttpURLConnection gives -1 when the length header is absent or does not fit in
                // an int.
                val cLength = connection.contentLength
                // Take the file name from the URL's last segment, falling back to the given name
                val realFileName =
                    if (!targetUrl.endsWith("/")) {
                        // A URL ending in /files/app.apk yields app.apk; any query string after
                        // the last slash stays part of the name.
                        targetUrl.substring(targetUrl.lastIndexOf("/") + 1)
                    } else {
                        fileName
                    }
                val downloadDir = File("${
                    ScreenSharePluginApplication.context!!
                    .getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)}")
                if (!downloadDir.exists()) {
                    downloadDir.mkdirs()
                }
                // Remove earlier downloads before saving the new package
                downloadDir.listFiles()?.forEach {
                    it.delete()
                }
                // The file goes into the app-specific external Downloads directory.
                val filePath = downloadDir.path + "/" + realFileName
                RLog.d("Ota download path:${filePath}")
                val ota = File(filePath)
                // Either branch leaves an empty file at filePath before any bytes are written.
                if (!ota.exists()) {
                    ota.createNewFile()
                } else {
                    ota.delete()
                    ota.createNewFile()
                }
                // Compared after the directory was cleared; for example an expected 1048576
                // against a header of -1 fails with error_file_length.
                if (cLength != contentLength) {
                    otaDownLoadInfoBuilder.state = Ota.OtaOperateState.OTA_FAILED
                    otaDownLoadInfoBuilder.stateMsg =
                        ScreenSharePluginApplication.context!!.getString(R.string.error_file_length)
                    notifyDownloadState(otaDownLoadInfoBuilder.build().toByteArray())
                    return@withContext
                }
                inputStream = connection.inputStream
                val buffer = ByteArray(1024)
                var len = 0
                var alreadyDownload = 0
                // Set before the loop so every progress event carries the expected total.
                otaDownLoadInfoBuilder.total = contentLength
                fos = FileOutputStream(ota)
                // Reads up to 1024 bytes per pass and sends one event per chunk, so a 10 MB file
                // sends about 10240 events; it stops at end of stream or when the coroutine is no
                // longer active.
                while (true) {
                    len = inputStream.read(buffer)
                    if (len != -1 && isActive) {
                        alreadyDownload += len
                        fos.write(buffer, 0, len)
                        otaDownLoadInfoBuilder.len = alreadyDownload
                        // Each event switches to Main, so the IO loop waits for every dispatch
                        // before reading on.
                        notifyDownloadState(otaDownLoadInfoBuilder.build().toByteArray())
                    } else {
                        break
                    }
                }
                // The completion event is sent before installApk, so Flutter sees complete even if
                // the install step then fails.
                otaDownLoadInfoBuilder.state = Ota.OtaOperateState.OTA_DOWNLOAD_COMPLETE
                notifyDownloadState(otaDownLoadInfoBuilder.build().toByteArray())
                installApk(ota)
            } catch (e: Exception) {
                e.printStackTrace()
                otaDownLoadInfoBuilder.state = Ota.OtaOperateState.OTA_FAILED
                otaDownLoadInfoBuilder.stateMsg = e.message ?: e.toString()
                notifyDownloadState(otaDownLoadInfoBuilder.build().toByteArray())
            } finally {
                // Runs on every exit path, including the early returns for bad status and bad
                // length.
                try {
                    fos?.close()
                    inputStream?.close()
                    connection?.disconnect()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Picks an install path by SDK level; on O and later it installs at once only when
     * canRequestPackageInstalls is true, otherwise it registers the result handler and opens the
     * permission settings screen.
     */
    internal suspend fun installApk(ota: File) {
        withContext(Dispatchers.Main) {
            val installHelper = InstallHelper(
                ota,
                ScreenSharePluginApplication.context!!)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (ScreenSharePluginApplication.context!!.packageManager.canRequestPackageInstalls()) {
                    installHelper.startInstallOfN()
                } else {
                    addActivityResultListen(
                        CODE_REQUEST_INSTALL, RequestInstallAppResultHandler(installHelper))
                    // A null activityPluginBinding throws here; because downloadOtaFile calls this
                    // inside its try, the throw is reported as OTA_FAILED.
                    Utils.startInstallPermissionSettingActivity(
                        activityPluginBinding!!.activity, CODE_REQUEST_INSTALL)
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                installHelper.startInstallOfN()
            } else {
                installHelper.startInstall()
            }
        }
    }

    /**
     * Sends on the main thread; if no sink is registered for the download event path, the safe
     * call drops the event.
     */
    internal suspend fun notifyDownloadState(data: ByteArray) {
        withContext(Dispatchers.Main) {
            getEventSink(PLUGIN_OTA_DOWNLOAD_EVENT)?.success(data)
        }
    }

}
