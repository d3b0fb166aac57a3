package com.evrebex.maxhub.crcp.notify.receiver;

/**
 * Events arriving through EventNotifyReceiver, each a JSON text from the session sessionId.
 */
public interface EventNotifyListener {

    void onRecvEvent(String sessionId, String json);
}
