/*
 * Stand-in for the native library crcp_bundle (the maker's, not served), written for this project.
 * Robolectric shadow of FileTransferSender's native methods.
 */
package standin.crcp;

import com.evrebex.maxhub.crcp.transfer.sender.FileTransferSender;
import com.evrebex.maxhub.crcp.transfer.sender.IFileReaderFactory;
import com.evrebex.maxhub.crcp.transfer.sender.IFileTransferSenderListener;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import standin.board.ServiceIds;

/**
 * Sends files (file_transfer.sender): keeps its reader factory (null allowed) and its listener.
 */
@Implements(value = FileTransferSender.class, isInAndroidSdk = false)
public class ShadowFileTransferSender {

    @RealObject
    private FileTransferSender real;

    @Implementation
    protected static long createNativeInstance(IFileReaderFactory factory) {
        return NativeHandles.put(new ServiceState(factory));
    }

    @Implementation
    protected static String getServiceId() {
        return ServiceIds.FILE_TRANSFER_SENDER;
    }

    @Implementation
    protected void releaseNativeInstance() {
        NativeHandles.remove(real);
    }

    @Implementation
    protected void setListener(IFileTransferSenderListener listener) {
        ServiceState st = NativeHandles.of(real);
        if (st != null) {
            st.listener = listener;
        }
    }
}
