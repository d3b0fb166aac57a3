/*
 * Stand-in for the native library crcp_bundle (the maker's, not served), written for this project.
 * Robolectric shadow of FileTransferReceiver's native methods.
 */
package standin.crcp;

import com.evrebex.maxhub.crcp.transfer.receiver.FileTransferReceiver;
import com.evrebex.maxhub.crcp.transfer.receiver.IFileTransferReceiverListener;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import standin.board.ServiceIds;

/**
 * Receives files (file_transfer.receiver): created, named and given its listener.
 */
@Implements(value = FileTransferReceiver.class, isInAndroidSdk = false)
public class ShadowFileTransferReceiver {

    @RealObject
    private FileTransferReceiver real;

    @Implementation
    protected static long createNativeInstance(Object[] args) {
        return NativeHandles.put(new ServiceState(args));
    }

    @Implementation
    protected static String getServiceId() {
        return ServiceIds.FILE_TRANSFER_RECEIVER;
    }

    @Implementation
    protected void releaseNativeInstance() {
        NativeHandles.remove(real);
    }

    @Implementation
    protected void setListener(IFileTransferReceiverListener listener) {
        ServiceState st = NativeHandles.of(real);
        if (st != null) {
            st.listener = listener;
        }
    }
}
