package com.evrebex.maxhub.crcp.info;

import com.evrebex.maxhub.crcp.Service;

public class DeviceInfoOffer extends Service {

    public DeviceInfoOffer() {
        super();
    }

    @Override
    protected long createNativeInstance(Object... args) {
        return createNativeInstance();
    }

    private native long createNativeInstance();

    @Override
    protected native void releaseNativeInstance();

    public native String getProperty(String sessionId, String key);

    public native void setProperty(String key, String value);

    public native DeviceInfo getDeviceInfo(String id);

    public static native String getServiceId();

    public void setVersion(String version) {
        // Offered to peers under the key "version". getProperty(sessionId, key) reads what the
        // peer of that session offers, not what is set here.
        setProperty("version", version);
    }

    @Override
    public String getId() {
        return getServiceId();
    }
}
