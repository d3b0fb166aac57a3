/*
 * Shows one photo on a receiver by serving the file from a local HTTP server and sending the
 * receiver its address. requestShowPhoto compresses the image into a cache directory, skipping
 * GIFs, names already cached and small files. onCompressSuccess then starts the server if needed
 * and binds the file. It either sends the show command at once, or, when nothing is being cast,
 * first asks the session audit for permission. init must run first: it stores the UI listener and
 * media status and registers for receiver events, which are forwarded to that listener.
 * sendExitPhotoCommand sets a cancel flag, so a compression that finishes later is dropped.
 */
package com.evrebex.maxhub.mobile.protocol.newprotocol.photo;

import android.net.Uri;
import android.text.TextUtils;

import com.evrebex.maxhub.crcp.photo.sender.PhotoBrowserSenderListener;
import com.evrebex.maxhub.mobile.protocol.base.PhotoBrowse;
import com.evrebex.maxhub.mobile.protocol.base.SessionAudit;
import com.evrebex.maxhub.mobile.protocol.newprotocol.CrcpManager;
import com.evrebex.maxhub.screensharesdk.ScreenShare;
import com.evrebex.maxhub.screensharesdk.SessionAuditManager;
import com.evrebex.maxhub.screensharesdk.common.base.BaseFileInfo;
import com.evrebex.maxhub.screensharesdk.common.photocompress.InputStreamAdapter;
import com.evrebex.maxhub.screensharesdk.common.photocompress.Luban;
import com.evrebex.maxhub.screensharesdk.common.photocompress.OnCompressListener;
import com.evrebex.maxhub.screensharesdk.common.utils.FileUtils;
import com.evrebex.maxhub.screensharesdk.common.utils.NetworkUtil;
import com.evrebex.maxhub.screensharesdk.common.utils.RLog;
import com.evrebex.maxhub.screensharesdk.httpserver.HttpServerManager;
import com.evrebex.maxhub.screensharesdk.media.MediaStatus;
import com.evrebex.maxhub.screensharesdk.photo.PhotoCastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 发送端请求接收端显示单张照片,发送端发送控制命令，图片以服务地址形式发送数据交互实现
 */
public class PhotoBrowseProtocolService {

    private static final String TAG = "NewPhotoBrowseService";

    //压缩图片临时存放目录
    public static final String COMPRESS_CACHE_PATH = PhotoCastManager.CACHE_PATH + File.separator + "compress_img";

    //压缩阈值，大小低于阈值前提下，格式符合要求的，不压缩
    public static final int COMPRESS_IGNORE_SIZE_KB = 100;

    private PhotoBrowse.Listener mListener;

    /**
     * Set only by init. onCompressSuccess compares it with IDLE to decide whether a share request
     * is needed first.
     */
    private volatile MediaStatus mediaStatus;

    /**
     * Photo waiting for the session audit answer; onRequestAllowed sends it.
     */
    private BaseFileInfo mCurrentShowPhoto;

    //true 用户已结束照片投屏
    private Boolean mIsCancelPlay = false;

    public void init(PhotoBrowse.Listener listener, MediaStatus mediaStatus) {
        this.mediaStatus = mediaStatus;
        RLog.d(TAG, "init PhotoBrowseService");
        mListener = listener;
        CrcpManager.getInstance().getPhotoBrowseSender().setListener(mOnPhotoServiceListener);
    }

    public void sendPhotoShowCommand(String ip, int port, String relativeUrl, double maxZoomIn) {

        RLog.d(TAG, "sendPhotoShowCommand, request photo show,"
                + "ip:" + ip
                + ",port:" + port
                + ",uri:" + relativeUrl
                + ",maxZoomIn:" + maxZoomIn);
        CrcpManager.getInstance().getPhotoBrowseSender().sendPhotoShowCommand(ip, port, relativeUrl, maxZoomIn);
    }

    /**
     * 照片缩放通知
     *
     * @param centerX x坐标在原图中的百分比
     * @param centerY y坐标在原图中的百分比
     * @param scale   缩放比例
     */
    public void sendPhotoScaleCommand(double centerX, double centerY, double scale) {
        RLog.d(TAG, "sendPhotoScaleCommand centerX:" + centerX
                + "/centerY:" + centerY + "/scale:" + scale);
        CrcpManager.getInstance().getPhotoBrowseSender().sendPhotoScaleCommand(centerX, centerY, scale);
    }

    /**
     * 照片退出通知
     */
    public void sendExitPhotoCommand() {
        RLog.d(TAG, "sendExitPhotoShowCommand");
        // Set before the exit command goes out, so a compression still running for this photo will
        // not show it again.
        mIsCancelPlay = true;
        CrcpManager.getInstance().getPhotoBrowseSender().sendExitPhotoCommand();
    }

    /**
     * 投屏请求，获取压缩图
     *
     * @param photo 照片详情
     */
    public void requestShowPhoto(BaseFileInfo photo) {
        mIsCancelPlay = false;

        String cachePath = COMPRESS_CACHE_PATH;

        //创建压缩图片缓存目录
        FileUtils.createOrExistsDir(cachePath);

        Luban.with(ScreenShare.getInstance().getContext())
                //忽略阈值 单位kb
                .ignoreBy(COMPRESS_IGNORE_SIZE_KB)
                .setFocusAlpha(true)
                .load(new MyInputStreamAdapter(photo))
                .setTargetDir(cachePath)
                .setRenameListener(s -> s)
                .filter(path -> {
                    //不压缩缓存区已有文件
                    File file = new File(COMPRESS_CACHE_PATH + File.separator + photo.getName());
                    //.gif 不压缩
                    return !TextUtils.isEmpty(path) && !path.toLowerCase().endsWith(".gif") && !file.exists();
                }).setCompressListener(new OnCompressListener() {
            @Override
            public void onStart() {
                RLog.d("compress onStart() ");
            }

            @Override
            public void onSuccess(File file) {
                // Falls back in order: the compressed file, then a cached file of the same name,
                // then the original photo info unchanged.
                BaseFileInfo baseFileInfo = photo;
                if (file != null && file.exists()) {
                    baseFileInfo = copyPhotoInfo(photo, file);
                } else {
                    //未得到压缩文件时，使用缓存区中的同名文件
                    File cacheFile = new File(COMPRESS_CACHE_PATH + File.separator + photo.getName());
                    if (cacheFile.exists()) {
                        RLog.d(TAG, "no compress,use cache");
                        baseFileInfo = copyPhotoInfo(photo, cacheFile);
                    }
                }

                if (mListener != null) {
                    // A result that arrives after the user exited is discarded; the UI gets
                    // neither success nor failure.
                    if (mIsCancelPlay) {
                        RLog.d(TAG, "onSuccess: ");
                        return;
                    }
                    onCompressSuccess(baseFileInfo);
                }
            }

            @Override
            public void onError(Throwable throwable) {
                RLog.d(TAG, "compress onError，error msg : " + throwable.getMessage());
                // Compression failure is reported as a photo failure; no server is started.
                if (mListener != null) {
                    mListener.onPhotoFail();
                }
            }
        }).launch();
    }

    /**
     * 压缩成功后处理
     *
     * @param photo 压缩后的照片信息
     */
    private void onCompressSuccess(BaseFileInfo photo) {
        HttpServerManager manager = HttpServerManager.getInstance();
        // The server starts lazily. If it fails to start, the UI gets onPhotoFail and nothing is
        // bound or sent.
        if (!manager.isServerAlive()) {
            try {
                manager.startServer();
            } catch (IOException e) {
                RLog.e(TAG, "Start server error, error message : " + e.getMessage());
                if (mListener != null) {
                    mListener.onPhotoFail();
                }
                return;
            }
        }
        //绑定压缩后的文件
        manager.bindPlayObject(photo);
        //判断是否需要申请（考虑多种投屏同一功能）
        SessionAuditManager sessionAuditManager = ScreenShare.getInstance().getSessionAuditManager();
        // Permission is requested only when nothing is being cast and the audit is supported; in
        // every other case the photo is sent directly.
        if (mediaStatus == MediaStatus.IDLE && sessionAuditManager.supportSessionAudit()) {
            //当是未投屏状态时，直接申请
            sessionAuditManager.setListener(mSessionAuditListener);
            sessionAuditManager.applyForShare();
            mCurrentShowPhoto = photo;
        } else {
            //否则直接发送
            sendPhotoShowCommand(photo);
        }
    }

    /**
     * 拷贝照片信息
     *
     * @param fromInfo 来源信息
     * @param file     目标文件
     */
    private BaseFileInfo copyPhotoInfo(BaseFileInfo fromInfo, File file) {
        // Builds a new info for the compressed file. Name and date come from the source, while URI
        // and size come from the file on disk.
        BaseFileInfo baseFileInfo = new BaseFileInfo();
        baseFileInfo.setName(fromInfo.getName());
        baseFileInfo.setUri(Uri.parse(file.getAbsolutePath()));
        baseFileInfo.setSize(file.length());
        baseFileInfo.setDate(fromInfo.getDate());
        baseFileInfo.setFileType(3);
        RLog.d("compress success " + file.getAbsolutePath());
        return baseFileInfo;
    }

    /**
     * 自定义适配压缩图片
     */
    private class MyInputStreamAdapter extends InputStreamAdapter {

        private BaseFileInfo mInfo;

        public MyInputStreamAdapter(BaseFileInfo info) {
            this.mInfo = info;
        }

        @Override
        public InputStream openInternal() throws IOException {
            // Uses the local cache copy when its path is set and the file exists; otherwise it
            // reads from the content URI through the resolver.
            if (TextUtils.isEmpty(mInfo.getCacheFilePath())) {
                return ScreenShare.getInstance().getContext().getContentResolver().openInputStream(mInfo.getUri());
            } else {
                File file = new File(mInfo.getCacheFilePath());
                if (file.exists()) {
                    return new FileInputStream(file);
                }
                return ScreenShare.getInstance().getContext().getContentResolver().openInputStream(mInfo.getUri());
            }
        }

        @Override
        public String getPath() {
            // Supplies the photo's name rather than a filesystem path.
            return mInfo.getName();
        }
    }

    /**
     * 会话审计监听
     */
    private SessionAudit.Listener mSessionAuditListener = new SessionAudit.Listener() {
        @Override
        public void onRequestAllowed() {
            RLog.d(TAG, "apply to share is allowed");
            // Sends only if onCompressSuccess stored a photo while waiting for permission.
            if (mCurrentShowPhoto != null) {
                sendPhotoShowCommand(mCurrentShowPhoto);
            }
        }

        @Override
        public void onRequestDenied() {
            RLog.d(TAG, "apply to share is rejected");
            if (mListener != null) {
                mListener.onRequestDenied();
            }
        }

        @Override
        public void onLocked(boolean local) {
            RLog.d(TAG, "session audit onLocked :" + local);
            if (mListener != null) {
                mListener.onLocked(local);
            }
        }

        @Override
        public void onUnlocked(boolean local) {
            // Unlocking is only logged; the UI is not told.
            RLog.d(TAG, "session audit onUnlocked :" + local);
        }
    };

    /**
     * 发送照片服务监听，包括照片缩放、退出传递给UI层
     */
    private PhotoBrowserSenderListener mOnPhotoServiceListener = new PhotoBrowserSenderListener() {

        @Override
        public void onPhotoSuccess() {
            RLog.d(TAG, "Photo onPhotoSuccess");
            if (mListener != null) {
                mListener.onPhotoSuccess();
            }
        }

        @Override
        public void onPhotoFail() {
            RLog.d(TAG, "Photo onPhotoFail");
            if (mListener != null) {
                mListener.onPhotoFail();
            }
        }

        @Override
        public void onOutOfRange(int range) {
            RLog.d(TAG, "Photo onOutOfRange:" + range);
            if (mListener != null) {
                mListener.onOutOfRange(range);
            }
        }

        @Override
        public void onScale(double centerX, double centerY, double scale) {
            RLog.d(TAG, "Photo onScale");
            if (mListener != null) {
                mListener.onScale(centerX, centerY, scale);
            }
        }

        @Override
        public void onExitPhotoByServer() {
            RLog.d(TAG, "Photo onExitPhotoByServer");
            if (mListener != null) {
                mListener.onExitPhotoByServer();
            }
        }

        @Override
        public void onLoadProgress(int progress) {
            // Load progress is logged but not forwarded to the UI.
            RLog.d(TAG, "Photo onLoadProgress");
        }
    };

    /**
     * 直接发送图片信息
     *
     * @param baseFileInfo 照片信息
     */
    private void sendPhotoShowCommand(BaseFileInfo baseFileInfo) {
        // Builds the address the receiver fetches from: the Wi-Fi IP, the server's listening port
        // and the file URI with the name appended. A URI of /x/a.jpg and the name a.jpg give
        // /x/a.jpg/file_name=a.jpg. Zoom-in is capped at 3.
        String ip = NetworkUtil.getWifiIpString();
        int port = HttpServerManager.getInstance().getListeningPort();
        String uri = baseFileInfo.getUri().toString() + "/file_name=" + baseFileInfo.getName();
        double maxZoomIn = 3.0;
        RLog.d(TAG, "sendPhotoShowCommand, request photo show,ip:" + ip
                + ",port:" + port
                + ",uri:" + uri
                + ",maxZoomIn:" + maxZoomIn);
        sendPhotoShowCommand(ip, port, uri, maxZoomIn);
    }
}
