package com.evrebex.maxhub.crcp.video.receiver;

import java.nio.ByteBuffer;

public interface IVideoSink
{
    /**
     * In IDecoderController, false means the buffer was marked full and the data was skipped.
     */
    boolean feedData(ByteBuffer p0, long p1);

    void setKeepAspectRatioEnabled(boolean p0);

    void setNetworkQuality(int p0);

    void close();
}
