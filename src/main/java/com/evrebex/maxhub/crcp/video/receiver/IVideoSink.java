/*
 * Receives timestamped video data, aspect-ratio and network-quality settings, and a final close.
 */
package com.evrebex.maxhub.crcp.video.receiver;

import java.nio.ByteBuffer;

public interface IVideoSink
{
    boolean feedData(ByteBuffer data, long pts);

    void setKeepAspectRatioEnabled(boolean enabled);

    void setNetworkQuality(int level);

    void close();
}
