/*
 * Holds the parameters a mirroring session reads: output size, frame rate, bit rate, encoder,
 * audio, orientation, notification and connection options. Most setters return this so calls can
 * be chained, and the numeric ones clamp their input to a fixed range instead of rejecting it. A
 * quality level is written as a resolution plus bit rate pair and read back from the bit rate
 * alone. Default orientation and the Bluetooth switch are static, so every instance shares them.
 * The receiver Bluetooth check combines the connection state, a property reported by the peer, the
 * local switch and the device adapter.
 */
package com.evrebex.maxhub.screensharesdk.config;

import android.bluetooth.BluetoothAdapter;
import android.text.TextUtils;

import com.evrebex.maxhub.screensharesdk.ConnectListener;
import com.evrebex.maxhub.screensharesdk.MirrorQualityControl;
import com.evrebex.maxhub.screensharesdk.ScreenShare;
import com.evrebex.maxhub.screensharesdk.bluetooth.BTManager;
import com.evrebex.maxhub.screensharesdk.common.utils.MacUtil;
import com.evrebex.maxhub.screensharesdk.common.utils.RLog;
import com.evrebex.maxhub.screensharesdk.mirror.video.encode.EncoderType;
import com.evrebex.maxhub.screensharesdk.notification.NotificationHelper;

/**
 * 请求配置类
 * 用于设置投屏中所使用的参数
 */
public class ScreenRequest {
    private final String TAG = "ScreenRequest";

    private ConnectListener mConnectListener;

    /**
     * 是否使用AP连接
     */
    private boolean useApConnect;

    /**
     * 是否强制使用新的 AP 配置
     */
    private boolean forceUseNewApConfig;

    /**
     * 标记是否显示服务的notification
     */
    private boolean mIsShowNotification = true;

    /**
     * 显示通知栏中表示点击通知后跳转所需要的Activity
     */
    private Class<?> mNotificationActivity;

    // 最大投屏出画面分辨率(宽或高的最大值)
    private volatile int mMaxLineLength = 1280;

    // 最大投屏帧率
    private volatile int mFps = 30;

    // 最大投屏比特率, 默认为3.2M，最大8M
    private volatile int mBitRate = 3200000;

    // 是否强制使用 MediaCodec 编码音频
    private volatile boolean isForceEncodeAudioByMediaCodec = false;

    // 是否打开多点投模式
    private volatile boolean mEnableMultiMirror = false;

    /**
     * 是否锁定屏幕方向
     */
    private volatile boolean isFixedOrientation = false;

    /**
     * 记录当 onTaskRemoved 被回调时是否需要杀除服务
     */
    private volatile boolean isKillWhenTaskRemove = true;

    /**
     * FPS 帧率控制的模式
     */
    private volatile FpsControlType mFpsControlType = FpsControlType.OPENGL_CONTROL;

    /**
     * 编码器类型, 默认值：硬件编码
     */
    private volatile EncoderType mEncoderType = EncoderType.MEDIA_CODEC;

    /**
     * 标记是否需要使用录音功能
     */
    private volatile boolean isNeedRecordAudio = true;

    /**
     * 是否打开debug模式
     */
    private boolean mDebug = false;

    /**
     * 默认是否静音
     */
    private boolean isMirrorMute = true;

    // 屏幕默认方向
    static volatile int sScreenDefaultOration = 0;

    // 是否支持蓝牙连接
    static volatile boolean sEnableBluetooth;

    /**
     * AP connection starts enabled and the forced new AP config disabled; every other field takes
     * its declared default.
     */
    public ScreenRequest() {
        this.useApConnect = true;
        this.forceUseNewApConfig = false;
    }

    /**
     * 设置Notification参数
     *
     * @param clazz 表示通知栏点击跳转到的页面Class
     */
    public ScreenRequest setShowNotification(boolean isShowNotification, Class<?> clazz) {
        // The activity class is stored as given, including null, and read back through
        // getNotificationActivity.
        mIsShowNotification = isShowNotification;
        mNotificationActivity = clazz;
        return this;
    }

    /**
     * 设置 notification 是否启用，该方法可以在需要的任意时刻调用
     *
     * @param isShowNotification true，启用 notification，false 禁用 notification
     * @return 返回当前请求配置
     */
    public ScreenRequest setNotificationEnable(boolean isShowNotification) {
        mIsShowNotification = isShowNotification;
        return this;
    }

    /**
     * 判断通知栏是否要显示
     *
     * @return 是否显示
     */
    public boolean isShowNotification() {
        return mIsShowNotification;
    }

    /**
     * 设置通知栏按钮点击事件监听器
     *
     * @param listener 监听器
     * @return 返回当前请求配置
     */
    public ScreenRequest setNotificationListener(NotificationHelper.NotificationListener listener) {
        // The listener is passed to the NotificationHelper singleton rather than kept in a field
        // of this request.
        NotificationHelper.getInstance().setNotificationListener(listener);
        return this;
    }

    /**
     * 获取通知栏跳转窗口
     *
     * @return 跳转的窗口
     */
    public Class<?> getNotificationActivity() {
        return mNotificationActivity;
    }

    /**
     * 获取最大分辨
     *
     * @return 最大分辨
     */
    public int getOutLength() {
        RLog.d(TAG, "getOutLength: " + mMaxLineLength);
        return mMaxLineLength;
    }

    /**
     * 设置投屏后显示的画面大小
     * 取宽高中的较大值作为画面最大边
     * 值有限制，其中较大值的范围是: 480 <= x <= 1920
     *
     * @param width   屏幕宽
     * @param height  高
     */
    public ScreenRequest setOutResolution(int width, int height) {
        RLog.d(TAG, "setOutResolution, width: " + width + ", height: " + height);

        // Only the longer side is kept and the aspect ratio is dropped: (1080, 1920) stores 1920,
        // (320, 240) is raised to 480, and (2560, 1440) is cut to 1920.
        int maxSide = Math.max(width, height);
        if (maxSide < 480) {
            maxSide = 480;
        }

        if (maxSide > 1920) {
            maxSide = 1920;
        }
        mMaxLineLength = maxSide;
        return this;
    }

    /**
     * 获取设置的帧率
     *
     * @return 帧率
     */
    public int getFps() {
        return mFps;
    }

    /**
     * 设置投屏的帧率
     * 帧率值有范围，值范围为：10 <= fps <= 60
     *
     * @param fps 帧
     */
    public ScreenRequest setFps(int fps) {
        // Out-of-range values are clamped, not rejected: 5 becomes 10 and 120 becomes 60; the log
        // line shows the clamped value.
        if (fps < 10) {
            fps = 10;
        } else if (fps > 60) {
            fps = 60;
        }
        RLog.d(TAG, "setFps: " + fps);
        mFps = fps;
        return this;
    }

    /**
     * 获取比特率
     *
     * @return 比特率
     */
    public int getBitRate() {
        RLog.d(TAG, "getBitRate: " + mBitRate);
        return mBitRate;
    }

    /**
     * 设置投屏的比特率
     * 比特率值有范围，值范围为：500k <= bitRate <= 8M
     *
     * @param bitRate 比特率
     */
    public ScreenRequest setBitRate(int bitRate) {
        // The raw argument is logged before clamping, so setBitRate(200000) logs 200000 but stores
        // 500000, and 9000000 stores 8000000.
        RLog.d(TAG, "setBitRate: " + bitRate);
        if (bitRate < 500000) {
            bitRate = 500000;
        } else if (bitRate > 8000000) {
            bitRate = 8000000;
        }
        mBitRate = bitRate;
        return this;
    }

    /**
     * 设置镜像的质量等级，该参数对应分辨率， 码率等决定镜像的质量
     *
     * @param level 设置镜像的质量等级
     */
    public ScreenRequest setMirrorQualityLevel(MirrorQualityControl.Level level) {
        RLog.d(TAG, "setMirrorQualityLevel: " + level);

        // Each level calls the clamping setters, so the stored values pass the same range checks:
        // 480P gives 640 and 1.6M, 720P gives 1280 and 3.2M, and 1080P gives 1920 and 7.68M, under
        // the 8M cap. A null level makes the enum switch throw a NullPointerException.
        switch (level) {
            case LEVEL_480P:
                setOutResolution(480, 640);
                setBitRate(1600000);
                break;
            case LEVEL_720P:
                setOutResolution(720, 1280);
                setBitRate(3200000);
                break;
            case LEVEL_1080P:
                setOutResolution(1080, 1920);
                setBitRate(7680000);
                break;
            default:
                break;
        }
        return this;
    }

    /**
     * 获取当前的镜像清晰度级别
     *
     * @return 获取当前镜像清晰度的级别
     */
    public MirrorQualityControl.Level getMirrorQualityLevel() {
        MirrorQualityControl.Level level;
        // The level comes from the bit rate alone; the thresholds equal the rates
        // setMirrorQualityLevel writes, so each level reads back as itself. The default 3200000
        // gives 720P, setBitRate(500000) gives 480P, and 8000000 gives 1080P, whatever resolution
        // was set.
        int currentBitRate = getBitRate();
        if (currentBitRate <= 1600000) {
            level = MirrorQualityControl.Level.LEVEL_480P;
        } else if (currentBitRate >= 7680000) {
            level = MirrorQualityControl.Level.LEVEL_1080P;
        } else {
            level = MirrorQualityControl.Level.LEVEL_720P;
        }
        RLog.d(TAG, "getMirrorQualityLevel: " + level);
        return level;
    }

    /**
     * This getter and its setter are both synchronized, on top of the field being volatile.
     */
    public synchronized boolean isForceEncodeAudioByMediaCodec() {
        return isForceEncodeAudioByMediaCodec;
    }

    public EncoderType getMirrorEncodeType() {
        RLog.d(TAG, "getMirrorEncodeType, encoder type: " + mEncoderType);
        return mEncoderType;
    }

    /**
     * The type is stored without a null check and read back by getMirrorEncodeType.
     */
    public ScreenRequest setMirrorEncodeType(EncoderType encoderType) {
        RLog.d(TAG, "setMirrorEncodeType, type: " + encoderType);
        this.mEncoderType = encoderType;
        return this;
    }

    /**
     * 强制使用 MediaCodec 编码音频
     *
     * @param forceEncodeAudioByMediaCodec 是否强制使用
     * @return ScreenRequest 请求对象
     */
    public synchronized ScreenRequest setForceEncodeAudioByMediaCodec(boolean forceEncodeAudioByMediaCodec) {
        this.isForceEncodeAudioByMediaCodec = forceEncodeAudioByMediaCodec;
        return this;
    }

    /**
     * 设置是否开启多点投
     * 默认均不开启多点投
     *
     * @param mutilMirror 标志多点投的开启
     */
    public ScreenRequest enableMultiMirror(boolean mutilMirror) {
        RLog.d(TAG, "Set Multi Mirror: " + mutilMirror);
        mEnableMultiMirror = mutilMirror;
        return this;
    }

    /**
     * 判断是否开启了多点投
     *
     * @return 是否允许多点投
     */
    public boolean isEnableMultiMirror() {
        RLog.d(TAG, "Get Multi Mirror : " + mEnableMultiMirror);
        return mEnableMultiMirror;
    }

    /**
     * 设置是否强制锁定屏幕方向
     * 默认为false，默认跟随系统方向
     */
    public ScreenRequest setForceFixedOrientation(boolean fixedOrientation) {
        RLog.d(TAG, "setForceFixedOrientation: " + fixedOrientation);
        isFixedOrientation = fixedOrientation;
        return this;
    }

    public boolean getForceFixedOrientation() {
        RLog.d(TAG, "getForceFixedOrientation: " + isFixedOrientation);
        return isFixedOrientation;
    }

    /**
     * 记录当 onTaskRemoved 被回调时是否需要杀除服务，默认为true
     *
     * @return 设置为 true，在回调 API 后会杀除服务，设置为false，则不会杀除服务
     */
    public boolean getIsKillServiceWhenTaskRemove() {
        RLog.d(TAG, "getIsKillServiceWhenTaskRemove: " + isKillWhenTaskRemove);
        return isKillWhenTaskRemove;
    }

    /**
     * 记录当 onTaskRemoved 被回调时是否需要杀除服务，默认为true
     *
     * @param isKill 设置为 true，在回调 API 后会杀除服务，设置为false，则不会杀除服务
     * @return 返回自身
     */
    public ScreenRequest setIsKillServiceWhenTaskRemove(boolean isKill) {
        RLog.d(TAG, "setIsKillServiceWhenTaskRemove: " + isKill);
        isKillWhenTaskRemove = isKill;
        return this;
    }

    public FpsControlType getFpsControlType() {
        RLog.d(TAG, "getFpsControlType: " + mFpsControlType);
        return mFpsControlType;
    }

    public ScreenRequest setFpsControlType(FpsControlType fpsType) {
        RLog.d(TAG, "setFpsControlType: " + fpsType);
        // Both constants pass this check, so in practice only null is refused; it is logged as an
        // error and the previous mode is kept.
        if (fpsType != FpsControlType.NONE && fpsType != FpsControlType.OPENGL_CONTROL) {
            RLog.e(TAG, "setFpsControlType error, has no such type as " + fpsType);
            return this;
        }
        this.mFpsControlType = fpsType;
        return this;
    }

    /**
     * 设置是否需要录音功能
     *
     * @param needRecordAudio 是否需要录音功能
     */
    public ScreenRequest enableRecordAudio(boolean needRecordAudio) {
        RLog.d(TAG, "setNeedRecordAudio: " + needRecordAudio);
        isNeedRecordAudio = needRecordAudio;
        return this;
    }

    public boolean isNeedRecordAudio() {
        RLog.d(TAG, "getNeedRecordAudio: " + isNeedRecordAudio);
        return isNeedRecordAudio;
    }

    /**
     * 是否打开了debug模式
     *
     * @return true: 打开了debug模式， false: 关闭了debug模式
     */
    public boolean getDebug() {
        return mDebug;
    }

    /**
     * 是否打开debug模式
     *
     * @param debug 是否打开
     */
    public ScreenRequest setDebug(boolean debug) {
        RLog.d(TAG, "setDebug: " + debug);
        mDebug = debug;
        return this;
    }

    /**
     * 设置投屏默认是否静音， 默认为true
     *
     * @param isMute 是否静音
     */
    public ScreenRequest setMirrorMute(boolean isMute) {
        RLog.d(TAG, "setMirrorMute: " + isMute);
        isMirrorMute = isMute;
        return this;
    }

    /**
     * 获取默认是否静音
     *
     * @return 返回是否静音
     */
    public boolean IsMirrorMute() {
        RLog.d(TAG, "IsMirrorMute: " + isMirrorMute);
        return isMirrorMute;
    }

    /**
     * Reads a static field, so the value is the last one set through any ScreenRequest instance.
     */
    public int getScreenDefaultOration() {
        RLog.d(TAG, "getScreenDefaultOration: " + sScreenDefaultOration);
        return sScreenDefaultOration;
    }

    /**
     * 设置屏幕的默认方向，取值对 4 取模
     *
     * @param oration 屏幕方向
     * @return 返回自身
     */
    public ScreenRequest setScreenDefaultOration(int oration) {
        RLog.d(TAG, "setScreenDefaultOration: " + oration);
        // Java's remainder keeps the sign of the dividend: 5 stores 1, 4 stores 0, and -1 stores
        // -1, so the stored value lies between -3 and 3.
        sScreenDefaultOration = oration % 4;
        return this;
    }

    /**
     * 是否支持蓝牙
     *
     * @return true，使能蓝牙，false 关闭蓝牙
     */
    public boolean isEnableBluetooth() {
        return sEnableBluetooth;
    }

    /**
     * 设置是否支持蓝牙
     *
     * @param enable 蓝牙，默认是关闭的
     * @return 返回自身
     */
    public ScreenRequest setEnableBluetooth(boolean enable) {
        RLog.d(TAG, "setEnableBluetooth: " + enable);
        // Static, so the switch is shared by all instances; it defaults to false because it is
        // never initialised.
        sEnableBluetooth = enable;
        return this;
    }

    /**
     * 接受方是否支持蓝牙投屏
     */
    public boolean isReceiverSupportBluetooth() {
        boolean isSupport = false;
        // Without an active connection there are no peer properties to read, so the method returns
        // false at once.
        boolean isConnected = ScreenShare.getInstance().getConnectManager().isConnected();
        if (!isConnected) {
            RLog.e(TAG, "Currently there is no device connection, please connect after use isReceiverSupportBluetooth");
            return false;
        }

        // 获取对方的信息
        String deviceInfo = ScreenShare.getInstance().getDeviceInfoManager().getProperty(BTManager.DEVICE_OFFER_KEY_BLUETOOTH);
        // 蓝牙方式投屏没开启，就直接返回false
        if (!isEnableBluetooth()) {
            return isSupport;
        } else {
            // Support needs the local switch on and a peer value that is non-empty and passes
            // MacUtil.isValidMac.
            if (!TextUtils.isEmpty(deviceInfo) && MacUtil.isValidMac(deviceInfo)) {
                isSupport = true;
            }
        }

        // BluetoothAdapter.getDefaultAdapter() returns null on hardware without Bluetooth, and
        // that overrides a positive result from the peer check.
        if (BluetoothAdapter.getDefaultAdapter() == null) {
            RLog.d(TAG, "This device is not support bluetooth");
            isSupport = false;
        }

        RLog.d(TAG, "Not support bluetooth: " + isSupport);
        return isSupport;
    }

    /**
     * 设置是否强制使用新的 AP 配置
     *
     * @param useNewApConfig 是否强制使用
     */
    public void setForceUseNewApConfig(boolean useNewApConfig) {
        // Unlike most setters here, this one and setUseApConnect return void, so they cannot sit
        // inside a chain.
        forceUseNewApConfig = useNewApConfig;
    }

    public boolean isForceUseNewApConfig() {
        return forceUseNewApConfig;
    }


    public boolean isUseApConnect() {
        return useApConnect;
    }

    public void setUseApConnect(boolean enableAp) {
        useApConnect = enableAp;
    }

    /**
     * FPS 帧率控制的模式
     */
    public enum FpsControlType {
        NONE,           /* 不干预 */
        OPENGL_CONTROL  /* OpenGl 帧率控制 */
    }
}
