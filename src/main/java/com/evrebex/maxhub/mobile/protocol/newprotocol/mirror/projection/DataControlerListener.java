package com.evrebex.maxhub.mobile.protocol.newprotocol.mirror.projection;

import com.evrebex.maxhub.mobile.protocol.base.ViewBoardData;

/**
 * Told by DataController about the sending queue, the encoding's start and stop, the size the
 * receiver asks for, and debug stats.
 */
public interface DataControlerListener {

    /**
     * True while the queue holds half its capacity or more, or the last send failed.
     */
    void onBufferIsFull(boolean isFull);

    /**
     * Packets waiting in the queue, reported while it is below the full mark.
     */
    void onBufferCountFeedback(int count);

    void onViewBoardData(ViewBoardData data);

    void onMirrorStartEncode();

    void onMirrorStopEncode();

    /**
     * The largest output size the receiver accepts.
     */
    void onResolutionChange(int width, int height);
}
