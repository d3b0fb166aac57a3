package com.evrebex.maxhub.mobile.protocol.base;

public class MediaControl {
    /**
     * Callback interface; MediaControl itself declares no fields or methods, only this nested
     * type.
     */
    public interface Listener {
        void onMediaSuccess();

        void onMediaFail();

        void onOutOfRange(int reason);

        void onMediaPlayTime(int playTime);

        void onMediaPlay();

        void onMediaPause();

        void onExitMediaByServer(int reason);

        void onRequestDenied();

        void onLocked(boolean isOk);
    }
}
