/*
 * Collects incoming PCM until it holds one 20 ms frame, converts the frame to shorts and encodes
 * it with concentus. Each Opus packet and its time go to IAudioDataEncode on the calling thread.
 * setEncoderFormat, initEncoder and startEncode must come in that order, because initEncoder sizes
 * the frame buffers from the format. A partial frame carries over to the next receiveData call and
 * is dropped on stopEncode. Packet times advance by one frame per packet and are set again from
 * the clock when they drift by more than 100 ms.
 */
package com.evrebex.maxhub.screensharesdk.mirror.audio.encode;

import com.evrebex.maxhub.screensharesdk.common.utils.RLog;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusEncoder;
import io.github.jaredmdobson.concentus.OpusException;
import io.github.jaredmdobson.concentus.OpusSignal;

import java.util.Arrays;

/**
 * Opus音频编码器
 * Encodes 20 ms frames (960 samples per channel at 48 kHz) with the pure-Java Opus encoder of
 * concentus, on the thread that hands in the PCM.
 */
public class OpusAudioEncoder implements IAudioEncoder {
    private static final String TAG = "OpusAudioEncoder";

    /**
     * Opus frame length: 20 ms.
     */
    private static final int FRAME_DURATION_MS = 20;
    /**
     * Largest Opus packet for one frame (RFC 6716: 1275 bytes per frame).
     */
    private static final int MAX_PACKET_SIZE = 1275;
    /**
     * Packet times follow the sample count; they are set again from the clock when the two drift
     * further apart than this.
     */
    private static final long MAX_TIME_DRIFT_US = 100000L;

    private int mSampleRate = 48000;
    private int mChannelCount = 2;
    private int mBitRate = 128000;

    private OpusEncoder mEncoder;
    private IAudioDataEncode mAudioDataEncode;
    private boolean mIsStarted = false;

    /** samples per channel in one frame, 960 at 48 kHz */
    private int mFrameSize;
    /**
     * mFrameSamples is the interleaved short frame given to the encoder. mPending holds the
     * little-endian bytes of the frame being filled, and mPendingSize of them are valid.
     */
    private short[] mFrameSamples;
    private byte[] mPending;
    private int mPendingSize;
    /**
     * This buffer is reused for every encode, and callers get a copy trimmed to the packet size.
     * mNextPtsUs is 0 until the first chunk after a start.
     */
    private final byte[] mPacket = new byte[MAX_PACKET_SIZE];
    private long mNextPtsUs = 0L;

    @Override
    public synchronized void setEncoderFormat(int sampleRate, int channelCount, int bitRate) {
        mSampleRate = sampleRate;
        mChannelCount = channelCount;
        mBitRate = bitRate;
    }

    @Override
    public synchronized boolean initEncoder() {
        try {
            mEncoder = new OpusEncoder(mSampleRate, mChannelCount, OpusApplication.OPUS_APPLICATION_AUDIO);
            mEncoder.setBitrate(mBitRate);
            mEncoder.setSignalType(OpusSignal.OPUS_SIGNAL_MUSIC);
            // For example, 48000 × 20 / 1000 = 960 samples per channel, and in stereo the byte
            // buffer holds 960 × 2 × 2 = 3840 bytes.
            mFrameSize = mSampleRate * FRAME_DURATION_MS / 1000;
            mFrameSamples = new short[mFrameSize * mChannelCount];
            mPending = new byte[mFrameSamples.length * 2];
            mPendingSize = 0;
            RLog.d(TAG, "initEncoder, sampleRate: " + mSampleRate + ", channels: " + mChannelCount
                    + ", bitrate: " + mBitRate + ", frame size: " + mFrameSize);
            return true;
        } catch (OpusException | IllegalArgumentException e) {
            RLog.e(TAG, "initEncoder error: " + e.getMessage());
            mEncoder = null;
            return false;
        }
    }

    @Override
    public synchronized void setIAudioDataEncode(IAudioDataEncode audioDataEncode) {
        mAudioDataEncode = audioDataEncode;
    }

    @Override
    public synchronized void receiveData(byte[] data) {
        if (!mIsStarted || mEncoder == null || data == null) {
            return;
        }
        // This is the number of bytes in one full frame, for example 3840 at 48 kHz stereo.
        int frameBytes = mPending.length;
        long bytesPerSecond = (long) mSampleRate * mChannelCount * 2;
        // 当前缓存中第一个采样对应的时间
        long firstSampleUs = System.nanoTime() / 1000L
                - (mPendingSize + data.length) * 1000000L / bytesPerSecond;
        // For example, 1920 pending bytes plus 3840 new ones at 192000 bytes/s put the first
        // buffered sample 30000 µs before now. The time from the sample count is kept unless it is
        // unset or off by more than 100 ms, so packets stay exactly one frame apart.
        if (mNextPtsUs == 0L || Math.abs(mNextPtsUs - firstSampleUs) > MAX_TIME_DRIFT_US) {
            mNextPtsUs = firstSampleUs;
        }
        int offset = 0;
        while (offset < data.length) {
            // Each pass tops up the pending frame. One chunk can complete several frames and leave
            // the remainder pending for the next call.
            int count = Math.min(frameBytes - mPendingSize, data.length - offset);
            System.arraycopy(data, offset, mPending, mPendingSize, count);
            mPendingSize += count;
            offset += count;
            if (mPendingSize == frameBytes) {
                encodeFrame();
                mPendingSize = 0;
            }
        }
    }

    private void encodeFrame() {
        // 16位小端PCM转short
        for (int i = 0; i < mFrameSamples.length; i++) {
            // The low byte is masked so it is not sign-extended, while the sign of the high byte
            // carries into the short.
            mFrameSamples[i] = (short) ((mPending[2 * i] & 0xFF) | (mPending[2 * i + 1] << 8));
        }
        long ptsUs = mNextPtsUs;
        // The time is advanced before encoding, so a frame that fails to encode still uses up its
        // 20 ms and later packets keep their times.
        mNextPtsUs += mFrameSize * 1000000L / mSampleRate;
        int size;
        try {
            size = mEncoder.encode(mFrameSamples, 0, mFrameSize, mPacket, 0, mPacket.length);
        } catch (OpusException e) {
            RLog.e(TAG, "encode error: " + e.getMessage());
            return;
        }
        IAudioDataEncode audioDataEncode = mAudioDataEncode;
        if (size > 0 && audioDataEncode != null) {
            audioDataEncode.onAudioDataEncode(Arrays.copyOf(mPacket, size), size, ptsUs);
        }
    }

    @Override
    public synchronized void startEncode() {
        RLog.d(TAG, "startEncode");
        if (mEncoder == null) {
            RLog.e(TAG, "startEncode fail, encoder is not initialized");
            return;
        }
        // resetState drops the encoder's state from any earlier run, and the pending bytes and
        // timing start over as well.
        mEncoder.resetState();
        mPendingSize = 0;
        mNextPtsUs = 0L;
        mIsStarted = true;
    }

    @Override
    public synchronized void stopEncode() {
        RLog.d(TAG, "stopEncode");
        mIsStarted = false;
        // The partial frame is thrown away rather than encoded.
        mPendingSize = 0;
    }

    @Override
    public synchronized void releaseEncode() {
        RLog.d(TAG, "releaseEncode");
        mIsStarted = false;
        // The buffers are freed, so initEncoder must run again before another start.
        mEncoder = null;
        mPending = null;
        mFrameSamples = null;
    }
}
