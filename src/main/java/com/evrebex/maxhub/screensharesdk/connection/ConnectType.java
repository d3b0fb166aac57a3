/*
 * Lists the ways the receiver's connection details can be obtained, such as a QR code, a pairing
 * code or a stored record.
 */
package com.evrebex.maxhub.screensharesdk.connection;

public enum  ConnectType {
    /**
     * 配对码连接
     */
    PIN_CODE,
    /**
     * 二维码连接
     */
    QR_CODE,
    NFC_CODE,
    NSD,
    // 数据库历史记录
    DB_RECORD,
    WIFI_P2P
}
