package com.evrebex.maxhub.aircode;

/**
 * 提供二维码/PIN 码的生成/判断/解析功能
 *
 */
public class AirCodeManager {

    private static final String TAG = "AirCodeManager";

    static {
        // Loads the native library before any native method of this class can run. Crcp.Load loads
        // the same library.
        System.loadLibrary("crcp_bundle");
    }

    /**
     * 检查二维码内容是否合法
     * @param content 二维码内容
     * @return 是否合法
     */
    public static native boolean checkQrcode(String content);

    /**
     * 检查PIN码是否合法
     * @param content PIN码内容
     * @return 是否合法
     */
    public static native boolean checkPin(String content);

    /**
     * 解析二维码内容
     * @param content 二维码内容
     * @return 解析结果
     */
    public static native QrcodeContent parseQrcodeContent(String content);

    /**
     * 解析PIN 码
     * @param pinCode 待解析 pin
     * @return 解析结果
     */
    public static native AirParseResult parsePinCode(String pinCode);

    /**
     * 生成二维码内容
     *
     * @param version 二维码版本
     * @param apIp 机器在 AP 下的 IP
     * @param localIp 机器本地 IP
     * @param port 连接端口号
     * @param SSID AP 的 SSID
     * @param password AP 的密码
     * @return 二维码内容
     */
    public static native String generateQrcodeContent(String version, String apIp, String localIp,
                                                      int port, String SSID, String password);

    /**
     * 生成 PIN 码
     * @param ipAddress 待生成对应的 IPv4 地址
     * @param ipVersion IP 版本（采用哪个 PIN 策略）
     * @param reservedBits IP 末尾字节中预留的备用位数
     * @return 生成的 PIN 码
     */
    public static native String generatePinCode(String ipAddress, int ipVersion, int reservedBits);

    /**
     * 是否为一代二维码
     * @param qrcode 输入的二维码内容
     * @return true | false
     */
    public static native boolean isFirstVersion(String qrcode);

    /**
     * 是否为二代二维码
     * @param qrCode 输入的二维码内容
     * @return true | false
     */
    public static native boolean isSecondVersion(String qrCode);

    /**
     * 生成二维码内容，版本传空字符串
     *
     * @param apIp 机器在 AP 下的 IP
     * @param localIp 机器本地 IP
     * @param port 连接端口号
     * @param ssid AP 热点的 SSID
     * @param password AP 热点的密码
     * @return 二维码内容
     */
    public static String generateQrcodeContent(String apIp, String localIp, int port, String ssid, String password) {
        // The version argument is always an empty string here.
        return generateQrcodeContent("", apIp, localIp, port, ssid, password);
    }

    /**
     * 根据二维码配置生成二维码内容
     *
     * @param qrcodeContent 配置好的二维码配置
     * @return 二维码内容，配置为 null 时返回空字符串
     */
    public static String generateQrcodeContent(QrcodeContent qrcodeContent) {
        // A null config gives an empty string, not an exception, so callers should test for an
        // empty result rather than for null.
        if (qrcodeContent == null) {
            return "";
        }
        // The config's version field is not passed on, so any value set through setVersion is
        // dropped here.
        return generateQrcodeContent(qrcodeContent.getApIp(), qrcodeContent.getLocalIp(),
                qrcodeContent.getPort(), qrcodeContent.getSSID(), qrcodeContent.getPassword());
    }

    /**
     * 判断二维码是否合法
     *
     * @param qrCode 需要判断的二维码
     * @return 合法返回 true , 否则返回 false
     * @deprecated 推荐使用 {@link AirCodeManager#checkQrcode(String)} 方法。
     */
    @Deprecated
    public static boolean isLegalQrcode(String qrCode) {
        // Kept only as an alias, so it always returns the same result as checkQrcode.
        return checkQrcode(qrCode);
    }

}
