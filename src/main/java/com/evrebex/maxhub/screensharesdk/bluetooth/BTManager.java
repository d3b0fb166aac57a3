/*
 * Drives a Bluetooth audio link from this device to a remote device whose MAC address is read from
 * the screen-share session's device properties, as a state machine held in mBluetoothState. A
 * connect call first searches by discovery. It then binds a profile proxy, bonds if needed and
 * connects the profile by reflection, while events from BtReceiver feed back into pairOrConnect
 * until a connect event for the target arrives. One main-thread Handler serves as a single timeout
 * slot that each step rearms or clears. Results go to a BlueToothListener, a finished link is also
 * reported to the connected peer over HTTP, and disconnecting removes the bond.
 */
package com.evrebex.maxhub.screensharesdk.bluetooth;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.evrebex.maxhub.mobile.protocol.helpers.SharedPreferenceHelper;
import com.evrebex.maxhub.screensharesdk.ScreenShare;
import com.evrebex.maxhub.screensharesdk.callback.IManager;
import com.evrebex.maxhub.screensharesdk.common.net.ApiService;
import com.evrebex.maxhub.screensharesdk.common.net.ResponseData;
import com.evrebex.maxhub.screensharesdk.common.utils.AudioUtil;
import com.evrebex.maxhub.screensharesdk.common.utils.MacUtil;
import com.evrebex.maxhub.screensharesdk.common.utils.RLog;
import com.evrebex.maxhub.screensharesdk.common.utils.ReflectUtils;
import com.evrebex.maxhub.screensharesdk.mirror.audio.MirrorAudioManager;
import com.google.gson.JsonObject;
import com.jakewharton.retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.Set;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * 管理投屏之的蓝牙连接和断开
 *
 */
public class BTManager implements IManager {
    private static final String HTTP_SCHEME = "http";
    private static final int PORT = 7434;
    /**
     * Property key in the session's device info that holds the remote device's Bluetooth MAC.
     */
    public static final String DEVICE_OFFER_KEY_BLUETOOTH = "BluetoothMacAddress";
    /**
     * Timeout for discovery, profile binding and the connect step. The bonding step gets the
     * longer PAIR_WAITING_TIMEOUT of 60 s instead.
     */
    private static final int WAITING_TIMEOUT = 15 * 1000; // ms
    private static final int PAIR_WAITING_TIMEOUT = 60 * 1000; // ms
    private Context mContext;
    private boolean mIsRegister;
    private BluetoothAdapter mBluetoothAdapter;
    private BtReceiver mBtReceiver;
    /**
     * Profile proxy from getProfileProxy, kept together with mProfile because closeProfileProxy
     * needs both the id and the proxy.
     */
    private BluetoothProfile mBluetoothProfile;
    private int mProfile;
    private ApiService mApiService;
    /**
     * Base URL, Retrofit service and request body are built on the first notify and reused for
     * every later one.
     */
    private String mNotifyUrl;
    private RequestBody mRequestBody;
    private String TAG = getClass().getSimpleName();
    /**
     * Volatile so that writes from the synchronized methods, the handler runnables and the
     * receiver callbacks are seen across threads.
     */
    private volatile BluetoothState mBluetoothState = BluetoothState.NONE;
    /**
     * Target MAC, taken from the session's device info or from the last connect(address) argument;
     * it is empty when screen share is not connected.
     */
    private String mCurrentDeviceMac;
    private BluetoothDevice mCurrentDevice;
    private BlueToothListener mBTListener;
    /**
     * Main-looper handler. Each removeCallbacksAndMessages(null) drops every pending runnable,
     * including the delayed volume resets, so it acts as a single timeout slot.
     */
    private Handler mHandler;
    /**
     * Set by cancelConnect and cleared by connect(address). While it is set, pairOrConnect starts
     * no bond and an expired timeout reports no failure.
     */
    private volatile boolean mCancelConnectPos = false;

    /**
     * Codes passed to BlueToothListener.onFailed through onFailed.
     */
    public interface ErrorCode {
        int PAIR_ERROR = 1;
        int CONNECT_ERROR = 2;
        int ILLEGAL_BLUETOOTH_MAC_ADDRESS = 3;
        int BLUETOOTH_DEVICE_NOT_FOUND = 4;
        int CONNECT_TIMEOUT = 5;
    }

    /**
     * getDefaultAdapter returns null on hardware without Bluetooth; supportBluetooth tests that
     * same condition.
     */
    public BTManager() {
        mContext = ScreenShare.getInstance().getContext().getApplicationContext();
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        mHandler = new Handler(Looper.getMainLooper());
        // init registers the receiver and may find an existing link, so a new instance can start
        // in CONNECTED.
        init();
    }

    /**
     * 是否支持蓝牙
     */
    public static boolean supportBluetooth() {
        return BluetoothAdapter.getDefaultAdapter() != null;
    }

    public void setListener(BlueToothListener listener) {
        this.mBTListener = listener;
    }

    /**
     * 通过检查蓝牙设备判断，检查是否连接
     *
     * @return 连接状态
     */
    public boolean isConnectedByCheckDevice() {
        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
            // Re-reads the MAC on every call, so the check follows the current session's device
            // properties.
            initMacAddress();
            if (!MacUtil.isValidMac(mCurrentDeviceMac)) {
                return false;
            }
            try {
                // Calls the adapter's hidden getConnectionState by reflection. The result only
                // counts when it is an Integer equal to STATE_CONNECTED.
                Object connectState = ReflectUtils.reflect(mBluetoothAdapter).method("getConnectionState").get();
                if (connectState instanceof Integer && (Integer) connectState == BluetoothAdapter.STATE_CONNECTED) {
                    RLog.d(TAG, "BluetoothAdapter.STATE_CONNECTED");
                    Set<BluetoothDevice> devices = mBluetoothAdapter.getBondedDevices();
                    RLog.d(TAG, "devices:" + devices.size());
                    // Only the first bonded device with the target address is examined. The break
                    // ends the search whether or not that device is connected.
                    for (BluetoothDevice device : devices) {
                        if (device.getAddress().equals(mCurrentDeviceMac)) {
                            if (mCurrentDevice == null) {
                                // Caches the device so that disconnect can remove its bond after a
                                // restart.
                                mCurrentDevice = device;
                            }
                            connectState = ReflectUtils.reflect(device).method("isConnected").get();
                            if (connectState instanceof Boolean && (boolean) connectState) {
                                // Sets CONNECTED without notifying the listener; a false result
                                // leaves the state unchanged.
                                mBluetoothState = BluetoothState.CONNECTED;
                                return true;
                            }
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                // Reflection failures are logged and the method returns false.
                RLog.e(TAG, "error : " + e.getMessage());
            }
        }
        return false;
    }

    /**
     * 通过状态判断，检查是否连接
     *
     * @return 连接状态
     */
    public boolean isConnectedByStatus() {
        // Reports only the state machine, which is updated by events and the device check, not by
        // a fresh query.
        return mBluetoothState == BluetoothState.CONNECTED;
    }

    /**
     * 蓝牙连接
     */
    public void connect() {
        initMacAddress();
        connect(mCurrentDeviceMac);
    }

    /**
     * 蓝牙取消连接
     */
    public void cancelConnect() {
        RLog.d(TAG, "cancelConnect");
        // cancelScan stops discovery and detaches the scan listener, so a late match cannot resume
        // this attempt.
        cancelScan();
        // Only in-progress states fall back to NONE; CONNECTED, DISCONNECTING and DISCONNECTED are
        // kept.
        if (mBluetoothState == BluetoothState.SEARCHING || mBluetoothState == BluetoothState.CONNECTING
                || mBluetoothState == BluetoothState.PAIRING) {
            mBluetoothState = BluetoothState.NONE;
        }
        mCancelConnectPos = true;
    }

    /**
     * 连接蓝牙
     *
     * @param address 远端设备地址
     */
    public synchronized void connect(final String address) {
        // CONNECTING and SEARCHING ignore a repeated call, and CONNECTED replays onConnected to
        // the listener. NONE, PAIRING, DISCONNECTING and DISCONNECTED start a new attempt.
        switch (mBluetoothState) {
            case CONNECTING:
                RLog.w(TAG, "Bluetooth connection program already exists!!!");
                return;
            case SEARCHING:
                RLog.w(TAG, "Bluetooth is searching!!!");
                return;
            case CONNECTED:
                RLog.d(TAG, "Bluetooth is already connected");
                onConnected();
                return;
            default:
                RLog.d(TAG, "Ready to connect bluetooth");
                if (!MacUtil.isValidMac(address)) {
                    onFailed(ErrorCode.ILLEGAL_BLUETOOTH_MAC_ADDRESS);
                    RLog.e(TAG, "BlueTooth mac address is illegal");
                    return;
                }
                mCurrentDeviceMac = address;
                // A new attempt clears the cancel flag of an earlier one.
                mCancelConnectPos = false;
                // Discovery runs when the state is NONE, that is on a first attempt or after a
                // failure or cancel. From PAIRING, DISCONNECTING or DISCONNECTED the known device
                // goes straight to pairOrConnect.
                mCurrentDevice = mBluetoothAdapter.getRemoteDevice(address);
                // 其他情况需要利用广播搜索新设备
                if (mCurrentDevice == null || mBluetoothState == BluetoothState.NONE) {
                    mBluetoothState = BluetoothState.SEARCHING;
                    // 设置超时取消操作
                    setConnectTimeout(WAITING_TIMEOUT);
                    if (mBtReceiver != null) {
                        // Replaces any earlier scan listener. The match is an exact string
                        // comparison of the address.
                        mBtReceiver.setScanListener(device -> {
                            RLog.d(TAG, "onDeviceFound name : " + device.getName() + ", mac: " + device.getAddress());
                            if (device.getAddress().equals(address)) {
                                mCurrentDevice = device;
                                if (mHandler != null) {
                                    // Clears the search timeout so that pairOrConnect can arm its
                                    // own.
                                    mHandler.removeCallbacksAndMessages(null);
                                }
                                cancelScan();
                                pairOrConnect();
                            }
                        });
                    }
                    boolean discovery = mBluetoothAdapter.startDiscovery();
                    RLog.d(TAG, "start discovery result : " + discovery);
                } else {
                    pairOrConnect();
                }
        }
    }

    /**
     * 断开蓝牙连接
     */
    public synchronized void disconnect() {
        if (mBluetoothState == BluetoothState.DISCONNECTING) {
            RLog.w(TAG, "Bluetooth is disconnecting");
            return;
        }
        // The state is set before any work so that onServiceConnected and the disconnected event
        // treat later callbacks as part of this disconnect.
        mBluetoothState = BluetoothState.DISCONNECTING;
        if (mCurrentDevice == null) {
            // After a restart the device is unknown, so it is recovered from the bonded list of a
            // live link.
            isConnectedByCheckDevice();
        }
        if (mCurrentDevice != null) {
            // Disconnects by removing the bond rather than by the profile's disconnect. A
            // resulting disconnected event while DISCONNECTING ends silently in DISCONNECTED.
            cancelPair(mCurrentDevice);
        }
    }

    /**
     * 蓝牙是否可用
     */
    public boolean isBluetoothEnable() {
        return mBluetoothAdapter.isEnabled();
    }

    @Override
    public void destroy() {
        // Stops discovery and broadcasts first, then clears timers, and only then removes the bond
        // and closes the proxy.
        if (mBluetoothAdapter != null && mBluetoothAdapter.isDiscovering()) {
            mBluetoothAdapter.cancelDiscovery();
        }
        if (mIsRegister) {
            unRegister();
        }
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        if (mBtReceiver != null) {
            disconnect();
            if (mBluetoothProfile != null) {
                mBluetoothAdapter.closeProfileProxy(mProfile, mBluetoothProfile);
            }
        }
    }

    private void init() {
        mBtReceiver = new BtReceiver();
        // Listeners are attached before register, so broadcasts never reach a receiver without
        // them.
        mBtReceiver.setConnectListener(mConnectListener);
        mBtReceiver.setPairListener(mPairListener);
        initMacAddress();
        // May set CONNECTED if the session's device is already linked.
        isConnectedByCheckDevice();
        if (!mIsRegister) {
            register();
        }
    }

    private void notifyConnect() {
        try {
            // The URL is computed once, so a later change of the connect IP is not picked up by
            // this instance.
            if (TextUtils.isEmpty(mNotifyUrl)) {
                mNotifyUrl = new HttpUrl.Builder()
                        .host(ScreenShare.getInstance().getConnectManager().getConnectIp())
                        .port(PORT)
                        .scheme(HTTP_SCHEME)
                        .build()
                        .toString();
            }
            if (mApiService == null) {
                // Retrofit with a Gson converter and RxJava2 call adapter, so
                // notifyBluetoothConnect returns an Observable.
                Retrofit retrofitClient = new Retrofit.Builder()
                        .baseUrl(mNotifyUrl)
                        .addConverterFactory(GsonConverterFactory.create())
                        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                        .build();
                mApiService = retrofitClient.create(ApiService.class);
            }

            if (mRequestBody == null) {
                // The body carries the session UUID and this adapter's name and is reused
                // unchanged for later notifies.
                JsonObject object = new JsonObject();
                object.addProperty("sessionId", SharedPreferenceHelper.getUUID(mContext));
                object.addProperty("bluetoothName", mBluetoothAdapter.getName());
                mRequestBody = RequestBody.create(MediaType.parse("application/json"), object.toString());
            }
            // Fire and forget on the io scheduler; the response content is ignored and only errors
            // and completion are logged.
            mApiService.notifyBluetoothConnect(mRequestBody)
                    .subscribeOn(Schedulers.io()).subscribe(new Observer<ResponseData<String>>() {
                @Override
                public void onSubscribe(Disposable d) {
                }

                @Override
                public void onNext(ResponseData<String> stringResponseData) {
                }

                @Override
                public void onError(Throwable e) {
                    RLog.e(TAG, "http error");
                }

                @Override
                public void onComplete() {
                    RLog.d(TAG, "onComplete, notify bluetooth connect success");
                }
            });
        } catch (Exception e) {
            // Errors while building the URL, client or body are logged and that notify is skipped.
            RLog.e(TAG, "notifyConnect error: " + e.getMessage());
        }
    }

    private BtReceiver.ConnectListener mConnectListener = new BtReceiver.ConnectListener() {
        @Override
        public void connectSuccess(BluetoothDevice device) {
            RLog.i(TAG, "connectSuccess device mac: " + device);
            // Events for any other device are ignored.
            if (device != null && device.getAddress().equals(mCurrentDeviceMac)) {
                notifyConnect();
                // The listener is told only when an attempt is in progress; a link that appears
                // outside one just sets CONNECTED.
                if (mBluetoothState == BluetoothState.CONNECTING) {
                    onConnected();
                } else {
                    mBluetoothState = BluetoothState.CONNECTED;
                }
                // While mirroring is muted and recording audio, media volume is raised to 20 on
                // connect.
                if (isResetVoice()) {
                    if (AudioUtil.getMediaVolume(mContext) != 20 && mHandler != null) {
                        AudioUtil.setMediaVolume(mContext, 20);
                    }
                }
            }
        }

        @Override
        public void disconnected(BluetoothDevice device) {
            RLog.i(TAG, "disconnected");
            if (device != null && device.getAddress().equals(mCurrentDeviceMac)) {
                // DISCONNECTING ends silently, CONNECTING reports CONNECT_ERROR and CONNECTED
                // reports onDisconnected. Any other state is left unchanged.
                if (mBluetoothState == BluetoothState.DISCONNECTING) {
                    mBluetoothState = BluetoothState.DISCONNECTED;
                } else if (mBluetoothState == BluetoothState.CONNECTING) {
                    onFailed(ErrorCode.CONNECT_ERROR);
                } else if (mBluetoothState == BluetoothState.CONNECTED) {
                    onDisconnected();
                }
                if (isResetVoice()) {
                    // Mutes now and again 100 ms later. The second set is lost if a handler clear
                    // runs first.
                    if (AudioUtil.getMediaVolume(mContext) > 0 && mHandler != null) {
                        AudioUtil.setMediaVolume(mContext, 0);
                        mHandler.postDelayed(() -> {
                            if (mContext != null) {
                                AudioUtil.setMediaVolume(mContext, 0);
                            }
                        }, 100);
                    }
                }
            }
        }
    };

    /**
     * 配对监听
     */
    private BtReceiver.PairListener mPairListener = new BtReceiver.PairListener() {
        @Override
        public void pairing(BluetoothDevice device) {
            if (device != null) {
                RLog.i(TAG, "pairing " + device.getName());
            }
        }

        @Override
        public void paired(BluetoothDevice device) {
            // A finished bond for the target loops back into pairOrConnect, which now finds it
            // bonded and moves on to the connect step.
            if (mContext != null && device != null && device.getAddress().equals(mCurrentDeviceMac)) {
                mCurrentDevice = device;
                pairOrConnect();
            }
        }

        @Override
        public void pairFailed(BluetoothDevice device) {
            RLog.i(TAG, "pairFailed :" + (device != null ? device.getName() : null));
            if (device != null && device.getAddress().equals(mCurrentDeviceMac)) {
                // A failure is reported only while PAIRING, so a bond failure outside an attempt
                // does not reach the listener.
                if (mBluetoothState == BluetoothState.PAIRING) {
                    onFailed(ErrorCode.PAIR_ERROR);
                }
            }
            // This mute runs for a pair failure of any device, not only the target.
            if (isResetVoice()) {
                if (AudioUtil.getMediaVolume(mContext) > 0 && mHandler != null) {
                    AudioUtil.setMediaVolume(mContext, 0);
                    mHandler.postDelayed(() -> {
                        if (mContext != null) {
                            AudioUtil.setMediaVolume(mContext, 0);
                        }
                    }, 100);
                }
            }
        }
    };

    private void pairOrConnect() {
        // CONNECTING is set first so that onServiceConnected re-enters this method after the proxy
        // binds.
        mBluetoothState = BluetoothState.CONNECTING;
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        // On the first pass there is no proxy, so it is bound and onServiceConnected calls back
        // here under a 15 s timeout.
        if (mBluetoothProfile == null) {
            setConnectTimeout(WAITING_TIMEOUT);
            initProfile();
        } else {
            if (mCurrentDevice == null) {
                onFailed(ErrorCode.BLUETOOTH_DEVICE_NOT_FOUND);
            } else {
                // A bonded device goes straight to the connect step with 15 s. Otherwise it bonds
                // with 60 s, and paired brings control back here.
                if (mBluetoothAdapter.getBondedDevices().contains(mCurrentDevice)) {
                    setConnectTimeout(WAITING_TIMEOUT);
                    if (mContext != null) {
                        connectA2dp(mCurrentDevice);
                    }
                } else {
                    setConnectTimeout(PAIR_WAITING_TIMEOUT);
                    mBluetoothState = BluetoothState.PAIRING;
                    // Bond creation is skipped after cancelConnect, though the state still records
                    // PAIRING.
                    if (!mCancelConnectPos) {
                        pair(mCurrentDevice);
                    }
                }
            }
        }
    }

    /**
     * Arms the single timeout. Example: connect at 0 s starts discovery, and with no match by 15 s
     * discovery is still on, so the runnable falls back to getRemoteDevice. If discovery has
     * already ended, a pair or connect step overran and CONNECT_TIMEOUT is reported unless
     * cancelled.
     */
    private void setConnectTimeout(long timeout) {
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler.postDelayed(() -> {
                boolean scanning = mBluetoothAdapter.isDiscovering();
                RLog.d(TAG, "cancel scan : " + scanning);
                if (scanning) {
                    cancelScan();
                    mCurrentDevice = mBluetoothAdapter.getRemoteDevice(mCurrentDeviceMac);
                    if (mCurrentDevice != null) {
                        // The state is reset before pairOrConnect, which then sets CONNECTING
                        // itself.
                        mBluetoothState = BluetoothState.NONE;
                        pairOrConnect();
                    } else {
                        onFailed(ErrorCode.BLUETOOTH_DEVICE_NOT_FOUND);
                    }
                } else {
                    if (!mCancelConnectPos) {
                        // 配对或连接超时
                        onFailed(ErrorCode.CONNECT_TIMEOUT);
                    }
                }
            }, timeout);
        }
    }

    private boolean isResetVoice() {
        // True only with audio recording needed, mirroring muted, the session connected and
        // mirroring active, all four together.
        return MirrorAudioManager.isNeedRecordAudio() && ScreenShare.getInstance().IsMirrorMute() && ScreenShare.getInstance().isConnected() && ScreenShare.getInstance().getScreenMirrorManager().isScreenMirroring();
    }

    private void initMacAddress() {
        if (ScreenShare.getInstance().isConnected()) {
            mCurrentDeviceMac = ScreenShare.getInstance().getDeviceInfoManager().getProperty(DEVICE_OFFER_KEY_BLUETOOTH);
        } else {
            // An empty MAC means no target while the session is down.
            mCurrentDeviceMac = "";
        }
    }

    private synchronized void register() {
        // The flag makes repeated calls no-ops. It is set even when the receiver or context is
        // null and nothing is registered.
        if (mIsRegister) {
            return;
        }
        mIsRegister = true;
        RLog.d(TAG, "register");
        if (mBtReceiver != null && mContext != null) {
            // Covers discovery results, bond changes, adapter state and scan mode, A2DP connection
            // and playing state, pairing requests and ACL disconnects.
            IntentFilter intentFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
            intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            intentFilter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
            intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            intentFilter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
            intentFilter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
            intentFilter.addAction(BluetoothA2dp.ACTION_PLAYING_STATE_CHANGED);
            intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
            intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            mBtReceiver.setIsRegister(true);
            mContext.registerReceiver(mBtReceiver, intentFilter);
        }
    }

    /**
     * 反注册蓝牙广播监听
     */
    private void unRegister() {
        RLog.d(TAG, "unRegister");
        if (mBtReceiver != null && mContext != null) {
            mBtReceiver.setIsRegister(false);
            mContext.unregisterReceiver(mBtReceiver);
            // The flag is cleared only when the receiver was actually unregistered.
            mIsRegister = false;
        }
    }

    /**
     * Calls the proxy's setPriority by reflection. It does nothing without a proxy, and the result
     * is only logged.
     */
    private void setPriority(BluetoothDevice device, int priority) {
        if (mBluetoothProfile == null) {
            return;
        }
        try {
            Object setPriority = ReflectUtils.reflect(mBluetoothProfile)
                    .method("setPriority", device, priority).get();
            if (setPriority instanceof Boolean) {
                RLog.i(TAG, "setPriority : " + setPriority);
            }
        } catch (Exception e) {
            RLog.d(TAG, "setPriority error : " + e.getMessage());
        }
    }

    private void cancelScan() {
        if (mBluetoothAdapter.isDiscovering()) {
            mBluetoothAdapter.cancelDiscovery();
        }
        if (mBtReceiver != null) {
            // Detaching the listener keeps a late ACTION_FOUND from re-entering pairOrConnect.
            mBtReceiver.setScanListener(null);
        }
    }

    private void initProfile() {
        RLog.d(TAG, "initProfile");
        if (mCurrentDevice == null) {
            onFailed(ErrorCode.BLUETOOTH_DEVICE_NOT_FOUND);
            return;
        }
        BluetoothClass bluetoothClass = mCurrentDevice.getBluetoothClass();
        int profileType;
        // A wearable-headset class binds the HEADSET profile and every other class binds A2DP. The
        // proxy arrives asynchronously in onServiceConnected.
        if (bluetoothClass.getMajorDeviceClass() == BluetoothClass.Device.Major.AUDIO_VIDEO
                && bluetoothClass.getDeviceClass() == BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET) {
            profileType = BluetoothProfile.HEADSET;
        } else {
            profileType = BluetoothProfile.A2DP;
        }
        mBluetoothAdapter.getProfileProxy(mContext, new BluetoothProfile.ServiceListener() {
            @Override
            public void onServiceConnected(int profile, BluetoothProfile proxy) {
                RLog.d(TAG, "onServiceConnected profile: " + profile);
                if (mHandler != null) {
                    // Clears the binding timeout armed by pairOrConnect.
                    mHandler.removeCallbacksAndMessages(null);
                }
                // An older, different proxy is closed before it is replaced, so only one stays
                // open.
                if (mBluetoothProfile != null && mBluetoothProfile != proxy) {
                    mBluetoothAdapter.closeProfileProxy(mProfile, mBluetoothProfile);
                }
                mBluetoothProfile = proxy;
                mProfile = profile;
                // Continues whichever step requested binding: a connect attempt or a disconnect.
                if (mBluetoothState == BluetoothState.CONNECTING) {
                    pairOrConnect();
                } else if (mBluetoothState == BluetoothState.DISCONNECTING) {
                    disconnect();
                }
            }

            @Override
            public void onServiceDisconnected(int profile) {
                RLog.d(TAG, "onServiceDisconnected");
                // Losing the profile service while connected counts as a disconnect and also
                // removes the bond. The proxy is then closed and dropped, so the next attempt binds
                // a new one.
                if (mBluetoothState == BluetoothState.CONNECTED) {
                    onDisconnected();
                    if (mCurrentDevice != null) {
                        cancelPair(mCurrentDevice);
                    }
                }
                if (mBluetoothProfile != null) {
                    mBluetoothAdapter.closeProfileProxy(profile, mBluetoothProfile);
                }
                mBluetoothProfile = null;
                mBluetoothState = BluetoothState.NONE;
            }
        }, profileType);
    }

    /**
     * 配对蓝牙设备
     */
    private void pair(BluetoothDevice device) {
        // With no device the attempt fails as BLUETOOTH_DEVICE_NOT_FOUND and the listener is told.
        if (device == null) {
            onFailed(ErrorCode.BLUETOOTH_DEVICE_NOT_FOUND);
            return;
        }
        // 蓝牙处于未绑定状态
        if (device.getBondState() == BluetoothDevice.BOND_NONE) {
            // 配对蓝牙设备
            boolean result = device.createBond();
            RLog.i(TAG, "pair createBond result : " + result);
        }
    }

    /**
     * 移除绑定
     */
    private void cancelPair(BluetoothDevice device) {
        if (device == null) {
            return;
        }
        // 蓝牙处于绑定状态
        if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
            // 移除配对蓝牙设备
            try {
                Object result = ReflectUtils.reflect(device).method("removeBond").get();
                if (result instanceof Boolean) {
                    RLog.i(TAG, "cancelPair : " + result);
                }
            } catch (Exception e) {
                RLog.e(TAG, "cancelPair error : " + e.getMessage());
            }
        }
    }

    /**
     * 打开a2dp的连接
     */
    private void connectA2dp(BluetoothDevice device) {
        // Sets priority 100 before calling the proxy's connect by reflection, on whichever HEADSET
        // or A2DP proxy was bound. The outcome arrives later through mConnectListener.
        setPriority(device, 100);
        try {
            Object connect = ReflectUtils.reflect(mBluetoothProfile).method("connect", device).get();
            if (connect instanceof Boolean) {
                RLog.i(TAG, "connectA2dp : " + connect);
            }
        } catch (Exception e) {
            RLog.e(TAG, "connectA2dp error : " + e.getMessage());
        }
    }

    /**
     * 关闭a2dp的连接
     */
    private void disconnectA2dp(BluetoothDevice device) {
        // Same reflective pattern as connectA2dp, calling the proxy's disconnect instead.
        setPriority(device, 100);
        try {
            Object disconnect = ReflectUtils.reflect(mBluetoothProfile).method("disconnect", device).get();
            if (disconnect instanceof Boolean) {
                RLog.i(TAG, "disconnectA2dp : " + disconnect);
            }
        } catch (Exception e) {
            RLog.e(TAG, "disconnectA2dp error : " + e.getMessage());
        }
    }

    private void onConnected() {
        // Each outcome sets the state, clears any pending timeout and then notifies the listener.
        mBluetoothState = BluetoothState.CONNECTED;
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        if (mBTListener != null) {
            mBTListener.onConnected();
        }
    }

    private void onDisconnected() {
        mBluetoothState = BluetoothState.DISCONNECTED;
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        if (mBTListener != null) {
            mBTListener.onDisconnected();
        }
    }

    private void onFailed(int errorCode) {
        // Resetting to NONE makes the next connect start again with discovery.
        mBluetoothState = BluetoothState.NONE;
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        if (mBTListener != null) {
            mBTListener.onFailed(errorCode);
        }
    }

    /**
     * Outcome callbacks for a connect attempt or a later link loss; failures carry an ErrorCode
     * value.
     */
    public interface BlueToothListener {
        void onConnected();

        void onDisconnected();

        void onFailed(int errorCode);
    }


    /**
     * States of one connect or disconnect cycle, held in mBluetoothState.
     */
    private enum BluetoothState {
        NONE,
        SEARCHING,
        PAIRING,
        CONNECTING,
        CONNECTED,
        DISCONNECTING,
        DISCONNECTED
    }
}
