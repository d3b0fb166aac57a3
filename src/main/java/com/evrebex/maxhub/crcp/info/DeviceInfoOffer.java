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

    public native String getProperty(String key, String defaultValue);

    public native void setProperty(String key, String value);

    public native DeviceInfo getDeviceInfo(String id);

    public static native String getServiceId();

    public void setVersion(String version) {
        // Stored under the key "version", so getProperty("version", default) reads it back.
        setProperty("version", version);
    }

    @Override
    public String getId() {
        return getServiceId();
    }
}
