/*
 * Supplies BASE_URL, the fallback for getRetrofit and fixed base for getServer.
 */
package com.evrebex.maxhub.screensharesdk.common.net

class UrlConstant {
    companion object {
        const val BASE_URL = "https:www.baidu.com/"
    }
}
