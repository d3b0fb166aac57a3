/*
 * Sender-side callbacks for play, pause, resume, teardown and error, each naming the client id
 * affected.
 */
package com.evrebex.maxhub.crcp.video.sender;

public interface VideoSenderListener {

    void onPlay(String clientId);

    void onPause(String clientId);

    void onResume(String clientId);

    void onTeardown(String clientId);

    void onError(String clientId, int code);

}
