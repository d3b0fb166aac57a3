/*
 * Wraps the file-transfer receiving service, turning its callbacks into FileInfoWrapper-based
 * events for one listener and sending the user's accept, refuse or cancel decision back. A state
 * field moves from idle to requesting when a request arrives and to receiving when the service
 * reports a start. It goes back to idle on finish, on refusal, or on a remote cancel before the
 * user answers, and it decides which errors reach the listener. An error flag is cleared on agree,
 * set on any error and handed over at finish. The service gets its callback object only when the
 * listener is set, so that call must come first.
 */
package com.evrebex.maxhub.screensharesdk.fileshare;

import com.evrebex.maxhub.crcp.transfer.receiver.FileInfo;
import com.evrebex.maxhub.mobile.protocol.base.FileTransferReceiver;
import com.evrebex.maxhub.mobile.protocol.newprotocol.filetransfer.FileTransferReceiverService;
import com.evrebex.maxhub.screensharesdk.ScreenShare;
import com.evrebex.maxhub.screensharesdk.callback.IManager;
import com.evrebex.maxhub.screensharesdk.common.utils.FileUtils;
import com.evrebex.maxhub.screensharesdk.common.utils.RLog;
import com.evrebex.maxhub.screensharesdk.fileshare.model.FileInfoWrapper;
import com.evrebex.maxhub.screensharesdk.fileshare.model.FileShareErrorCode;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * 文件说明: 文件传输接收管理类
 */
public class FileTransferReceiverManager implements IManager {

    /**
     * 文件接收状态，空闲
     */
    private static final int STATE_IDLE = 1;
    /**
     * 文件接收状态，正在请求
     */
    private static final int STATE_REQUESTING = 2;
    /**
     * 文件接收状态，正在接收
     */
    private static final int STATE_RECEIVING = 3;

    /**
     * 是否发生异常
     */
    private boolean mHasError;

    /**
     * 新协议文件传输接收服务类
     */
    private FileTransferReceiverService mService;
    /**
     * 文件传输接收状态管理器
     */
    private FileTransferReceiverManagerListener mFileTransferReceiverManagerListener;

    /**
     * 当前状态
     */
    private int mState = STATE_IDLE;

    /**
     * 构造
     */
    public FileTransferReceiverManager() {
        mService = new FileTransferReceiverService();
    }

    /**
     * 设置接收文件管理状态监听器，并初始化接收服务
     *
     * @param fileTransferReceiverManagerListener
     */
    public void setFileTransferReceiverManagerListener(
            FileTransferReceiverManagerListener fileTransferReceiverManagerListener) {
        mFileTransferReceiverManagerListener = fileTransferReceiverManagerListener;
        // Each call re-initialises the service with a new ReceiverListener; the callbacks read the
        // manager listener field at the moment they run.
        mService.init(new ReceiverListener());
    }

    public void agreeRequest(List<FileInfoWrapper> fileInfo) {
        if (!ScreenShare.getInstance().isConnected()) {
            RLog.e("[FILE_SHARE]", "Crcp has disconnected.");
            return;
        }
        RLog.d("[FILE_SHARE]", "Agree to accept files");
        // Cleared here so onFinished reports only errors from this accepted transfer; the state
        // stays requesting until the service calls onStarted.
        mHasError = false;
        String[] filePaths = new String[fileInfo.size()];
        for (int i = 0; i < filePaths.length; i++) {
            filePaths[i] = fileInfo.get(i).getFilepath();
        }
        mService.accept(filePaths);
    }

    public void refuseRequest() {
        if (!ScreenShare.getInstance().isConnected()) {
            RLog.e("[FILE_SHARE]", "Crcp has disconnected.");
            return;
        }
        RLog.d("[FILE_SHARE]", "Refuse to accept files.");
        mState = STATE_IDLE;
        // An empty accept list is how refusal is sent; the sending manager in this SDK treats an
        // empty or null confirmed list as a refusal.
        mService.accept(new String[0]);
    }

    /**
     * 取消 接收文件列表
     *
     * @param list
     */
    public void cancelReceiveFile(List<FileInfoWrapper> list) {
        RLog.d("[FILE_SHARE]", "Cancel receive files");
        String[] filesPath = new String[list.size()];
        for (int i = 0; i < filesPath.length; i++) {
            filesPath[i] = list.get(i).getFilepath();
        }
        // The paths are collected from the wrappers in list order, the same way agreeRequest
        // builds its array.
        mService.cancel(filesPath);
    }

    /**
     * 设置接收文件保存的文件夹
     *
     * @param saveDir
     * @throws FileNotFoundException
     */
    public void setSaveDir(String saveDir) throws FileNotFoundException {
        // The directory is prepared through FileUtils before the service is pointed at it.
        FileUtils.createOrExistsDir(saveDir);
        mService.setSaveDir(saveDir);
    }

    /**
     * 文件传输接收服务类
     */
    private class ReceiverListener implements FileTransferReceiver.Listener {

        /**
         * 接受请求
         *
         * @param source
         * @param fileInfos
         */
        @Override
        public void onAcceptRequest(String source, FileInfo[] fileInfos) {
            // Entered whether or not a listener is set, so onError can recognise a cancel that
            // arrives before the user answers.
            mState = STATE_REQUESTING;
            if (mFileTransferReceiverManagerListener != null) {
                List<FileInfoWrapper> fileInfoWrapperList = new ArrayList<>();
                // Each FileInfo from the service is wrapped one-to-one, keeping the service's
                // order.
                for (FileInfo fileInfo : fileInfos) {
                    fileInfoWrapperList.add(new FileInfoWrapper(fileInfo));
                }
                mFileTransferReceiverManagerListener.onAcceptRequest(fileInfoWrapperList);
            }
        }

        /**
         * 接受异常，回调给上一层
         *
         * @param source   来源信息
         * @param filepath 文件目录路径
         * @param error    错误码
         */
        @Override
        public void onError(String source, String filepath, int error) {
            // Set for any error, even one not forwarded below, so that onFinished still reports
            // it.
            mHasError = true;
            // Example: the sender cancels while the user is still deciding. The state goes to idle
            // and onCancelBeforeResponse fires, then the check below returns without calling
            // onReceivedError.
            if (error == FileShareErrorCode.REMOTE_CANCELLED && mState == STATE_REQUESTING) {
                mState = STATE_IDLE;
                if (mFileTransferReceiverManagerListener != null) {
                    mFileTransferReceiverManagerListener.onCancelBeforeResponse();
                }
            }
            // Errors while idle or still requesting are not forwarded; only errors during
            // receiving reach onReceivedError.
            if (mState != STATE_RECEIVING) {
                return;
            }
            if (mFileTransferReceiverManagerListener != null) {
                mFileTransferReceiverManagerListener.onReceivedError(filepath, error);
            }
        }

        /**
         * 开始接受
         *
         * @param s 来源信息
         */
        @Override
        public void onStarted(String s) {
            // From here on, errors are forwarded to the listener.
            mState = STATE_RECEIVING;
        }

        /**
         * 接受进度更新
         *
         * @param source   来源信息
         * @param filepath 文件目录路径
         * @param progress 接受进度
         */
        @Override
        public void onProgressUpdated(String source, String filepath, double progress) {
            if (mFileTransferReceiverManagerListener != null) {
                mFileTransferReceiverManagerListener.onReceivedProgressUpdated(filepath, progress);
            }
        }

        /**
         * 接受状态改变
         *
         * @param source   来源信息
         * @param filepath 文件目录路径
         * @param status   新的状态
         * @param speed    当前速度
         */
        @Override
        public void onStateChanged(String source, String filepath, int status, String speed) {
            if (mFileTransferReceiverManagerListener != null) {
                mFileTransferReceiverManagerListener.onReceivedStateChanged(filepath, status, speed);
            }
        }

        /**
         * 接收完成
         *
         * @param source
         */
        @Override
        public void onFinished(String source) {
            // Reset to idle before notifying. The error flag is passed along but not cleared here;
            // only the next agreeRequest clears it.
            mState = STATE_IDLE;
            if (mFileTransferReceiverManagerListener != null) {
                mFileTransferReceiverManagerListener.onReceivedFinished(mHasError);
            }
        }
    }

    /**
     * 文件传输接收置状态管理器
     */
    public interface FileTransferReceiverManagerListener {

        /**
         * 接受信息
         *
         * @param fileInfoWrapperList 文件信息封装类
         */
        void onAcceptRequest(List<FileInfoWrapper> fileInfoWrapperList);

        /**
         * 取消状态
         */
        void onCancelBeforeResponse();

        /**
         * 收到错误后的回调
         *
         * @param filepath  文件目录路径
         * @param errorCode 错误码
         */
        void onReceivedError(String filepath, int errorCode);

        /**
         * 更新进度回调
         *
         * @param filepath 文件目录路径
         * @param progress 接受进度
         */
        void onReceivedProgressUpdated(String filepath, double progress);

        /**
         * 状态改变
         *
         * @param filepath 文件目录路径
         * @param status   新的状态
         * @param speed    当前速度
         */
        void onReceivedStateChanged(String filepath, int status, String speed);

        /**
         * 接受完成，回调下层
         *
         * @param hasError 是否发生异常
         */
        void onReceivedFinished(boolean hasError);


    }

}
