/*
 * Stand-in for the native library crcp_bundle (the maker's, not served), written for this project.
 * Robolectric shadow of DeviceInfoOffer's native methods.
 */
package standin.crcp;

import com.evrebex.maxhub.crcp.info.DeviceInfo;
import com.evrebex.maxhub.crcp.info.DeviceInfoOffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.nio.charset.StandardCharsets;

import standin.board.ServiceIds;

/**
 * setProperty offers a property of this phone to its boards; getProperty and getDeviceInfo read what the board of a
 * session offered in its welcome (a missing property reads as "").
 */
@Implements(value = DeviceInfoOffer.class, isInAndroidSdk = false)
public class ShadowDeviceInfoOffer {

    @RealObject
    private DeviceInfoOffer real;

    @Implementation
    protected static long createNativeInstance() {
        return NativeHandles.put(new DeviceInfoState());
    }

    @Implementation
    protected static String getServiceId() {
        return ServiceIds.DEVICE_INFO;
    }

    @Implementation
    protected void releaseNativeInstance() {
        NativeHandles.remove(real);
    }

    @Implementation
    protected void setProperty(String key, String value) {
        DeviceInfoState st = NativeHandles.of(real);
        if (st != null && key != null) {
            st.set(key, value);
        }
    }

    @Implementation
    protected String getProperty(String sessionId, String key) {
        CrcpSession s = session(sessionId);
        String value = s == null || key == null ? null : s.props.get(key);
        return value == null ? "" : value;
    }

    @Implementation
    protected DeviceInfo getDeviceInfo(String sessionId) {
        CrcpSession s = session(sessionId);
        if (s == null) {
            return null;
        }
        DeviceInfo info = new DeviceInfo();
        info.setOsName(s.props.get("osName"));
        info.setOsVersion(s.props.get("osVersion"));
        info.setArch(s.props.get("arch"));
        String name = s.props.get("deviceName");
        if (name != null) {
            info.setDeviceName(name.getBytes(StandardCharsets.UTF_8));
        }
        String user = s.props.get("userName");
        if (user != null) {
            info.setUserName(user.getBytes(StandardCharsets.UTF_8));
        }
        return info;
    }

    private CrcpSession session(String sessionId) {
        DeviceInfoState st = NativeHandles.of(real);
        CrcpState crcp = st == null ? null : st.crcp;
        return crcp == null ? null : crcp.session(sessionId);
    }
}
