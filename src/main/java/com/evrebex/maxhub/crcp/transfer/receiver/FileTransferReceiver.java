/*
 * Native-backed receiving end of a file transfer: it sets a save directory, then accepts or
 * cancels each incoming transfer by its id together with a list of files, and reports events to a
 * listener.
 */
package com.evrebex.maxhub.crcp.transfer.receiver;

import com.evrebex.maxhub.crcp.Service;

public class FileTransferReceiver extends Service {

    protected native long createNativeInstance(Object... args);

    public native void setSaveDir(String dir);

    public native void accept(String transferId, String[] responseFiles);

    public native void cancel(String transferId, String[] responseFiles);

    public native void setListener(IFileTransferReceiverListener fileTransferReceiverListener);

    public String getId() {
        return getServiceId();
    }

    protected native void releaseNativeInstance();

    public static native String getServiceId();
}
