/*
 * Holds one reusable payload buffer with its valid length and a timestamp; setLength must come
 * before setData, since it creates or grows the buffer that setData fills.
 */
package com.evrebex.maxhub.mobile.protocol.base;

import com.evrebex.maxhub.screensharesdk.common.utils.RLog;

import java.util.Arrays;

public class PayloadData {
    public final String TAG = getClass().getSimpleName();

    private int mLength;
    private long mTimeStamp;
    private byte[] mData;

    public int getLength() {
        return mLength;
    }

    public void setLength(int mLength) {
        this.mLength = mLength;
        if (null == mData) {
            // 初次创建新的buffer
            RLog.d(TAG, "new byte, length: " + mLength);
            mData = new byte[mLength];
        }

        if (mData.length < mLength) {
            // 容量不足时按1.618倍重新分配buffer,原有数据不保留
            int newSize = (int) (mLength * 1.618);
            RLog.d(TAG, "new byte, length: " + newSize);
            mData = new byte[newSize];
        }
    }

    public long getTimeStamp() {
        return mTimeStamp;
    }

    public void setTimeStamp(long mTimeStamp) {
        this.mTimeStamp = mTimeStamp;
    }

    public byte[] getData() {
        return mData;
    }

    public void setData(byte[] data) {
        // Zeroes the full buffer, then copies only mLength bytes, so data must hold at least that
        // many and bytes past mLength read as zero.
        Arrays.fill(mData, (byte) 0);
        System.arraycopy(data, 0, mData, 0, mLength);
    }
}
