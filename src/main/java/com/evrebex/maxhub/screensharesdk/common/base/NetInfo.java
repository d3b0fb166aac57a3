/*
 * Plain holder for network details: the access point address, name and password, the connected
 * network's address and credentials, a port, and hidden variants. All fields are public, mutable
 * and unchecked; port starts at 0 and isApEnable at false.
 */
package com.evrebex.maxhub.screensharesdk.common.base;

public class NetInfo {

  public static final String TAG = "NetInfo";
  /**
   * AP ip地址
   */
  public String apIp;
  /**
   * 连接的网络ip地址
   */
  public String netIp;
  /**
   * 端口号
   */
  public int port = 0;
  /**
   * AP 网络名称
   */
  public String ssid;
  /**
   * AP 密码
   */
  public String password;

  public String hideSsid;
  public String hidePassword;
  public String hideIp;
  public boolean isApEnable = false;
  public String netSsid;
  public String netPassword;

  @Override
  public String toString() {
    // Prints every field in declaration order, passwords included.
    return "NetInfo{" +
        "apIp='" + apIp +
        "', netIp='" + netIp +
        "', port=" + port +
        ", ssid='" + ssid +
        "', password='" + password +
        "', hideSsid='" + hideSsid +
        "', hidePassword='" + hidePassword +
        "', hideIp='" + hideIp +
        "', isApEnable=" + isApEnable +
        ", netSsid='" + netSsid +
        "', netPassword='" + netPassword + "'}";
  }
}
