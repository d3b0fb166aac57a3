/*
 * Wraps the file-transfer sending service: it sends or cancels a list of content URIs and turns
 * the service's callbacks into events for one listener. Each URI goes out as its string plus "/"
 * plus its display file name. Every per-file callback strips that last segment, so the listener
 * sees the original URI string. Sending and cancelling do nothing while the connection is down or
 * when the list is null or empty. The service gets its SendListener only when the manager listener
 * is set.
 */
package com.evrebex.maxhub.screensharesdk.fileshare;

import android.content.Context;
import android.net.Uri;

import com.evrebex.maxhub.mobile.protocol.base.FileTransferSender;
import com.evrebex.maxhub.mobile.protocol.newprotocol.filetransfer.FileTransferSenderService;
import com.evrebex.maxhub.screensharesdk.ScreenShare;
import com.evrebex.maxhub.screensharesdk.callback.IManager;
import com.evrebex.maxhub.screensharesdk.common.utils.RLog;
import com.evrebex.maxhub.screensharesdk.common.utils.UriUtil;

import java.util.List;

/**
 * <p>
 * 文件说明: 文件传输发送管理类
 */
public class FileTransferSenderManager implements IManager {

    /**
     * 文件传输发送服务类
     */
    private FileTransferSenderService mService;
    /**
     * 文件传输发送状态管理器
     */
    private FileTransferSenderManagerListener mFileTransferSenderManagerListener;

    /**
     * 构造
     */
    public FileTransferSenderManager() {
        mService = new FileTransferSenderService();
    }

    public void setFileTransferSenderManagerListener(FileTransferSenderManagerListener fileTransferSenderManagerListener) {
        mFileTransferSenderManagerListener = fileTransferSenderManagerListener;
        // Each call re-initialises the service with a fresh SendListener, which reads the manager
        // listener field at callback time.
        mService.init(new SendListener());
        RLog.d("[FILE_SHARE]", "Set file share sender callback {" + mFileTransferSenderManagerListener + "} in SDK");
    }

    /**
     * 发送文件列表
     *
     * @param uris 发送的文件列表
     */
    public void sendFiles(List<Uri> uris) {
        if (!ScreenShare.getInstance().isConnected()) {
            RLog.e("[FILE_SHARE]", "Crcp has disconnected.");
            return;
        }
        if (uris == null || uris.size() == 0) {
            RLog.e("[FILE_SHARE]", "uris is empty, do not send.");
            return;
        }
        // Only the converted strings reach the service; the listener later gets callbacks keyed by
        // the original URI string.
        mService.sendFiles(transformUriToTargetFormat(uris));
    }

    public void cancelSendFiles(List<Uri> uris) {
        if (!ScreenShare.getInstance().isConnected()) {
            RLog.e("[FILE_SHARE]", "Crcp has disconnected.");
            return;
        }
        if (uris == null || uris.size() == 0) {
            RLog.e("[FILE_SHARE]", "uris is empty, do not cancel.");
            return;
        }
        // Built with the same conversion as sendFiles, so a cancel names each file exactly as the
        // send did.
        mService.cancel(transformUriToTargetFormat(uris));
    }

    /**
     * 销毁资源
     */
    @Override
    public void destroy() {
        // Releases the service only; the listener field is left as it is.
        mService.destroy();
    }

    /**
     * 文件传输发送服务类
     */
    private class SendListener implements FileTransferSender.Listener {

        /**
         * 确定接受
         *
         * @param source    来源信息
         * @param filepaths 文件目录路径列表
         */
        @Override
        public void onAcceptConfirmed(String source, String[] filepaths) {
            if (mFileTransferSenderManagerListener != null) {
                // A null or empty accepted list means the receiver refused; in this SDK the
                // receiving manager refuses by accepting an empty array.
                if (filepaths == null || filepaths.length == 0) {
                    mFileTransferSenderManagerListener.onRequestRefused();
                } else {
                    mFileTransferSenderManagerListener.onRequestAgreed();
                }
            }
        }

        /**
         * 接收错误
         *
         * @param source   来源信息
         * @param filepath 文件目录路径
         * @param error    错误码
         */
        @Override
        public void onError(String source, String filepath, int error) {
            if (mFileTransferSenderManagerListener != null) {
                // The service reports the path in the "uri/fileName" form, so it is converted back
                // before the listener sees it.
                mFileTransferSenderManagerListener.onSendingError(getUriStringFromTargetFormat(filepath), error);
            }
        }

        /**
         * 进度更新
         *
         * @param source   来源信息
         * @param filepath 文件目录路径
         * @param progress 发送进度
         */
        @Override
        public void onProgressUpdated(String source, String filepath, double progress) {
            if (mFileTransferSenderManagerListener != null) {
                mFileTransferSenderManagerListener.onSendingProgressUpdated(getUriStringFromTargetFormat(filepath), progress);
            }
        }

        /**
         * 状态更新
         *
         * @param source   来源信息
         * @param filepath 文件目录路径列表
         * @param status   新的状态
         */
        @Override
        public void onStateChanged(String source, String filepath, int status) {
            if (mFileTransferSenderManagerListener != null) {
                mFileTransferSenderManagerListener.onSendingStateChanged(getUriStringFromTargetFormat(filepath), status);
            }
        }

        /**
         * 完成
         *
         * @param source
         * @param hasError
         */
        @Override
        public void onFinished(String source, boolean hasError) {
            if (mFileTransferSenderManagerListener != null) {
                mFileTransferSenderManagerListener.onSendingFinished(hasError);
            }
        }
    }

    /**
     * 将Uri转化为最终传输至对端的格式
     * Uri/FileName
     *
     * @param uriList
     * @return
     */
    private String[] transformUriToTargetFormat(List<Uri> uriList) {
        // Example: a URI whose string ends in ".../42", with file name report.pdf, becomes
        // ".../42/report.pdf". The array keeps the input order.
        String[] uriStringList = new String[uriList.size()];
        Context context = ScreenShare.getInstance().getContext();
        for (int i = 0; i < uriStringList.length; i++) {
            String fileName = UriUtil.getFileName(context, uriList.get(i));
            uriStringList[i] = uriList.get(i).toString() + "/" + fileName;
        }
        return uriStringList;
    }

    private String getUriStringFromTargetFormat(String targetFormat) {
        // Cuts at the last '/', so ".../42/report.pdf" gives back ".../42"; UriFileReader splits
        // incoming paths the same way.
        int index = targetFormat.lastIndexOf('/');
        return targetFormat.substring(0, index);
    }

    /**
     * 文件传输发送状态管理器
     */
    public interface FileTransferSenderManagerListener {

        /**
         * 请求拒绝
         */
        void onRequestRefused();

        /**
         * 请求同意
         */
        void onRequestAgreed();

        /**
         * 发送错误回调
         *
         * @param filepath  文件目录路径
         * @param errorCode 错误码
         */
        void onSendingError(String filepath, int errorCode);

        /**
         * 发送进度更新
         *
         * @param filepath 文件目录路径
         * @param progress 发送进度
         */
        void onSendingProgressUpdated(String filepath, double progress);

        /**
         * 发送状态改变
         *
         * @param filepath   文件目录路径
         * @param stateCode  新的状态
         */
        void onSendingStateChanged(String filepath, int stateCode);

        /**
         * 发送完成回调
         *
         * @param hasError
         */
        void onSendingFinished(boolean hasError);

    }

}
