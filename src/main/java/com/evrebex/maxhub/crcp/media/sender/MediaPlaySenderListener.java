package com.evrebex.maxhub.crcp.media.sender;

/**
 * Replies and play state of the board for media shown through MediaPlaySender.
 */
public interface MediaPlaySenderListener {

    void onMediaSuccess();

    void onMediaFail();

    void onOutOfRange(int reason);

    void onMediaPlayTime(int playTime);

    void onMediaPlay();

    void onMediaPause();

    /**
     * reason 0 means the media played to its end, 1 that it was interrupted.
     */
    void onExitMediaByServer(int reason);
}
