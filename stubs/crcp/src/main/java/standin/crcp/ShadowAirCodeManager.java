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
}
