/*
 * Bridges the CRCP file sender to a FileTransferSender.Listener, relaying its callbacks through
 * one background thread. sendFiles starts a transfer on CrcpManager's current session after
 * clearing the error and cancel flags. onError sets the error flag, which onFinished then reports.
 * If the sender called cancel, onFinished is not passed on. init must precede sendFiles and
 * cancel, since it creates both the executor and the cancel flag.
 */
package com.evrebex.maxhub.mobile.protocol.newprotocol.filetransfer;

import com.evrebex.maxhub.crcp.transfer.sender.IFileTransferSenderListener;
import com.evrebex.maxhub.mobile.protocol.base.FileTransferSender;
import com.evrebex.maxhub.mobile.protocol.newprotocol.CrcpManager;
import com.evrebex.maxhub.screensharesdk.common.utils.RLog;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class FileTransferSenderService {

    private FileTransferSender.Listener mListener;
    private long mLastUpdateTime;
    /**
     * Set by any onError during a transfer and reported by onFinished; reset only by sendFiles, so
     * it covers a whole send.
     */
    private boolean mIsSentError;
    /**
     * Created in init; true from cancel until the next sendFiles, and while true onFinished is not
     * forwarded.
     */
    private AtomicBoolean mIsCancelBySender;
    private ExecutorService mSingleThreadExecutor;

    private IFileTransferSenderListener mFileTransferSenderListener = new IFileTransferSenderListener() {

        @Override
        public void onAcceptConfirmed(final String sessionId, final String[] files) {
            mSingleThreadExecutor.execute(() -> {
                RLog.d("[FILE_SHARE]", "onAcceptConfirmed from[" + sessionId + "],accepted " + (files == null ? 0 : files.length) + "files");
                if (mListener != null) {
                    mListener.onAcceptConfirmed(sessionId, files);
                }
            });
        }

        @Override
        public void onProgressUpdated(final String sessionId, final String filePath, final double progress) {
            final long curNanoTime = System.nanoTime();
            long t = curNanoTime - mLastUpdateTime;
            // Milliseconds since the last report: with t = 400 and progress 0.7 the update is
            // dropped, while t = 1200 or progress 1.0 lets it through.
            t /= 1000 * 1000;
            // report at most about once per second, unless progress reached 1
            if (t <= 1000 && progress != 1.0) {
                return;
            }

            mSingleThreadExecutor.execute(() -> {
                RLog.d("[FILE_SHARE]", "onProgressUpdated from[" + sessionId + "] when sending [ " + filePath + "] with progress:" + progress);
                mLastUpdateTime = curNanoTime;
                if (mListener != null) {
                    mListener.onProgressUpdated(sessionId, filePath, progress);
                }
            });
        }

        @Override
        public void onStateChanged(final String sessionId, final String filePath, final int stateCode) {
            mSingleThreadExecutor.execute(() -> {
                RLog.d("[FILE_SHARE]", "onStateChanged, file path[" + filePath + "],state code[" + stateCode + "]");
                if (mListener != null) {
                    mListener.onStateChanged(sessionId, filePath, stateCode);
                }
            });
        }

        @Override
        public void onError(final String sessionId, final String filePath, final int errorCode) {
            mSingleThreadExecutor.execute(() -> {
                RLog.e("[FILE_SHARE]", "onError when send file [" + filePath + "], error code is " + errorCode);
                mIsSentError = true;
                if (mListener != null) {
                    mListener.onError(sessionId, filePath, errorCode);
                }
            });
        }

        @Override
        public void onStarted(final String sessionId) {
            mSingleThreadExecutor.execute(() -> {
                RLog.d("[FILE_SHARE]", "[" + sessionId + "]start to send files");
                // Only resets the throttle timer; the listener is not told the send started.
                mLastUpdateTime = System.nanoTime();
            });
        }

        @Override
        public void onFinished(final String sessionId) {
            mSingleThreadExecutor.execute(() -> {
                RLog.d("[FILE_SHARE]", "[" + sessionId + "]send files has finished");
                // After a cancel through this service, onFinished is withheld; otherwise the
                // listener learns whether any error occurred during the send.
                if (mListener != null && !mIsCancelBySender.get()) {
                    mListener.onFinished(sessionId, mIsSentError);
                }
            });
        }

    };

    public void init(FileTransferSender.Listener listener) {
        mListener = listener;
        mIsCancelBySender = new AtomicBoolean(false);
        mSingleThreadExecutor = Executors.newSingleThreadExecutor();
        CrcpManager.getInstance().getFileTransferSender().setListener(mFileTransferSenderListener);
    }

    public void destroy() {
        mListener = null;
        // The null check lets destroy run even if init never did, in which case no callback was
        // registered to remove.
        if (mSingleThreadExecutor != null) {
            CrcpManager.getInstance().getFileTransferSender().setListener(null);
            mSingleThreadExecutor.shutdownNow();
        }
    }

    public void cancel(String[] filePathsToCancel) {
        RLog.d("[FILE_SHARE]", "Cancel sending " + filePathsToCancel.length + " files.");
        // Set before the CRCP cancel call so an onFinished queued in response already sees it.
        mIsCancelBySender.set(true);
        String sessionId = CrcpManager.getInstance().getSessionId();
        CrcpManager.getInstance().getFileTransferSender().cancel(sessionId, filePathsToCancel);
    }

    public void sendFiles(String[] filePathsToSend) {
        RLog.d("[FILE_SHARE]", "Request to send " + filePathsToSend.length + " files.");
        // Reset per call, so a failure in an earlier send does not mark this one.
        mIsSentError = false;
        mIsCancelBySender.set(false);
        String sessionId = CrcpManager.getInstance().getSessionId();
        CrcpManager.getInstance().getFileTransferSender().sendFiles(sessionId, filePathsToSend);
    }

}
