package com.evrebex.maxhub.mobile.protocol.newprotocol.remotecontrol.decoder;

import java.nio.ByteBuffer;

/**
 * One encoded H.264 frame received from the remote side. The buffer is held, not copied, so it is
 * only valid while the call that delivered it runs; a decoder that keeps the frame copies it.
 */
public class VideoFrame {

    private int mLength;
    private ByteBuffer mData;
    private long mTimeStamp;

    public int getLength() {
        return mLength;
    }

    public void setLength(int length) {
        this.mLength = length;
    }

    public ByteBuffer getData() {
        return mData;
    }

    public void setData(ByteBuffer data) {
        this.mData = data;
    }

    public long getTimeStamp() {
        return mTimeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.mTimeStamp = timeStamp;
    }
}
