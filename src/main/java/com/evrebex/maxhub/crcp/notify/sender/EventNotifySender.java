package com.evrebex.maxhub.crcp.notify.sender;

import com.evrebex.maxhub.crcp.Service;

public class EventNotifySender extends Service {

    protected native long createNativeInstance(Object... args);

    /**
     * Sends one event, a JSON text, to the session sessionId.
     */
    public native void sendEvent(String sessionId, String json);

    protected native void releaseNativeInstance();

    public static native String getServiceId();

    public String getId() {
        return getServiceId();
    }
}
