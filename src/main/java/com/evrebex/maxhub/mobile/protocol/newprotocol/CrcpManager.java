/*
 * Lazily created singleton that owns one Crcp instance and all the CRCP service objects attached
 * to it. Construction loads Crcp with a persisted session id, then registers the connection
 * listener and adds each service group whose classes are found by reflection. connectToServer
 * forwards connect results to the caller and records the server's service list. Disconnect and
 * error events are sent on a background thread to the ScreenShare connect listener and to every
 * registered OnCrcpManagerListener, after which the listener list is emptied. The flag
 * mIsCallingErrorCallback stops disconnect events from being sent while an error is still being
 * sent.
 */
package com.evrebex.maxhub.mobile.protocol.newprotocol;

import android.text.TextUtils;

import com.evrebex.maxhub.crcp.ConnectCallback;
import com.evrebex.maxhub.crcp.Crcp;
import com.evrebex.maxhub.crcp.ICrcpListener;
import com.evrebex.maxhub.crcp.audit.client.SessionAuditClient;
import com.evrebex.maxhub.crcp.info.DeviceInfoOffer;
import com.evrebex.maxhub.crcp.input.client.RemoteTouchClient;
import com.evrebex.maxhub.crcp.media.sender.MediaPlaySender;
import com.evrebex.maxhub.crcp.notify.receiver.EventNotifyReceiver;
import com.evrebex.maxhub.crcp.notify.sender.EventNotifySender;
import com.evrebex.maxhub.crcp.photo.sender.PhotoBrowseSender;
import com.evrebex.maxhub.crcp.transfer.receiver.FileTransferReceiver;
import com.evrebex.maxhub.crcp.transfer.sender.FileTransferSender;
import com.evrebex.maxhub.crcp.video.receiver.MirrorReceiver;
import com.evrebex.maxhub.crcp.video.sender.MirrorSender;
import com.evrebex.maxhub.mobile.protocol.helpers.SharedPreferenceHelper;
import com.evrebex.maxhub.mobile.protocol.newprotocol.event.EventManager;
import com.evrebex.maxhub.mobile.protocol.newprotocol.mirror.projection.DataSource;
import com.evrebex.maxhub.screensharesdk.ScreenShare;
import com.evrebex.maxhub.screensharesdk.common.utils.RLog;
import com.evrebex.maxhub.screensharesdk.common.utils.SystemUtil;
import com.evrebex.maxhub.screensharesdk.common.utils.ThreadUtils;
import com.evrebex.maxhub.screensharesdk.connection.ConnectionInfo;
import com.evrebex.maxhub.screensharesdk.fileshare.FileReaderFactory;
import com.evrebex.maxhub.screensharesdk.mirror.audio.MirrorAudioManager;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class CrcpManager
{
    private static final String TAG = "CrcpManager";
    /**
     * Keys under which initClientServices publishes local device properties through
     * mDeviceInfoOffer.
     */
    private static final String PROPERTY_KEY_DEVICE_NAME = "deviceName";
    private static final String PROPERTY_KEY_USER_NAME = "userName";
    private static final String PROPERTY_KEY_AGENT_NAME = "agentName";

    private Crcp mCrcp;
    private DeviceInfoOffer mDeviceInfoOffer;//Service offering the local device's properties
    /**
     * Cleared and refilled on each successful connect; getServerServices hands out this same list,
     * not a copy.
     */
    private CopyOnWriteArrayList<String> mServerServices; //Services supported by the server
    /**
     * Copy-on-write, so the background dispatch loops can iterate while listeners are added or
     * removed. The list is cleared after every disconnect or error dispatch, so listeners must
     * register again for each connection.
     */
    private CopyOnWriteArrayList<OnCrcpManagerListener> mOnCrcpManagerListeners;
    /**
     * Set true by onError before its background task is queued and reset in each of that task's
     * completion callbacks; while it is true, onDisconnected returns without notifying anyone.
     */
    private boolean mIsCallingErrorCallback = false;

    private SessionAuditClient mSessionAuditClient; //Session audit client
    private MirrorSender mMirrorSender; //Mirror sender
    private PhotoBrowseSender mPhotoBrowseSender;//Photo browsing sender
    private MediaPlaySender mMediaPlaySender;//Media play sender
    private EventNotifySender mEventNotifySender;//Event notification sender
    private EventNotifyReceiver mEventNotifyReceiver;//Event notification receiver
    private RemoteTouchClient mRemoteTouchClient;//Remote touch client
    /**
     * These service fields stay null when the matching isCrcpHas... check fails during
     * construction, so their getters can return null.
     */
    private MirrorReceiver mMirrorReceiver;//Receives mirror images

    private FileTransferSender mFileTransferSender;
    private FileTransferReceiver mFileTransferReceiver;

    /**
     * Volatile so the double-checked locking in getInstance never publishes a partly constructed
     * manager to another thread.
     */
    private volatile static CrcpManager sInstance;

    public static CrcpManager getInstance()
    {
        if(sInstance==null)
        {
            synchronized(CrcpManager.class)
            {
                // Second check under the lock, so two threads that both saw null in the first
                // check still create only one instance.
                if(sInstance==null)
                {
                    sInstance = new CrcpManager();
                }
            }
        }
        return sInstance;
    }

    private CrcpManager()
    {
        // initCrcp must come first because initClientServices calls methods on mCrcp.
        initCrcp();
        initClientServices();
        mOnCrcpManagerListeners = new CopyOnWriteArrayList<>();
        mServerServices = new CopyOnWriteArrayList<>();
    }

    /**
     * Initializes Crcp with a persisted UUID, generating and saving a random one if none is stored
     */

    private void initCrcp()
    {
        // The id is stored through SharedPreferenceHelper, so the same id is reused across
        // launches; a random UUID is created and saved only when none is stored yet.
        String sessionId = SharedPreferenceHelper.getUUID(ScreenShare.getInstance().getContext());
        if(TextUtils.isEmpty(sessionId))
        {
            sessionId = UUID.randomUUID().toString();
            SharedPreferenceHelper.saveUUID(ScreenShare.getInstance().getContext(),sessionId);
        }
        // Crcp.Load is called before the Crcp object is constructed.
        Crcp.Load();
        mCrcp = new Crcp(sessionId);
        RLog.d(TAG,"sessionId: "+sessionId);
    }

    /**
     * Connection state listener
     */

    private ICrcpListener mCrcpListener = new ICrcpListener()
    {
        @Override
        public void onHeartBeatLostDurationChanged(String deviceId, int duration)
        {
            RLog.d(TAG, "onHeartBeatLostDurationChanged, deviceId: " + deviceId + ", duration: "+duration+"ms");
        }

        @Override
        public void onDisconnected(final String deviceId)
        {
            RLog.d(TAG,"crcp has disconnected:"+deviceId);
            // An error dispatch is already under way and will clear the listeners, so this
            // disconnect is dropped rather than reported a second time.
            if(mIsCallingErrorCallback){
                RLog.d(TAG,"onDisconnected, is call error callback now!!!");
                return;
            }

            // Listeners run on a cached background thread, not on the thread that called back from
            // Crcp.
            ThreadUtils.executeByCached(new ThreadUtils.Task<Boolean>()
            {
                @Override
                public Boolean doInBackground()
                {
                    ConnectionInfo connectionInfo = ScreenShare.getInstance().getConnectionInfo();
                    // With no ConnectionInfo, the ScreenShare listener is skipped, but the manager
                    // listeners below are still told about the disconnect.
                    if(connectionInfo!=null){
                        if(ScreenShare.getInstance().getIAirConnectListener()!=null){
                            ScreenShare.getInstance().getIAirConnectListener().onDisConnect(connectionInfo);
                        }
                    }

                    for(CrcpManager.OnCrcpManagerListener listener : mOnCrcpManagerListeners){
                        listener.onDisconnected(deviceId);
                        RLog.d(TAG,"onDisconnected, doInBackground");
                    }
                    return true;
                }

                @Override
                public void onSuccess(Boolean result){
                    // The listener list is cleared on success, cancel and failure alike, so no
                    // listener is ever notified twice for one connection.
                    mOnCrcpManagerListeners.clear();
                }

                @Override
                public void onCancel(){
                    mOnCrcpManagerListeners.clear();
                }

                @Override
                public void onFail(Throwable t){
                    mOnCrcpManagerListeners.clear();
                    RLog.d(TAG,"onDisconnected onFail: "+t.toString());
                }
            });
        }

        @Override
        public void onError(final String message,final int code)
        {
            RLog.e(TAG,"crcp has error:"+message +", code:"+code);
            // Set before the task is queued, so a disconnect arriving during error dispatch is
            // suppressed.
            mIsCallingErrorCallback = true;
            ThreadUtils.executeByCached(new ThreadUtils.Task<Boolean>()
            {
                @Override
                public Boolean doInBackground()
                {
                    if(ScreenShare.getInstance().getIAirConnectListener()!=null){
                        ScreenShare.getInstance().getIAirConnectListener().onError(message,code);
                    }

                    for(CrcpManager.OnCrcpManagerListener listener : mOnCrcpManagerListeners){
                        listener.onError(message,code);
                        RLog.d(TAG,"onError, doInBackground");
                    }
                    return true;
                }

                @Override
                public void onSuccess(Boolean result){
                    mIsCallingErrorCallback = false;
                    mOnCrcpManagerListeners.clear();
                }

                @Override
                public void onCancel(){
                    mIsCallingErrorCallback = false;
                    mOnCrcpManagerListeners.clear();
                }

                @Override
                public void onFail(Throwable t){
                    mIsCallingErrorCallback = false;
                    mOnCrcpManagerListeners.clear();
                    RLog.d(TAG,"onError onFail: "+t.toString());
                }
            });
        }
    };

    public void addCrcpManagerListener(OnCrcpManagerListener listener)
    {
        // The contains check uses equals, so adding the same listener twice keeps a single entry.
        if(!mOnCrcpManagerListeners.contains(listener))
        {
            mOnCrcpManagerListeners.add(listener);
        }
    }

    public void removeCrcpManagerListener(OnCrcpManagerListener listener)
    {
        mOnCrcpManagerListeners.remove(listener);
    }

    /**
     * Gets the first session id
     */

    public String getSessionId()
    {

        // When there are no sessions, the fallback one-element array holds null, so this method
        // returns null instead of throwing; for example, an empty array from getAllSessions leads
        // to a null session id.
        String[] sessionIds = mCrcp.getAllSessions();
        if(sessionIds==null||sessionIds.length==0)
        {
            sessionIds = new  String[1];
        }
        RLog.d(TAG,"mSessionId ="+sessionIds[0]);
        return sessionIds[0];
    }

    /**
     * Returns the array from Crcp as is, which may be null or empty when nothing is connected.
     */
    public String[] getSessionIds()
    {
        return mCrcp.getAllSessions();
    }

    /**
     * Gets the services available for the first session
     */


    public String[] getAvailableServices()
    {
        String[] sessionIds =  mCrcp.getAllSessions();
        if(sessionIds==null||sessionIds.length==0)
        {
            sessionIds = new  String[1];
        }
        // With no sessions, null is passed as the session id to Crcp.getAvailableServices.
        return  mCrcp.getAvailableServices(sessionIds[0]);
    }

    /**
     * Sets the authorization key
     */

    public void setAuthKey(String key)
    {
        // A null or empty key is ignored and leaves whatever key Crcp already holds.
        if(!TextUtils.isEmpty(key))
        {
            mCrcp.setAuthKey(key);
        }
    }

    /**
     * Connects to the crcp server
     */

    public void connectToServer(String ip,int port,final OnCrcpConnectCallback callback)
    {
        RLog.d(TAG,"start connect，ip:"+ip+",port:"+port);
        // Invalid input is reported synchronously with code -100 and never reaches Crcp; for
        // example, port 0 or an empty ip fails at once.
        if (TextUtils.isEmpty(ip) || port <= 0) {
            if (callback != null) {
                callback.onConnectFail(-100);
            }
            return;
        }
        // The heartbeat timeout is 13 * 1000 = 13000 ms and is set again before every connect
        // attempt.
        mCrcp.setHeartBeatTimeout(13 * 1000);
        mCrcp.connect(ip, port, new ConnectCallback() {
            @Override
            public boolean isSafeModeNeeded() {
                // Without a caller callback, safe mode is reported as not needed and no safe mode
                // code is ever requested.
                if (callback == null) {
                    return false;
                } else {
                    return callback.isSafeModeNeeded();
                }
            }

            @Override
            public void requestSafeModeCode(SafeModeCodeChecker codeChecker) {
                if (callback != null) {
                    callback.requestSafeModeCode(codeChecker);
                }
            }

            @Override
            public void onConnected(String sessionId, String[] services) {
                // Clearing first keeps services from an earlier connection from lingering in the
                // list.
                mServerServices.clear();
                RLog.d(TAG, "[CONNECT]crcp callback connect succuess, session id:" + sessionId + ",support service:");
                for (String s : services) {
                    RLog.d(TAG, "service:" + s);
                    mServerServices.add(s);
                }
                // EventManager is initialised after the server services are recorded and before
                // the caller hears of success.
                EventManager.getInstance().init();

                if (callback != null){
                    callback.onConnectSuccess();
                }
            }

            @Override
            public void onError(int code) {
                RLog.e(TAG, "crcp callback connect error, code:" + code);
                // The Crcp error code is passed to the caller unchanged, beside the local -100
                // used for bad input.
                if (callback != null){
                    callback.onConnectFail(code);
                }

            }
        });
    }
    /**
     * Cancels the crcp connection
     */

    public void cancelConnect()
    {
        if(mCrcp!=null)
        {
            RLog.d(TAG,"cancel crcp connect");
            // Only forwards the cancel to Crcp; registered listeners are not told anything here.
            mCrcp.cancel();
        }
    }

    /**
     * Closes all sessions, or reports a disconnect when there are none
     */

    public void closeSession()
    {
        String[] sessionIds = mCrcp.getAllSessions();
        if(sessionIds==null||sessionIds.length==0)
        {

            // With no open session, a disconnect with an empty device id is reported through the
            // same listener path, so listeners are still notified and then cleared; it is dropped
            // if an error dispatch is under way.
            if(mCrcpListener!=null)
            {
                mCrcpListener.onDisconnected("");
            }
            return;
        }
        // Each session is closed by id; any disconnect notices then come through mCrcpListener.
        for(String id : sessionIds){
            RLog.d(TAG,"close session:"+id);
            mCrcp.closeSession(id);

        }
    }

    /**
     * Gets the services supported by the current server
     */

    public List<String> getServerServices()
    {
        // Callers get the live list, so it reflects later connects, and changes made to it change
        // the manager's own record.
        return mServerServices;
    }
    /**
     * Gets the screen share sender instance
     */

    public MirrorSender getMirrorSender()
    {
        return mMirrorSender;
    }


    public PhotoBrowseSender getPhotoBrowseSender()
    {
        return mPhotoBrowseSender;
    }

    public RemoteTouchClient getRemoteTouchClient()
    {
        return mRemoteTouchClient;
    }

    public MirrorReceiver getMirrorReceiver()
    {
        return mMirrorReceiver;
    }
    public MediaPlaySender getMediaPlaySender()
    {
        return mMediaPlaySender;
    }

    public EventNotifyReceiver getEventNotifyReceiver()
    {
        return mEventNotifyReceiver;
    }

    public EventNotifySender getEventNotifySender()
    {
        return mEventNotifySender;
    }

    public DeviceInfoOffer getDeviceInfoOffer() {
        return mDeviceInfoOffer;
    }

    public SessionAuditClient getSessionAuditClient()
    {
        return mSessionAuditClient;
    }

    public FileTransferSender getFileTransferSender()
    {
        return mFileTransferSender;
    }

    public FileTransferReceiver getFileTransferReceiver()
    {
        return mFileTransferReceiver;
    }

    /**
     * Initializes the client services available in the CRCP library
     */

    private void initClientServices()
    {
        // The connection listener is set before any service is added.
        mCrcp.setListener(mCrcpListener);

        mDeviceInfoOffer = new DeviceInfoOffer();
        mDeviceInfoOffer.setProperty(PROPERTY_KEY_DEVICE_NAME, SystemUtil.getDeviceName());
        // The user name property is filled with the device name as well, so both keys carry the
        // same value.
        mDeviceInfoOffer.setProperty(PROPERTY_KEY_USER_NAME, SystemUtil.getDeviceName());
        mDeviceInfoOffer.setProperty(PROPERTY_KEY_AGENT_NAME, ScreenShare.getInstance().getContext().getPackageName());
        mCrcp.addService(mDeviceInfoOffer);

        //SessionAuditClient
        mSessionAuditClient = new SessionAuditClient();
        mCrcp.addService(mSessionAuditClient);

        //MirrorSender
        if (isCrcpHasMirrorClass()) {
            mMirrorSender = new MirrorSender(DataSource.getInstance());
            // Multicast mirroring is switched on only when the ScreenShare config enables
            // multi-mirror.
            if (ScreenShare.getInstance().getConfig().isEnableMultiMirror()) {
                mMirrorSender.enableMultiCast();
            }
            mCrcp.addService(mMirrorSender);
        }


        //Photo browsing service
        if (isCrcpHasPhotoClass()) {
            // The media play sender depends on the photo class check alone; no check is made for
            // its own class.
            mPhotoBrowseSender = new PhotoBrowseSender();
            //Media service
            mMediaPlaySender = new MediaPlaySender();
            mCrcp.addService(mPhotoBrowseSender);
            mCrcp.addService(mMediaPlaySender);
        }


        if (isCrcpHasRemoteClass()) {
            mRemoteTouchClient = new RemoteTouchClient();
            mEventNotifySender = new EventNotifySender();
            mEventNotifyReceiver = new EventNotifyReceiver();
            // The mirror receiver is built from DataSource.ENCODE_ARRAY, and all four remote
            // services are added together.
            mMirrorReceiver = new MirrorReceiver(DataSource.ENCODE_ARRAY);
            mCrcp.addService(mRemoteTouchClient);
            mCrcp.addService(mMirrorReceiver);
            mCrcp.addService(mEventNotifySender);
            mCrcp.addService(mEventNotifyReceiver);
        }


        if (isCrcpHasFileTransferClass()) {
            RLog.d(TAG, "Init file transfer service.");
            // One FileReaderFactory is created for the sender; the receiver is built without it.
            FileReaderFactory fileReaderFactory = new FileReaderFactory();
            mFileTransferSender = new FileTransferSender(fileReaderFactory);
            mFileTransferReceiver = new FileTransferReceiver();
            mCrcp.addService(mFileTransferSender);
            mCrcp.addService(mFileTransferReceiver);
        }

        //Register the audio server when audio needs to be recorded
        if (MirrorAudioManager.isNeedRecordAudio()) {
            // The audio server is registered with this Crcp only when MirrorAudioManager reports
            // that audio must be recorded.
            MirrorAudioManager.getInstance().registerServer(mCrcp);
        }
    }

    /**
     * Whether the remote of the given device uses the old version
     * @return true if it is an old version remote
     */

    public boolean isOldVersionRemote(String deviceId) {

        // Delegates to mRemoteTouchClient, which is set only when isCrcpHasRemoteClass returned
        // true during construction.
        return mRemoteTouchClient.isOldVersionRemote(deviceId);
    }

    /**
     * Whether the CRCP library provides the mirror sender class
     * @return true if present, otherwise false
     */

    public boolean isCrcpHasMirrorClass()  {

        boolean availableCRCP = true;
        try {
            // Class.forName throws ClassNotFoundException when the class cannot be found; that is
            // the only case that turns the result false.
            Class.forName("com.evrebex.maxhub.crcp.video.sender.MirrorSender");
        } catch (ClassNotFoundException e) {
            availableCRCP = false;
        }
        return availableCRCP;
    }

    /**
     * Whether the CRCP library provides the photo class
     * @return true if present, otherwise false
     */

    public boolean isCrcpHasPhotoClass() {

        boolean availableCRCP = true;
        try {
            Class.forName("com.evrebex.maxhub.crcp.photo.sender.PhotoBrowseSender");
        } catch (ClassNotFoundException e) {
            availableCRCP = false;
        }
        return availableCRCP;
    }

    /**
     * Whether the CRCP library provides the remote related classes
     * @return true if present, otherwise false
     */

    public boolean isCrcpHasRemoteClass() {

        boolean availableCRCP = true;
        try {
            // The names are checked in order and the first missing one ends the check, so one
            // absent class makes the whole remote group unavailable.
            Class.forName("com.evrebex.maxhub.crcp.video.receiver.MirrorReceiver");
            Class.forName("com.evrebex.maxhub.crcp.notify.receiver.EventNotifyReceiver");
            Class.forName("com.evrebex.maxhub.crcp.notify.sender.EventNotifySender");
            Class.forName("com.evrebex.maxhub.crcp.input.client.RemoteTouchClient");
        } catch (ClassNotFoundException e) {
            availableCRCP = false;
        }
        return availableCRCP;
    }

    /**
     * Whether the CRCP library provides the file transfer classes: FileTransferSender, FileTransferReceiver, TransferState.
     * @return true if present, otherwise false
     */

    public boolean isCrcpHasFileTransferClass() {

        boolean availableCRCP = true;
        try {
            // TransferState is checked as well, although this manager never uses it directly.
            Class.forName("com.evrebex.maxhub.crcp.transfer.sender.FileTransferSender");
            Class.forName("com.evrebex.maxhub.crcp.transfer.receiver.FileTransferReceiver");
            Class.forName("com.evrebex.maxhub.crcp.transfer.common.TransferState");
        } catch (ClassNotFoundException e) {
            availableCRCP = false;
        }
        return availableCRCP;
    }

    /**
     * Callbacks are invoked on a background thread, and listeners are removed after one disconnect
     * or error dispatch.
     */
    public interface OnCrcpManagerListener
    {
        void onDisconnected(String deviceId);
        void onError(String msg,int errCode);
    }

    /**
     * The caller's callback for connectToServer; its safe mode methods are passed straight through
     * to Crcp's ConnectCallback.
     */
    public interface OnCrcpConnectCallback {

        void onConnectSuccess();

        void onConnectFail(int errorCode);

        boolean isSafeModeNeeded();

        void requestSafeModeCode(ConnectCallback.SafeModeCodeChecker codeChecker);
    }
}
