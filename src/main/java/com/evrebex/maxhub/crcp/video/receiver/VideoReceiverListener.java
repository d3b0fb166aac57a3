/*
 * Mirror receiver callbacks: requestMirrorVideo passes a ResponseMirror whose notify answers the
 * request, and the others report play, window, teardown and error events per display.
 */
package com.evrebex.maxhub.crcp.video.receiver;

public interface VideoReceiverListener {

    void requestMirrorVideo(String virtualDisplayName, String tvToken, boolean isHighQuality, int fps, ResponseMirror responseMirror);

    void onPlay(String virtualDisplayName);

    void showWindow(String virtualDisplayName);

    void hideWindow(String virtualDisplayName);

    void onTeardown(String virtualDisplayName);

    void onError(String virtualDisplayName, int code);
}
