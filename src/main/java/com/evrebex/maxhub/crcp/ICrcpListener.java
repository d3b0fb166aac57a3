/*
 * Session events keyed by session id, installed through Crcp.setListener.
 */
package com.evrebex.maxhub.crcp;

public interface ICrcpListener {

    void onDisconnected(String sid);

    void onError(String sid, int errCode);

    void onHeartBeatLostDurationChanged(String sid, int duration);
}
