package com.evrebex.maxhub.mobile.protocol.base;

public class Mirror {
    /**
     * Callback interface; Mirror itself declares no fields or methods, only this nested type.
     */
    public interface Listener {
        void onStart();

        void onMirrorSuccess();

        void onMirrorFail(String msg, int code);

        void onMirrorExitByServer();

        void onRequestDenied();

        void onLocked(boolean isOk);
    }
}
