/*
 * Bridges the CRCP file receiver's callbacks to a FileTransferReceiver.Listener by queuing them on
 * one background thread, so the listener and the session fields see events in arrival order. init
 * must run first: it creates the executor and registers the callback object with the CRCP
 * receiver. destroy unregisters the callback object and stops the executor. accept and cancel
 * answer the session recorded by the latest accepted request. Files saved during a session are
 * gathered and handed to the system media scanner when that session finishes.
 */
package com.evrebex.maxhub.mobile.protocol.newprotocol.filetransfer;

import android.content.Context;
import android.media.MediaScannerConnection;

import com.evrebex.maxhub.crcp.transfer.receiver.FileInfo;
import com.evrebex.maxhub.crcp.transfer.receiver.IFileTransferReceiverListener;
import com.evrebex.maxhub.mobile.protocol.base.FileTransferReceiver;
import com.evrebex.maxhub.mobile.protocol.newprotocol.CrcpManager;
import com.evrebex.maxhub.screensharesdk.ScreenShare;
import com.evrebex.maxhub.screensharesdk.common.utils.RLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FileTransferReceiverService {

    /**
     * Session id from the most recent onAcceptRequest; accept and cancel send it back, so it is
     * null until a request has arrived.
     */
    private String mSessionId;
    private FileTransferReceiver.Listener mListener;

    /**
     * Save paths of files that reached state code 3 in the current session; filled and cleared
     * only on the executor thread.
     */
    private List<String> mReceiveFilePaths = new ArrayList<>();
    /**
     * System.nanoTime of the last forwarded progress report, or of onStarted, used by the throttle
     * in onProgressUpdated.
     */
    private long mLastUpdateTime;
    private ExecutorService mSingleThreadExecutor;

    private IFileTransferReceiverListener mFileTransferReceiverListener = new IFileTransferReceiverListener() {

        @Override
        public void onAcceptRequest(final String sessionId, final FileInfo[] files) {
            mSingleThreadExecutor.execute(() -> {
                RLog.d("[FILE_SHARE]", "Accepted request, session id[" + sessionId + "]");
                mSessionId = sessionId;
                // A null file array still updates mSessionId but is not passed on to the listener.
                if (mListener != null && files != null) {
                    mListener.onAcceptRequest(sessionId, files);
                }
            });
        }

        @Override
        public void onProgressUpdated(final String sessionId, final String filePath, final double progress) {
            final long curNanoTime = System.nanoTime();
            long t = curNanoTime - mLastUpdateTime;
            // Elapsed nanoseconds divided by 1,000,000 give milliseconds. A call 600 ms after the
            // last report has t = 600 and, with progress 0.4, is dropped; at 1,500,000,000 ns t =
            // 1500 and it is forwarded. Progress of exactly 1.0 always passes, so the final report
            // is not dropped.
            t /= 1000 * 1000;
            // report at most about once per second, unless progress reached 1
            if (t <= 1000 && progress != 1.0) {
                return;
            }

            mSingleThreadExecutor.execute(() -> {
                // The timer moves when the report is forwarded on the executor, not when the
                // callback arrived.
                mLastUpdateTime = curNanoTime;

                if (mListener != null) {
                    mListener.onProgressUpdated(sessionId, filePath, progress);
                }
            });
        }

        @Override
        public void onStateChanged(final String sessionId, final String filePath, final int state, final String savePath) {
            mSingleThreadExecutor.execute(() -> {
                RLog.d("[FILE_SHARE]", "session [" + sessionId + "],state changed, file path[" + filePath + "],state code[" + state + "],savePath[" + savePath + "]");

                // collect saved files for the media scan when the session finishes
                if (state == 3) {
                    mReceiveFilePaths.add(savePath);
                }

                if (mListener != null) {
                    mListener.onStateChanged(sessionId, filePath, state, savePath);
                }
            });

        }

        @Override
        public void onError(final String sessionId, final String filePath, final int errorCode) {
            mSingleThreadExecutor.execute(() -> {
                RLog.e("[FILE_SHARE]", "Receive file error, session id[" + sessionId + "], errorCode:" + errorCode);
                if (mListener != null) {
                    mListener.onError(sessionId, filePath, errorCode);
                }
            });
        }

        @Override
        public void onStarted(final String sessionId) {
            mSingleThreadExecutor.execute(() -> {
                RLog.d("[FILE_SHARE]", "Start to receive files from[" + sessionId + "]");
                // Resetting the timer here holds back the first progress report of a session until
                // about one second after the start, unless it is already 1.0.
                mLastUpdateTime = System.nanoTime();
                if (mListener != null) {
                    mListener.onStarted(sessionId);
                }
            });
        }

        @Override
        public void onFinished(final String sessionId) {
            mSingleThreadExecutor.execute(() -> {
                RLog.d("[FILE_SHARE]", "Receive files from[" + sessionId + "] finished.");
                // The pre-sized array is filled by toArray; a session with no saved files passes a
                // zero-length array to scanFile.
                String[] paths = new String[mReceiveFilePaths.size()];
                paths = mReceiveFilePaths.toArray(paths);
                // add into system media database
                Context context = ScreenShare.getInstance().getContext();
                // Null MIME types let the scanner infer each type, and the null callback means no
                // completion notice comes back.
                MediaScannerConnection.scanFile(context, paths, null, null);
                // Clearing after the scan keeps one session's paths out of the next session's
                // scan.
                mReceiveFilePaths.clear();

                if (mListener != null) {
                    mListener.onFinished(sessionId);
                }
            });
        }


    };

    public void init(FileTransferReceiver.Listener listener) {
        mListener = listener;
        // Created before the callback object is registered, so callbacks arriving right after
        // registration have an executor to queue on.
        mSingleThreadExecutor = Executors.newSingleThreadExecutor();
        RLog.d("[FILE_SHARE]", "set IFileTransferReceiverListener to FileTransferReceiver(Crcp)");
        CrcpManager.getInstance().getFileTransferReceiver().setListener(mFileTransferReceiverListener);
    }

    public void destroy() {
        mListener = null;
        CrcpManager.getInstance().getFileTransferReceiver().setListener(null);
        // shutdownNow discards queued callbacks, and any task already running finds mListener
        // null, so nothing more reaches the old listener.
        mSingleThreadExecutor.shutdownNow();
    }

    public void accept(String[] filesPath) {
        // Uses the session id stored by the last onAcceptRequest.
        CrcpManager.getInstance().getFileTransferReceiver().accept(mSessionId, filesPath);
    }


    public void cancel(String[] filesPath) {
        CrcpManager.getInstance().getFileTransferReceiver().cancel(mSessionId, filesPath);
    }


    public void setSaveDir(String dir) throws FileNotFoundException {
        RLog.d("[FILE_SHARE]", "Set file path[" + dir + "] to save files");
        // Validation comes first: a missing path or a non-directory throws FileNotFoundException
        // and the CRCP receiver's save dir is left unchanged.
        checkDirIfExist(dir);
        CrcpManager.getInstance().getFileTransferReceiver().setSaveDir(dir);
    }

    private void checkDirIfExist(String dir) throws FileNotFoundException {
        RLog.d("[FILE_SHARE]", "Check file path[" + dir + "] if exit.");
        File saveDir = new File(dir);
        if (!saveDir.exists() || !saveDir.isDirectory()) {
            throw new FileNotFoundException("Dir is not exist or not a directory!");
        }
    }

}
