/*
 * Lists the connection, QR/PIN, Wi-Fi, GPS and server error kinds, each with a numeric id fixed by
 * its constructor. getError maps a number back to its constant, and getDescription maps a constant
 * to a localized message, with several constants sharing one message. Each constant also holds a
 * mutable override code that getErrorCode reports in place of the id once it is set. Since each
 * enum constant is a single instance, an override set on one constant is seen by every later user
 * of it.
 */
package com.evrebex.maxhub.screensharesdk.common.exception;

import android.content.Context;
import android.content.res.Resources;

import com.evrebex.maxhub.mobile.modules.R;

public enum ErrorInfo {
    /**
     * 连接中断异常
     */
    BROKEN_CONNECTION(-3),
    /**
     * 鉴权失败, 码不正确
     */
    WRONG_AUTH_KEY(-5),

    /**
     * 建立TCP连接错误
     */
    TCP_CONNECT_ERROR(-7),

    /**
     * 连接失败，在普通端口和快速加密端口中都找不到服务, 或者连接超时
     */
    CONNECT_TIMEOUT(-12),

    /**
     * 安全模式响应超时
     */
    SAFE_MODE_REQUEST_TIMEOUT(-17),

    /**
     * 默认错误
     */
    ERROR_UNKNOWN(0),

    /**
     * 无效二维码
     */
    ERROR_PARSE_QRCODE(101),
    ERROR_ILLEGAL_QRCODE(102),
    /**
     * 不支持的协议
     */
    ERROR_UNSUPPORT_PROTOCOL(103),
    /**
     * PIN码无效
     */
    ERROR_PARSE_PIN_CODE(104),

    /**
     * wifi 配置已改变
     */
    ERROR_WIFI_CONFIG_CHANGED(201),
    /**
     * 设备不支持5G频段
     */
    ERROR_WIFI_NOT_SUPPORT_5G(202),

    /**
     * 没有打开wifi
     */
    ERROR_WIFI_NOT_ENABLEED(203),

    ERROR_WIFI_ENABLE_FAIL(204),

    /**
     * wifi 切换失败无法连接到熊
     */
    ERROR_WIFI_CONNECT_FAIL(205),

    ERROR_WIFI_CHANGE_FAIL(207),

    ERROR_WIFI_NO_INTERNET(208),
    /**
     * 未打开GPS
     */
    ERROR_GPS_NOT_OPEN(209),
    /**
     * 无访问GPS权限
     */
    ERROR_GPS_NO_PERMISSION(210),

    ERROR_ANDROID_Q_NOT_SUPPORT(211),
    /**
     * 连接CRAR超时
     */
    ERROR_CONNECT_TIMEOUT(301),

    /**
     * 第一次连接失败，第二次使用CRCP连接的时候，未获取到IP
     */
    ERROR_NO_CONNECT_IP(305),

    ERROR_CONNECT_FAIL(306),

    ;

    /**
     * Sentinel meaning no override has been set; any other value stored by setErrorCode is
     * reported instead of the id.
     */
    public static final int DEFAULT_ERROR_CODE = -97531;

    /**
     * Picks a string resource id for each constant, then resolves it through the given context.
     * Constants with no case, such as BROKEN_CONNECTION, WRONG_AUTH_KEY, TCP_CONNECT_ERROR,
     * CONNECT_TIMEOUT and ERROR_WIFI_CONNECT_FAIL, fall to the default and get the unknown-reason
     * message.
     */
    public String getDescription(Context context) {
        int id;

        switch (this) {
            case ERROR_UNKNOWN:
                id = R.string.error_unknown_reason;
                break;

            case ERROR_PARSE_QRCODE:
                id = R.string.error_parse_data;
                break;
            case ERROR_ILLEGAL_QRCODE:
                id = R.string.error_parse_data;
                break;

            case ERROR_UNSUPPORT_PROTOCOL:
                id = R.string.error_unsupport_qrcode;
                break;

            case ERROR_PARSE_PIN_CODE:
                id = R.string.error_parse_pin_code;
                break;

            case ERROR_WIFI_ENABLE_FAIL:
                id = R.string.error_wifi_enable_failed;
                break;
            case ERROR_WIFI_CONFIG_CHANGED:
                id = R.string.error_wifi_configuration_changed;
                break;

            case ERROR_WIFI_NOT_SUPPORT_5G:
                id = R.string.error_wifi_not_support_5G;
                break;

            case ERROR_WIFI_NOT_ENABLEED:
                id = R.string.error_wifi_not_enabled;
                break;

            // Both a connection timeout and a connection failure show the same server-timeout
            // message.
            case ERROR_CONNECT_TIMEOUT:
            case ERROR_CONNECT_FAIL:
                id = R.string.error_connect_to_server_timeout;
                break;
            case ERROR_NO_CONNECT_IP:
                id = R.string.error_lan_ip_is_null;
                break;
            case ERROR_WIFI_NO_INTERNET:
                id = R.string.wifi_no_internet;
                break;
            case ERROR_WIFI_CHANGE_FAIL:
                id = R.string.add_network_timeout;
                break;
            case ERROR_GPS_NOT_OPEN:
                id = R.string.gps_not_open;
                break;
            case ERROR_GPS_NO_PERMISSION:
                id = R.string.gps_no_permission;
                break;
            case ERROR_ANDROID_Q_NOT_SUPPORT:
                id = R.string.android_q_not_support;
                break;
            case SAFE_MODE_REQUEST_TIMEOUT:
                id = R.string.error_crcp_safe_mode_timeout;
                break;

               default:
                   id = R.string.error_unknown_reason;
                   break;
        }

        Resources res = context.getResources();
        return res.getString(id);

    }

    public int getId() {
        return mID;
    }


    /**
     * Searches all constants in order and returns null for an unknown id; for example,
     * getError(206) returns null because no constant uses 206.
     */
    public static ErrorInfo getError(int id) {
        for (ErrorInfo info : ErrorInfo.values()) {
            if (info.getId() == id) {
                return info;
            }
        }
        return null;
    }

    ErrorInfo(int id) {
        mID = id;
    }

    private int mID;

    private int mErrorCode = DEFAULT_ERROR_CODE;


    /**
     * Changes the code of this constant for every later caller. Passing DEFAULT_ERROR_CODE makes
     * getErrorCode fall back to the id again.
     */
    public void setErrorCode(int code){
        mErrorCode = code;
    }

    private boolean isDefaultCode(){
        return mErrorCode == DEFAULT_ERROR_CODE;
    }

    /**
     * For example, ERROR_CONNECT_FAIL returns 306 until setErrorCode(42) is called, and returns 42
     * after that.
     */
    public int getErrorCode(){
        if (!isDefaultCode()){
            return mErrorCode;
        }
        return getId();
    }

    /**
     * Returns ERROR_CONNECT_FAIL unchanged and maps every other input, null included, to
     * ERROR_CONNECT_TIMEOUT, so the result is always one of those two constants.
     */
    public static ErrorInfo genConnectFailError(ErrorInfo errorInfo){
        if (errorInfo != null && errorInfo == ERROR_CONNECT_FAIL){
            return errorInfo;
        }

        return ERROR_CONNECT_TIMEOUT;
    }

    @Override
    public String toString() {
        return "ErrorInfo{" +
                "mID=" + mID +
                ", mErrorCode=" + mErrorCode +
                '}';
    }
}
