/*
 * Single shared instance that passes CRCP event notifications in both directions. init installs a
 * receiver callback that parses each JSON message into an Event, records its version and hands it
 * to every registered OnEventListener. sendEvent serializes an Event to JSON and sends it with the
 * current CRCP session id. When the CRCP remote class is unavailable, init returns early, the
 * sender stays null and sendEvent only logs.
 */
package com.evrebex.maxhub.mobile.protocol.newprotocol.event;

import com.evrebex.maxhub.crcp.notify.receiver.EventNotifyListener;
import com.evrebex.maxhub.crcp.notify.sender.EventNotifySender;
import com.evrebex.maxhub.mobile.protocol.newprotocol.CrcpManager;
import com.evrebex.maxhub.screensharesdk.common.utils.RLog;
import com.google.gson.Gson;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 维护、管理事件的监听、分发、发送
 *
 */
public class EventManager {
    private static final String TAG = "EventManager";
    /**
     * Volatile so the double-checked lock in getInstance publishes a fully built instance.
     */
    private static volatile EventManager sInstance;

    private EventNotifySender mEventNotifySender;
    private EventNotifyListener mEventNotifyListener = null;
    private Gson mGson = new Gson();
    /**
     * The copy-on-write list gives iteration a snapshot, and the synchronized blocks around it
     * also make dispatch wait for add, remove and clear.
     */
    private List<OnEventListener> mOnEventListeners = new CopyOnWriteArrayList<>();

    private EventManager(){

    }

    public static EventManager getInstance() {
        if (sInstance == null) {
            synchronized (EventManager.class) {
                if (sInstance == null) {
                    sInstance = new EventManager();
                }
            }
        }
        return sInstance;
    }

    public void init(){
        if (!CrcpManager.getInstance().isCrcpHasRemoteClass()) {
            return;
        }
        mEventNotifyListener = new EventNotifyListener() {
            @Override
            public void onRecvEvent(String sessionId, String message) {
                Event event = mGson.fromJson(message, Event.class);
                // Covers JSON that parses to no object, such as the literal null; such messages
                // are dropped before the version is recorded.
                if(event == null){
                    return;
                }
                Event.setCurrentReceiverEventVersion(event.getVersion());

                RLog.i(TAG, "onRecvEvent: " + message.toString());
                // Listeners are called while the list lock is held, so a slow listener also delays
                // register, unregister and clear.
                synchronized (mOnEventListeners){
                    for (OnEventListener listener : mOnEventListeners){
                        listener.onEvent(event);
                    }
                }
            }
        };

        mEventNotifySender = CrcpManager.getInstance().getEventNotifySender();
        CrcpManager.getInstance().getEventNotifyReceiver().setListener(mEventNotifyListener);
    }

    public void registerListener(OnEventListener listener) {
        synchronized (mOnEventListeners) {
            mOnEventListeners.add(listener);
        }
    }

    public void unregisterListener(OnEventListener listener) {
        synchronized (mOnEventListeners) {
            mOnEventListeners.remove(listener);
        }
    }

    public void clearListener() {
        synchronized (mOnEventListeners) {
            mOnEventListeners.clear();
        }
    }

    public void sendEvent(Event event) {
        RLog.i(TAG, "send event:" + event.toString());
        String body = mGson.toJson(event, Event.class);
        // The sender is null until init completes, and in that case the event is logged but not
        // sent.
        if (mEventNotifySender != null) {
            mEventNotifySender.sendEvent(CrcpManager.getInstance().getSessionId(), body);
        }
    }

    public interface OnEventListener {
        void onEvent(Event event);
    }
}
