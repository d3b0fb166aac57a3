package com.evrebex.maxhub.crcp.media.sender;

import com.evrebex.maxhub.crcp.Service;

public class MediaPlaySender extends Service {

    protected native long createNativeInstance(Object... args);

    public native void setListener(MediaPlaySenderListener mediaPlaySenderListener);

    /**
     * The board fetches the media from http://ip:port/ followed by url; name and type describe the
     * file to it.
     */
    public native void sendMediaShowCommand(String ip, int port, String url, String name, int type);

    public native void sendChangeVolumeCommand(int volume);

    public native void sendMediaStartCommand();

    public native void sendMediaPauseCommand();

    /**
     * ratio is the position to seek to as a share of the whole length.
     */
    public native void sendMediaProgressCommand(double ratio);

    public native void sendExitMediaCommand();

    protected native void releaseNativeInstance();

    public static native String getServiceId();

    public String getId() {
        return getServiceId();
    }
}
