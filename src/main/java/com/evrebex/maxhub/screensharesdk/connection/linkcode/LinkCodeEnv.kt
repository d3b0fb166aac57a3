package com.evrebex.maxhub.screensharesdk.connection.linkcode

import com.evrebex.maxhub.screensharesdk.common.net.UrlConstant

import okhttp3.Credentials
import okhttp3.HttpUrl

/**
 * Description: 连接码服务环境: where the link-code service is, and the client credentials its
 * token endpoint issues tokens to.
 *
 * The base URL is, in this order: the one given here; the system property [BASE_URL_PROPERTY]
 * (e.g. `-Dscreenshare.linkcode.baseUrl=http://127.0.0.1:8090/` points the service at this
 * machine); UrlConstant.BASE_URL. The property is read on every request, so it may be set after
 * the env is made. Retrofit needs the base URL to end with '/'.
 */
class LinkCodeEnv @JvmOverloads constructor(
    private val configuredBaseUrl: String? = null,
    val clientId: String = "",
    val clientSecret: String = ""
) {

    val baseUrl: String
        get() = configuredBaseUrl?.takeIf { it.isNotBlank() }
            ?: System.getProperty(BASE_URL_PROPERTY)?.takeIf { it.isNotBlank() }
            ?: UrlConstant.BASE_URL

    /**
     * 获取token的地址 (OAuth2 client_credentials)
     */
    val tokenUrl: String
        get() = resolve(TOKEN_PATH)

    /**
     * 获取连接码信息的地址
     */
    val linkCodeInfoUrl: String
        get() = resolve(LINK_CODE_INFO_PATH)

    /**
     * Authorization header of the token request: HTTP Basic with the client credentials.
     */
    val basicAuthorization: String
        get() = Credentials.basic(clientId, clientSecret)

    private fun resolve(path: String): String {
        val base = HttpUrl.get(baseUrl)
        return (base.resolve(path) ?: throw IllegalArgumentException("bad link code url: $baseUrl$path")).toString()
    }

    override fun toString(): String {
        return "LinkCodeEnv(baseUrl=$baseUrl, clientId=$clientId)"
    }

    companion object {
        /**
         * System property naming the link-code service's base URL.
         */
        const val BASE_URL_PROPERTY = "screenshare.linkcode.baseUrl"

        // Relative, so a base URL with a path keeps it.
        const val TOKEN_PATH = "oauth/token"
        const val LINK_CODE_INFO_PATH = "api/user/linkCode/info"
    }
}
