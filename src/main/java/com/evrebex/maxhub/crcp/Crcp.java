/*
 * Wraps a native protocol endpoint that can listen for or make connections, manage sessions by id
 * and expose registered services. Load() must run before construction, because the constructor
 * already calls a native method and this class loads no library itself.
 */
package com.evrebex.maxhub.crcp;

import com.evrebex.maxhub.common.NativeObject;

import java.util.LinkedList;

public class Crcp extends NativeObject {

    private LinkedList<Service> mServices;

    public static void Load() {
        System.loadLibrary("crcp_bundle");
    }

    public Crcp(String JId) {
        super(JId);
    }

    @Override
    protected long createNativeInstance(Object... extras) {
        mServices = new LinkedList<>();
        return createNativeInstance((String) extras[0]);
    }

    public native String getIp(String sid);

    public native void setListener(ICrcpListener listener);

    public native void listen(AcceptCallback callback);

    public native boolean listen(String addr, int port, int allowedConnectionsNumber, AcceptCallback callback);

    public native void connect(String address, int port, ConnectCallback callback);

    public native String[] getAllSessions();

    public native boolean closeSession(String sid);

    public native String[] getAvailableServices(String sid);

    public native void setHeartBeatTimeout(int second);

    public native void disableHeartBeat();

    public native void setSupportedEncryptMethods(String[] methods);

    public native int getListenPort();

    public native void setAuthKey(String authKey);

    public native void setSafeModeEnabled(boolean enabled);

    public native void cancel();

    private native long createNativeInstance(String name);

    private native void addServiceToNative(Service service);

    @Override
    protected native void releaseNativeInstance();

    /**
     * Keeps a Java reference to each service for as long as this object lives, then passes the
     * service to native code.
     */
    public void addService(Service service) {
        mServices.add(service);
        addServiceToNative(service);
    }

}
