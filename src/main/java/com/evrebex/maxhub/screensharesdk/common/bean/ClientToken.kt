/*
 * Carries a token reply: snake_case fields (access_token, token_type, expires_in, refresh_token)
 * sit beside camelCase account and device fields. Every property is nullable and starts null, so a
 * JSON converter fills only the keys present and the rest stay null.
 */
package com.evrebex.maxhub.screensharesdk.common.bean

class ClientToken {
    var userId: Any? = null
    var deviceId: Any? = null
    var state: String? = null
    var code: Any? = null
    var openId: Any? = null
    var deviceSerialNo: Any? = null
    var accountId: Int? = null
    var appKey: Any? = null
    var deviceType: Any? = null
    var loginContext: Any? = null
    var access_token: String? = null
    var refresh_token: Any? = null
    var expires_in: Int? = null
    var token_type: String? = null


    override fun toString(): String {
        return "ClientToken(userId=$userId, deviceId=$deviceId, state=$state, code=$code, openId=$openId, deviceSerialNo=$deviceSerialNo, accountId=$accountId, appKey=$appKey, deviceType=$deviceType, loginContext=$loginContext, access_token=$access_token, refresh_token=$refresh_token, expires_in=$expires_in, token_type=$token_type)"
    }

}
