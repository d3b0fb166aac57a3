package com.evrebex.maxhub.screensharesdk.connection.linkcode

import com.evrebex.maxhub.screensharesdk.common.bean.LinkCodeInfo
import com.evrebex.maxhub.screensharesdk.common.net.ApiService
import com.evrebex.maxhub.screensharesdk.common.net.RetrofitManager
import com.evrebex.maxhub.screensharesdk.common.utils.RLog
import com.google.gson.Gson

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Description: 连接码解析
 *
 * A link code is resolved on the link-code service of the configured [LinkCodeEnv]: first a
 * client_credentials token (POST tokenUrl, Basic auth), then the link-code info (GET
 * linkCodeInfoUrl?linkCode=..., "<token_type> <access_token>" auth). The info answer is a
 * ResponseData whose data is the LinkCodeInfo as a JSON string. The result goes to the
 * [LinkCodeParseResult] on the main thread; a new parse or [cancel] drops the one running.
 */
object LinkCodeParse {
    private const val TAG = "LinkCodeParse"

    @Volatile
    private var mEnv = LinkCodeEnv()
    private val mScope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    private var mJob: Job? = null

    /**
     * 设置连接码服务环境, null restores the default env
     */
    @JvmStatic
    fun config(env: LinkCodeEnv?) {
        RLog.i(TAG, "config: $env")
        mEnv = env ?: LinkCodeEnv()
    }

    /**
     * 解析连接码
     */
    @JvmStatic
    @Synchronized
    fun parse(linkCode: String, result: LinkCodeParseResult) {
        mJob?.cancel()
        val env = mEnv
        mJob = mScope.launch {
            try {
                val info = requestLinkCodeInfo(env, linkCode)
                RLog.i(TAG, "parse $linkCode success: $info")
                result.onResult(true, info)
            } catch (e: CancellationException) {
                RLog.i(TAG, "parse $linkCode cancelled")
                throw e
            } catch (e: Exception) {
                RLog.e(TAG, "parse $linkCode fail: $e")
                result.onResult(false, null, e.message ?: e.toString())
            }
        }
    }

    /**
     * 取消正在进行的解析, its result is not delivered
     */
    @JvmStatic
    @Synchronized
    fun cancel() {
        mJob?.cancel()
        mJob = null
    }

    private suspend fun requestLinkCodeInfo(env: LinkCodeEnv, linkCode: String): LinkCodeInfo {
        val service = RetrofitManager.getRetrofit(env.baseUrl).create(ApiService::class.java)
        val token = service.accessPinCodeToke(env.tokenUrl, env.basicAuthorization)
        val accessToken = token.access_token
        if (accessToken.isNullOrEmpty()) {
            throw IllegalStateException("no access token: $token")
        }
        val response = service.getLinkCodeInfo(env.linkCodeInfoUrl,
                "${token.token_type ?: "Bearer"} $accessToken", linkCode)
        val data = response.data
        if (data.isNullOrBlank()) {
            throw IllegalStateException("no link code info, code: ${response.code}, message: ${response.message}")
        }
        return Gson().fromJson(data, LinkCodeInfo::class.java)
                ?: throw IllegalStateException("no link code info: $data")
    }
}
