/*
 * Generic reply envelope: data is null, code 0 and message empty until a converter sets them.
 */
package com.evrebex.maxhub.screensharesdk.common.net

class ResponseData<T> {
    var data: T? = null
    var code = 0
    var message: String = ""
    override fun toString(): String {
        return "BaseResponse{" +
                "data=" + data +
                ", code=" + code +
                ", message='" + message + '\''.toString() +
                '}'.toString()
    }
}
