/*
 * Stand-in for the native library crcp_bundle (the maker's, not served), written for this project.
 * Robolectric shadows of the library's Java classes; this file is the native side of DeviceInfoOffer.
 */
package standin.crcp;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

import standin.board.ServiceIds;
import standin.board.Wire;

/**
 * The properties this phone offers: sent in each hello, and to every open session when one changes.
 */
final class DeviceInfoState extends ServiceState {

    private final Map<String, String> props = new LinkedHashMap<>();

    /** A copy, in the order they were first set. */
    Map<String, String> props() {
        synchronized (props) {
            return new LinkedHashMap<>(props);
        }
    }

    void set(String key, String value) {
        synchronized (props) {
            props.put(key, value);
        }
        CrcpState c = crcp;
        if (c == null) {
            return;
        }
        for (CrcpSession s : c.sessions()) {
            s.conn.sendQuietly(Wire.Msg.of(Wire.PROP).put("svc", ServiceIds.DEVICE_INFO).put("key", key).put("value", value));
        }
        Log.d(TAG, "property " + key + "=" + value);
    }
}
