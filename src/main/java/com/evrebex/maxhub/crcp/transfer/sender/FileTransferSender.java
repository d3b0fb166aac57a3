/*
 * Native-backed sending end of a file transfer that sends or cancels file paths within a session,
 * optionally reading the files through a supplied reader factory.
 */
package com.evrebex.maxhub.crcp.transfer.sender;

import com.evrebex.maxhub.crcp.Service;

public class FileTransferSender extends Service {

    public FileTransferSender() {
    }

    public FileTransferSender(IFileReaderFactory factory) {
        super(factory);
    }

    public native void setListener(IFileTransferSenderListener listener);

    public native void sendFiles(String sessionId, String[] paths);

    public native void cancel(String sessionId, String[] paths);

    protected native void releaseNativeInstance();

    private native long createNativeInstance(IFileReaderFactory factory);

    @Override
    protected long createNativeInstance(Object... args) {
        // No arguments selects the native default by passing a null factory. A first argument that
        // is null, or is not an IFileReaderFactory, fails the instanceof check and throws.
        if (args.length == 0) {
            return createNativeInstance((IFileReaderFactory) null);
        }
        if (args[0] instanceof IFileReaderFactory) {
            return createNativeInstance((IFileReaderFactory) args[0]);
        }
        throw new IllegalArgumentException("factory must be instanceof IVideoSourceFactory of null");
    }

    public static native String getServiceId();

    public String getId() {
        return getServiceId();
    }
}
