/*
 * A service that receives events from sessions. Its native object is created and released through
 * the native methods, and getId reports the native service id.
 */
package com.evrebex.maxhub.crcp.notify.receiver;

import com.evrebex.maxhub.crcp.Service;

public class EventNotifyReceiver extends Service {

    protected native long createNativeInstance(Object... args);

    public native void setListener(EventNotifyListener eventNotifyListener);

    protected native void releaseNativeInstance();

    public static native String getServiceId();

    public String getId() {
        return getServiceId();
    }
}
