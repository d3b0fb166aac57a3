package com.evrebex.maxhub.mobile.protocol.base;

public class PhotoBrowse {
    /**
     * Callback interface; PhotoBrowse itself declares no fields or methods, only this nested type.
     */
    public interface Listener {
        void onPhotoSuccess();

        void onPhotoFail();

        void onOutOfRange(int range);

        void onScale(double centerX, double centerY, double scale);

        void onExitPhotoByServer();

        void onRequestDenied();

        void onLocked(boolean isOk);
    }
}
