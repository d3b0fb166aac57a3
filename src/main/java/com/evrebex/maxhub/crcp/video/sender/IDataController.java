package com.evrebex.maxhub.crcp.video.sender;

/**
 * One encoded video stream, driven by the native side: it gets the DataSender to push frames
 * through, then start and teardown, and requests for rate, size and key frames.
 */
public interface IDataController {

    void setSender(DataSender dataSender);

    void start();

    void teardown();

    void setBitrate(int bitrate);

    void setFramerate(int framerate);

    void requestKeyFrame();

    void setMaxOutputSize(int width, int height);
}
