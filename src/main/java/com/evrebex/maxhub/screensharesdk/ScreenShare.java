/*
 * Provides one process-wide entry point for the screen-sharing SDK. The first init sets up
 * logging, clears the photo cache and loads codec limits, and most getters and setters here just
 * forward to a ScreenRequest config that is created when first needed. Feature managers live in
 * the FunConfigManager registry, looked up by class. ConnectManager and ScreenMirrorManager are
 * created on first request, while the other managers are only looked up, several behind
 * CrcpManager capability checks that throw a RuntimeException when the needed module is absent.
 * After addCrcpListener registers mCrcpManagerListener, a CRCP disconnect or error tears down the
 * managers, stops MirrorService, reports once to the ConnectListener and then clears it.
 */
package com.evrebex.maxhub.screensharesdk;

import android.content.Context;

import com.evrebex.maxhub.aircode.AirCodeManager;
import com.evrebex.maxhub.mobile.protocol.newprotocol.CrcpManager;
import com.evrebex.maxhub.screensharesdk.bluetooth.BTManager;
import com.evrebex.maxhub.screensharesdk.common.codec.CodecLimit;
import com.evrebex.maxhub.screensharesdk.common.utils.AssetsUtil;
import com.evrebex.maxhub.screensharesdk.common.utils.RLog;
import com.evrebex.maxhub.screensharesdk.config.FunConfigManager;
import com.evrebex.maxhub.screensharesdk.config.ScreenRequest;
import com.evrebex.maxhub.screensharesdk.connection.ConnectionInfo;
import com.evrebex.maxhub.screensharesdk.connection.linkcode.IAirConnectListener;
import com.evrebex.maxhub.screensharesdk.connection.linkcode.LinkCodeEnv;
import com.evrebex.maxhub.screensharesdk.connection.linkcode.LinkCodeParse;
import com.evrebex.maxhub.screensharesdk.device.DeviceInfoManager;
import com.evrebex.maxhub.screensharesdk.discover.DiscoverManager;
import com.evrebex.maxhub.screensharesdk.fileshare.FileTransferReceiverManager;
import com.evrebex.maxhub.screensharesdk.fileshare.FileTransferSenderManager;
import com.evrebex.maxhub.screensharesdk.httpserver.HttpServerManager;
import com.evrebex.maxhub.screensharesdk.media.MediaCastManager;
import com.evrebex.maxhub.screensharesdk.mirror.MirrorService;
import com.evrebex.maxhub.screensharesdk.mirror.video.encode.EncoderType;
import com.evrebex.maxhub.screensharesdk.notification.NotificationHelper;
import com.evrebex.maxhub.screensharesdk.photo.PhotoCastManager;
import com.evrebex.maxhub.screensharesdk.remotecontrol.RemoteControlManager;

public class ScreenShare {
    private static final String TAG = "ScreenShare";
    /**
     * Volatile so that the unsynchronized first null check in getInstance never sees a partly
     * built instance.
     */
    private static volatile ScreenShare sInstance;
    /**
     * Only changed through the deprecated setStatus; the CRCP listener reads it for its log lines
     * only.
     */
    private ScreenShareStatus mStatus = ScreenShareStatus.IDLE;
    /**
     * Set by the first init call. Nothing shown resets it, so a later init, even after destroy,
     * only logs an error and does nothing.
     */
    private boolean mIsInit = false;

    /**
     * Cleared right after it receives onDisconnect or onError, so a caller must set it again for
     * each new connection to hear about that one.
     */
    private ConnectListener mConnectListener;

    private ScreenShare() {
    }

    /**
     * Double-checked locking: the outer check skips the class lock once the instance exists, and
     * the inner check stops two threads that both saw null from each creating an instance.
     */
    public static ScreenShare getInstance() {
        if (sInstance == null) {
            synchronized (ScreenShare.class) {
                if (sInstance == null) {
                    sInstance = new ScreenShare();
                }
            }
        }
        return sInstance;

    }

    /**
     * Returns this for chaining. Only the first call does the work; later calls leave the stored
     * context and all other state as they were.
     */
    public ScreenShare init(Context context) {
        if (!mIsInit) {
            RLog.init(context);
            RLog.d("ScreenShare", "screenShare init");
            // Stored as given, whereas setContext keeps the application context instead.
            mContext = context;
            // Clears photo cache left from an earlier run before any casting starts; destroy does
            // the same on the way out.
            PhotoCastManager.deleteCache();
            CodecLimit.initCodecLimit();
            RLog.d(TAG, "Sdk version: " + AssetsUtil.getString(context, "version"));
            mIsInit = true;
        } else {
            RLog.e(TAG, "ScreenShare SDK is already initialized！！！");
        }
        return this;
    }

    @Deprecated
    public ScreenShare setIsKillServiceWhenTaskRemove(boolean isKillServiceWhenTaskRemove) {
        getConfig().setIsKillServiceWhenTaskRemove(isKillServiceWhenTaskRemove);
        return this;
    }

    @Deprecated
    public boolean getIsKillServiceWhenTaskRemove() {
        return getConfig().getIsKillServiceWhenTaskRemove();
    }

    @Deprecated
    public ScreenShare setForceFixedOrientation(boolean isFixed) {
        getConfig().setForceFixedOrientation(isFixed);
        return this;
    }

    @Deprecated
    public boolean getForceFixedOrientation() {
        return getConfig().getForceFixedOrientation();
    }

    @Deprecated
    public void setShowNotification(boolean isShowNotification, Class<?> notificationActivity) {
        getConfig().setShowNotification(isShowNotification, notificationActivity);
    }

    @Deprecated
    public void setNotificationEnable(boolean isShowNotification) {
        getConfig().setNotificationEnable(isShowNotification);
    }

    @Deprecated
    public boolean isShowNotification() {
        return getConfig().isShowNotification();
    }

    @Deprecated
    public void setNotificationListener(NotificationHelper.NotificationListener notificationListener) {
        getConfig().setNotificationListener(notificationListener);
    }

    @Deprecated
    public Class<?> getNotificationActivity() {
        return getConfig().getNotificationActivity();
    }

    /**
     * need call this method when use maxhub SDK
     */
    public void init(Context context, Class<?> maxhubHostActivity) {
        // Delegates to init(Context), so the once-only rule applies here as well.
        init(context);
    }

    /**
     * Null until init or setContext runs; disconnect tests it to tell whether the SDK was set up.
     */
    private Context mContext;

    public Context getContext() {
        return mContext;
    }

    public void setContext(Context context) {
        // A null context throws NullPointerException here, before anything is stored.
        mContext = context.getApplicationContext();
        RLog.d(TAG, "set Context");
    }

    /**
     * Created on demand by getConfig. If setConfig sets it to null, the next getConfig builds a
     * fresh default ScreenRequest.
     */
    private ScreenRequest mScreenShareConfig;


    @Deprecated
    public int getOutLength() {
        return getConfig().getOutLength();
    }

    @Deprecated
    public ScreenShare setOutResolution(int outLength, int orientation) {
        getConfig().setOutResolution(outLength, orientation);
        return this;
    }

    @Deprecated
    public int getFps() {
        return getConfig().getFps();
    }

    @Deprecated
    public ScreenShare setFps(int fps) {
        getConfig().setFps(fps);
        return this;
    }

    @Deprecated
    public int getBitRate() {
        return getConfig().getBitRate();
    }

    @Deprecated
    public void setBitRate(int bitRate) {
        getConfig().setBitRate(bitRate);
    }

    @Deprecated
    public void setMirrorQualityLevel(MirrorQualityControl.Level level) {
        getConfig().setMirrorQualityLevel(level);
    }

    @Deprecated
    public MirrorQualityControl.Level getMirrorQualityLevel() {
        return getConfig().getMirrorQualityLevel();
    }

    @Deprecated
    public synchronized boolean isForceEncodeAudioByMediaCodec() {
        return getConfig().isForceEncodeAudioByMediaCodec();
    }

    @Deprecated
    public EncoderType getMirrorEncodeType() {
        return getConfig().getMirrorEncodeType();
    }

    @Deprecated
    public void setMirrorEncodeType(EncoderType type) {
        getConfig().setMirrorEncodeType(type);
    }


    @Deprecated
    public synchronized ScreenShare setForceEncodeAudioByMediaCodec(boolean isForceEncodeAudioByMediaCodec) {
        getConfig().setForceEncodeAudioByMediaCodec(isForceEncodeAudioByMediaCodec);
        return this;
    }

    @Deprecated
    public void enableMultiMirror(boolean isEnableMultiMirror) {
        getConfig().enableMultiMirror(isEnableMultiMirror);
    }

    @Deprecated
    public boolean isEnableMultiMirror() {
        return getConfig().isEnableMultiMirror();
    }

    /**
     * Disconnects first, while the registry still holds the ConnectManager, then releases the
     * registry and clears the photo cache. mIsInit and the config are kept.
     */
    public void destroy() {
        disconnect();
        FunConfigManager.getInstance().release();
        PhotoCastManager.deleteCache();
    }

    public ConnectionInfo getScanConnectionInfo(String scanResult) {
        // getConnectManager creates a ConnectManager if none is registered, so parsing works
        // before any connection exists.
        return getConnectManager().getScanConnectionInfo(scanResult);
    }

    @Deprecated
    public ScreenShareStatus getStatus() {
        return mStatus;
    }

    @Deprecated
    public synchronized void setStatus(ScreenShareStatus status) {
        this.mStatus = status;
    }

    @Deprecated
    public ScreenShare setMirrorMute(boolean mute) {
        getConfig().setMirrorMute(mute);
        return this;
    }

    @Deprecated
    public boolean IsMirrorMute() {
        return getConfig().IsMirrorMute();
    }

    @Deprecated
    public boolean isReceiverSupportBluetooth() {
        return getConfig().isReceiverSupportBluetooth();
    }


    public void setConnectListener(ConnectListener listener) {
        mConnectListener = listener;
    }

    /**
     * Package-private. Must be called before a connection for disconnect and error events to reach
     * mConnectListener. destroyManager removes the listener again, so each connection needs its
     * own call.
     */
    void addCrcpListener() {
        CrcpManager.getInstance().addCrcpManagerListener(mCrcpManagerListener);
    }

    /**
     * 断开连接
     */
    public synchronized void disconnect() {
        if (mContext != null) {
            // Looked up without creating one, so disconnecting when no ConnectManager is
            // registered skips this step.
            ConnectManager connectManager = FunConfigManager.getInstance().get(ConnectManager.class);
            if (connectManager != null)
                connectManager.disconnect();
        }

        //多屏标签
        if (getInstance().getConfig().isEnableMultiMirror() && getMulConnectManager() != null) {
            getMulConnectManager().disConnect();
        }
    }

    /**
     * Both callbacks tear down first and notify second, so the app hears of the event only after
     * the HTTP server, registered managers and MirrorService were handled.
     */
    CrcpManager.OnCrcpManagerListener mCrcpManagerListener = new CrcpManager.OnCrcpManagerListener() {
        @Override
        public void onDisconnected(String msg) {
            destroyManager();
            RLog.d(TAG, "onDisconnected,current status: " + String.valueOf(mStatus) + ", " + Thread.currentThread());
            // Same monitor as disconnect and setStatus, so reading, calling and clearing the
            // listener cannot interleave with those calls on another thread.
            synchronized (ScreenShare.this) {
                ConnectionInfo connectionInfo = getConnectManager().getConnectSession().getConnectionInfo();
                if (mConnectListener != null) {
                    mConnectListener.onDisconnect(connectionInfo);
                    // Cleared so that a later onError or onDisconnect produces no second callback
                    // to the same listener.
                    mConnectListener = null;
                }
            }
        }

        @Override
        public void onError(String msg, int code) {
            destroyManager();
            RLog.d(TAG, "onError,current status: " + String.valueOf(mStatus) + ", " + Thread.currentThread());
            synchronized (ScreenShare.this) {
                if (mConnectListener != null) {
                    mConnectListener.onError(msg, code);
                    mConnectListener = null;
                }
            }
        }
    };

    /**
     * Stops the HTTP server only when the connection supports photo casting and the server is
     * alive. It then unregisters the CRCP listener, calls FunConfigManager.disConnect and stops
     * MirrorService with the stored context.
     */
    private void destroyManager() {
        if (getConnectManager().isSupportPhoto()) {
            if (HttpServerManager.getInstance().isServerAlive())
                HttpServerManager.getInstance().stopServer();
        }
        CrcpManager.getInstance().removeCrcpManagerListener(mCrcpManagerListener);
        FunConfigManager.getInstance().disConnect();
        MirrorService.stopMe(mContext);
    }

    public boolean isLegalQrcode(String qrCode) {
        // Validation is left entirely to AirCodeManager.checkQrcode.
        return AirCodeManager.checkQrcode(qrCode);
    }

    @Deprecated
    public boolean isConnected() {
        return getConnectManager().isConnected();
    }

    @Deprecated
    public void connectByAirCode(String airCode, ServerConnectCallback serverConnectCallback) {
        // isFirstVersion always returns false, so the air code always becomes the CRCP auth key
        // before connecting.
        if (!isFirstVersion()) {
            CrcpManager.getInstance().setAuthKey(airCode);
        }
        getConnectManager().connectByAirCode(airCode, serverConnectCallback);
    }

    @Deprecated
    public void connect(String qrCode, boolean isUseApConnect, ServerConnectCallback serverConnectCallback) {
        // As in connectByAirCode, the auth key is always set, here to a fixed string rather than
        // the scanned code.
        if (!isFirstVersion()) {
            CrcpManager.getInstance().setAuthKey("MAXHUB");
        }
        getConnectManager().connect(qrCode, isUseApConnect, serverConnectCallback);
    }

    @Deprecated
    public boolean isSupportMirror() {
        return getConnectManager().isSupportMirror();
    }

    @Deprecated
    public void connect(ConnectionInfo connectionInfo, boolean isUseApConnect, ServerConnectCallback serverConnectCallback) {
        if (!isFirstVersion()) {
            CrcpManager.getInstance().setAuthKey("MAXHUB");
        }
        getConnectManager().connect(connectionInfo, isUseApConnect, serverConnectCallback);
    }

    @Deprecated
    public boolean isSupportMedia() {
        return getConnectManager().isSupportMedia();
    }

    @Deprecated
    public boolean isSupportPhoto() {
        return getConnectManager().isSupportPhoto();
    }

    @Deprecated
    public boolean isSupportFileTransfer() {
        return getConnectManager().isSupportFileTransfer();
    }

    @Deprecated
    public boolean isSupportRemoteControl() {
        return getConnectManager().isSupportRemoteController();
    }

    public ScreenMirrorManager getScreenMirrorManager() {
        // Throws instead of returning null when the mirror module is absent, so callers learn of
        // the missing dependency on first use.
        if (!CrcpManager.getInstance().isCrcpHasMirrorClass()) {
            throw new RuntimeException("module:mirror_video_sender not found，please check dependencies{} in build.gradle  or remove this function");
        }
        ScreenMirrorManager screenMirrorManager = FunConfigManager.getInstance().get(ScreenMirrorManager.class);
        if (screenMirrorManager == null) {
            screenMirrorManager = new ScreenMirrorManager();
            // Registered under the simple class name so later calls reuse this instance instead of
            // creating another.
            FunConfigManager.getInstance().put(ScreenMirrorManager.class.getSimpleName(), screenMirrorManager);
        }
        return screenMirrorManager;
    }

    public CameraMirrorManager getCameraMirrorManager() {
        if (!CrcpManager.getInstance().isCrcpHasMirrorClass()) {
            throw new RuntimeException("module:mirror_video_sender not found，please check dependencies{} in build.gradle  or remove this function");
        }
        // Only looked up, never created here, so the result is null unless the manager was
        // registered elsewhere.
        return FunConfigManager.getInstance().get(CameraMirrorManager.class);
    }

    public ConnectManager getConnectManager() {
        // Creates and registers a ConnectManager when none exists, so this never returns null;
        // many methods here chain calls on its result.
        ConnectManager connectManager = FunConfigManager.getInstance().get(ConnectManager.class);
        if (connectManager == null) {
            connectManager = new ConnectManager();
            FunConfigManager.getInstance().put(ConnectManager.class.getSimpleName(), connectManager);
        }
        return connectManager;
    }

    public MediaCastManager getMediaCastManager() {
        // Media casting is gated by the photo capability check, not a separate media check.
        if (!CrcpManager.getInstance().isCrcpHasPhotoClass()) {
            throw new RuntimeException("module:filesender not found，please check dependencies{} in build.gradle  or remove this function");
        }
        return FunConfigManager.getInstance().get(MediaCastManager.class);
    }


    public PhotoCastManager getPhotoCastManager() {
        if (!CrcpManager.getInstance().isCrcpHasPhotoClass()) {
            throw new RuntimeException("module:PhotoCast not found，please check dependencies{} in build.gradle  or remove this function");
        }
        return FunConfigManager.getInstance().get(PhotoCastManager.class);
    }

    public FileTransferSenderManager getFileTransferSenderManager() {
        if (!CrcpManager.getInstance().isCrcpHasFileTransferClass()) {
            throw new RuntimeException("module:fileTransfer not found，please check dependencies{} in build.gradle  or remove this function");
        }
        return FunConfigManager.getInstance().get(FileTransferSenderManager.class);
    }

    public FileTransferReceiverManager getFileTransferReceiverManager() {
        if (!CrcpManager.getInstance().isCrcpHasFileTransferClass()) {
            throw new RuntimeException("module:fileTransfer not found，please check dependencies{} in build.gradle  or remove this function");
        }
        return FunConfigManager.getInstance().get(FileTransferReceiverManager.class);
    }

    public RemoteControlManager getRemoteControlManager() {
        if (!CrcpManager.getInstance().isCrcpHasRemoteClass()) {
            // Passes only when CRCP reports the remote-control classes present; the message lists
            // the modules involved.
            throw new RuntimeException("module:[eventnotifysender|eventnotifyreceiver|mirror_video_receiver|remote_touch_client] not found，please check dependencies{} in build.gradle  or remove this function");
        }
        return FunConfigManager.getInstance().get(RemoteControlManager.class);
    }

    public SessionAuditManager getSessionAuditManager() {
        // Plain registry lookup. Unlike getConnectManager it creates nothing and may return null,
        // which is why disconnect null-checks the multi-screen manager.
        return FunConfigManager.getInstance().get(SessionAuditManager.class);
    }

    public MulScreenConnectManager getMulConnectManager() {
        return FunConfigManager.getInstance().get(MulScreenConnectManager.class);
    }

    public BTManager getBtManager() {
        return FunConfigManager.getInstance().get(BTManager.class);
    }

    public ConnectionInfo getConnectionInfo() {
        // Goes through getConnectManager, so a ConnectManager is created if none is registered.
        return getConnectManager().getConnectSession().getConnectionInfo();
    }

    public ScreenRequest getConfig() {
        // Every deprecated getter and setter above goes through here, so they all share this
        // single config object.
        if (mScreenShareConfig == null) {
            mScreenShareConfig = new ScreenRequest();
        }
        return mScreenShareConfig;
    }

    public void setConfig(ScreenRequest mScreenShareConfig) {
        this.mScreenShareConfig = mScreenShareConfig;
    }

    public DeviceInfoManager getDeviceInfoManager() {
        return FunConfigManager.getInstance().get(DeviceInfoManager.class);
    }

    public void registerAirListener(LinkCodeEnv linkCodeEnv, IAirConnectListener iAirConnectListener) {
        // A static call that configures LinkCodeParse for the given environment; the listener is
        // then kept for getIAirConnectListener to hand out.
        LinkCodeParse.config(linkCodeEnv);
        mIAirConnectListener = iAirConnectListener;
    }

    private IAirConnectListener mIAirConnectListener;

    public IAirConnectListener getIAirConnectListener() {
        return mIAirConnectListener;
    }

    public DiscoverManager getDiscoverManager() {
        return FunConfigManager.getInstance().get(DiscoverManager.class);
    }

    @Deprecated
    public boolean getDebug() {
        return getConfig().getDebug();
    }

    @Deprecated
    public ScreenShare setDebug(boolean debug) {
        getConfig().setDebug(debug);
        return this;
    }

    @Deprecated
    public ScreenShare enableRecordAudio(boolean isRecordAudio) {
        getConfig().enableRecordAudio(isRecordAudio);
        return this;
    }

    @Deprecated
    public boolean isNeedRecordAudio() {
        return getConfig().isNeedRecordAudio();
    }

    @Deprecated
    public ScreenShare setFpsControlType(ScreenRequest.FpsControlType fpsControlType) {
        getConfig().setFpsControlType(fpsControlType);
        return this;
    }

    @Deprecated
    public ScreenRequest.FpsControlType getFpsControlType() {
        return getConfig().getFpsControlType();
    }

    @Deprecated
    public boolean isFirstVersion() {
        // Always false, which makes each connect method set the CRCP auth key.
        return false;
    }

    @Deprecated
    public int getScreenDefaultOration() {
        return getConfig().getScreenDefaultOration();
    }

    @Deprecated
    public ScreenShare setScreenDefaultOration(int defaultOration) {
        getConfig().setScreenDefaultOration(defaultOration);
        return this;
    }

    @Deprecated
    public boolean isEnableBluetooth() {
        return getConfig().isEnableBluetooth();
    }

    @Deprecated
    public ScreenShare setEnableBluetooth(boolean enableBluetooth) {
        getConfig().setEnableBluetooth(enableBluetooth);
        return this;
    }
}
