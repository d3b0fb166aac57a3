/*
 * Audio server callbacks; requestStart passes a Response through which the start request is
 * answered.
 */
package com.evrebex.maxhub.crcp.audio.server;

public interface IServerListener {

    void onStarted(String id);

    void onStopped(String id);

    void onError(String id, int code);

    void requestStart(String sessionId, int mode, Response response);
}
