/*
 * Native-backed service that tells a remote peer to show, zoom or close a photo. The photo's HTTP
 * address is built on the Java side before it is handed to native code.
 */
package com.evrebex.maxhub.crcp.photo.sender;

import android.net.Uri;

import com.evrebex.maxhub.crcp.Service;

public class PhotoBrowseSender extends Service {

    private native void sendPhotoShowCommand(int port, String url, double resizeScale);

    protected native long createNativeInstance(Object... args);

    public native void sendExitPhotoCommand();

    public native void sendPhotoScaleCommand(double centerX, double centerY, double scale);

    @Deprecated
    public void init(PhotoBrowserSenderListener listener) {
        setListener(listener);
    }

    public native void setListener(PhotoBrowserSenderListener photoBrowserSenderListener);

    public void sendPhotoShowCommand(String ipAddress, int port, String photoUrl, double resizeScale) {
        sendPhotoShowCommand(port, Uri.encode("http://" + ipAddress + ":" + port + "/" + photoUrl).replace("%3A", ":").replace("%2F", "/"), resizeScale);
    }

    protected native void releaseNativeInstance();

    @Deprecated
    public static String getServiceName() {
        return getServiceId();
    }

    public static native String getServiceId();

    public String getId() {
        return getServiceId();
    }
}
