package com.evrebex.maxhub.crcp.photo.sender;

/**
 * Replies of the board to PhotoBrowseSender commands.
 */
public interface PhotoBrowserSenderListener {

    void onPhotoSuccess();

    void onPhotoFail();

    void onOutOfRange(int range);

    void onScale(double centerX, double centerY, double scale);

    void onExitPhotoByServer();

    void onLoadProgress(int progress);
}
