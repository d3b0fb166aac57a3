/*
 * Mutable value object holding what a sender needs to reach a receiver: LAN and hotspot addresses,
 * port, the receiver's Wi-Fi SSID and password, a version string and how the data was obtained.
 * ConnectSession reads getIp or getApIp depending on its connect type, and the Wi-Fi strategies
 * read the SSID, password and AP address. The two static factories build instances from a parsed
 * QR code or a parsed pairing code.
 */
package com.evrebex.maxhub.screensharesdk.connection;

import com.evrebex.maxhub.aircode.AirParseResult;
import com.evrebex.maxhub.aircode.QrcodeContent;

public class ConnectionInfo {

    private static final String TAG = "ConnectionInfo";

    /**
     * 电视当前的Wifi名称
     */
    private String mSSID;
    /**
     * 电视当前的Wifi密码
     */
    private String mPassword;
    /**
     * 电视在热点模式下的ip
     */
    private String mAp;
    /**
     * 电视在局域网模式下的ip
     */
    private String mIp;
    /**
     * 端口号
     */
    private int mPort;
    /**
     * 版本号
     */
    private String mVersion;
    /**
     * 保存用于连接的类型，QR_CODE/PIN_CODE
     */
    private transient ConnectType mType;

    /**
     * New instances default to QR_CODE; only setType or transformAirCodeContent change that.
     */
    public ConnectionInfo() {
        mType = ConnectType.QR_CODE;
    }


    public String getSsid() {
        return mSSID;
    }

    public void setSsid(String ssid) {
        this.mSSID = ssid;
    }

    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String password) {
        this.mPassword = password;
    }

    public String getApIp() {
        return mAp;
    }

    public void setApIp(String apIp) {
        this.mAp = apIp;
    }

    public String getIp() {
        return mIp;
    }

    public void setIp(String ip) {
        this.mIp = ip;
    }


    public int getPort() {
        return mPort;
    }

    public void setPort(int port) {
        this.mPort = port;
    }

    public ConnectType getType() {
        return mType;
    }

    public void setType(ConnectType type) {
        this.mType = type;
    }

    public String getVersion() {
        return mVersion;
    }

    public void setVersion(String version) {
        this.mVersion = version;
    }

    /**
     * 转换为ConnectionInfo
     *
     * @param content 二维码信息
     * @return 格式转换后的连接信息
     */
    public static ConnectionInfo transformQrcodeContent(QrcodeContent content) {
        ConnectionInfo retInfo = new ConnectionInfo();
        // A null QR content yields an empty info: null addresses, SSID and password, port 0, type
        // QR_CODE.
        if (content == null) {
            return retInfo;
        }
        retInfo.setApIp(content.getApIp());
        retInfo.setIp(content.getLocalIp());
        retInfo.setPort(content.getPort());
        retInfo.setSsid(content.getSSID());
        retInfo.setPassword(content.getPassword());
        retInfo.setType(ConnectType.QR_CODE);
        retInfo.setVersion(content.getVersion());
        return retInfo;
    }

    /**
     * 转换为ConnectionInfo
     *
     * @return 格式转换后的连接信息
     */
    public static ConnectionInfo transformAirCodeContent(AirParseResult result) {
        // A pairing code carries one address, so it fills both the LAN and the AP field and
        // ConnectSession uses it whichever type it connects with; SSID and password stay null, and
        // ExplicitConnectWifiStrategy reports failure for such an info.
        ConnectionInfo retInfo = new ConnectionInfo();
        retInfo.setIp(result.getIp());
        retInfo.setApIp(result.getIp());
        retInfo.setPort(result.getPort());
        retInfo.setType(ConnectType.PIN_CODE);
        retInfo.setVersion("new");
        return retInfo;
    }

    @Override
    public String toString() {
        return "ConnectionInfo{" +
                "mSSID='" + mSSID + '\'' +
                ", mPassword='" + mPassword + '\'' +
                ", mAp='" + mAp + '\'' +
                ", mIp='" + mIp + '\'' +
                ", mPort=" + mPort +
                ", mVersion='" + mVersion + '\'' +
                ", mType=" + mType +
                '}';
    }
}
