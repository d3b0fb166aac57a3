/*
 * Stand-in for the native library crcp_bundle (the maker's, not served), written for this project.
 * Robolectric shadow of AirCodeManager's native methods, in the stand-ins' own QR and pin format
 * (standin.board.AirCode), the one the board stand-in prints.
 */
package standin.crcp;

import com.evrebex.maxhub.aircode.AirCodeManager;
import com.evrebex.maxhub.aircode.AirParseResult;
import com.evrebex.maxhub.aircode.QrcodeContent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import standin.board.AirCode;

@Implements(value = AirCodeManager.class, isInAndroidSdk = false)
public class ShadowAirCodeManager {

    /** Whether the content is a QR of the stand-ins' family (of any format number). */
    @Implementation
    protected static boolean checkQrcode(String content) {
        return AirCode.isQr(content);
    }

    @Implementation
    protected static boolean checkPin(String content) {
        return AirCode.isPin(content);
    }

    /** null for a QR of another format number, or one without a usable address and port. */
    @Implementation
    protected static QrcodeContent parseQrcodeContent(String content) {
        AirCode.Qr qr = AirCode.parseQr(content);
        if (qr == null) {
            return null;
        }
        return new QrcodeContent.Builder()
                .setApIp(qr.apIp)
                .setLocalIp(qr.localIp)
                .setPort(qr.port)
                .setSSID(qr.ssid)
                .setSSIDPassword(qr.password)
                .setVersion(qr.version)
                .create();
    }

    /** null for anything that is no pin of the format. */
    @Implementation
    protected static AirParseResult parsePinCode(String pinCode) {
        AirCode.Addr addr = AirCode.parsePin(pinCode);
        return addr == null ? null : new AirParseResult(addr.ip, addr.port);
    }

    /** version: the format number ("" for the current one); "" when a value cannot be put into the format. */
    @Implementation
    protected static String generateQrcodeContent(String version, String apIp, String localIp, int port,
            String SSID, String password) {
        return AirCode.qr(version, apIp, localIp, port, SSID, password);
    }

    /**
     * ipAddress is "a.b.c.d" or "a.b.c.d:port"; without a port the pin stands for AirCode.DEFAULT_PORT. The format
     * has one pin strategy, so ipVersion and reservedBits change nothing. "" for an unusable address.
     */
    @Implementation
    protected static String generatePinCode(String ipAddress, int ipVersion, int reservedBits) {
        if (ipAddress == null) {
            return "";
        }
        String ip = ipAddress;
        int port = AirCode.DEFAULT_PORT;
        int colon = ipAddress.lastIndexOf(':');
        if (colon > 0) {
            ip = ipAddress.substring(0, colon);
            try {
                port = Integer.parseInt(ipAddress.substring(colon + 1));
            } catch (NumberFormatException e) {
                return "";
            }
        }
        String pin = AirCode.pin(ip, port);
        return pin == null ? "" : pin;
    }
}
