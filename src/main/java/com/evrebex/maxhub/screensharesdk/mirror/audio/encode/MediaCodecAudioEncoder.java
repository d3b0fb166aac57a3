/*
 * Encodes PCM chunks to AAC-LC with the platform MediaCodec and hands each packet, with a 7-byte
 * ADTS header in front, to the IAudioDataEncode callback. The caller must run setEncoderFormat,
 * initEncoder and startEncode in that order. receiveData then fills input buffers and drains
 * finished output on the calling thread while holding the object lock, so the callback also runs
 * on that thread. Timestamps come from a count of samples, anchored to the clock at the first
 * chunk after each start, not from when each chunk arrives. stopEncode and releaseEncode clear the
 * started flag, so later chunks are ignored.
 */
package com.evrebex.maxhub.screensharesdk.mirror.audio.encode;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.evrebex.maxhub.screensharesdk.common.utils.RLog;

import java.nio.ByteBuffer;

/**
 * MediaCodec AAC音频编码器
 * Encodes AAC-LC with the platform codec, on the thread that hands in the PCM. Each packet goes
 * out with an ADTS header, so it can be decoded on its own.
 */
public class MediaCodecAudioEncoder implements IAudioEncoder {
    private static final String TAG = "MediaCodecAudioEncoder";

    private static final String MIME_TYPE = MediaFormat.MIMETYPE_AUDIO_AAC;
    private static final int ADTS_HEADER_SIZE = 7;
    /**
     * This is the wait for each input-buffer request, in µs (10 ms). With MAX_INPUT_RETRIES, one
     * chunk can wait up to about 110 ms, plus drain time, before the rest of it is dropped.
     */
    private static final long DEQUEUE_TIMEOUT_US = 10000L;
    /**
     * How often receiveData waits for a free input buffer before it drops the rest of a chunk.
     */
    private static final int MAX_INPUT_RETRIES = 10;
    /**
     * This is the ADTS sampling-frequency table, and the header carries a rate's index here. For
     * example, 48000 is index 3 and 44100 is index 4.
     */
    private static final int[] ADTS_SAMPLE_RATES = {
            96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350
    };

    private int mSampleRate = 48000;
    private int mChannelCount = 2;
    private int mBitRate = 128000;

    private MediaCodec mMediaCodec;
    private final MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();
    private IAudioDataEncode mAudioDataEncode;
    /**
     * When mBaseTimeUs is 0, no chunk has arrived since startEncode. After that it holds the clock
     * time of the first sample. mQueuedFrames counts the sample frames (one sample per channel)
     * queued or dropped since then, and the two together give each buffer's time.
     */
    private boolean mIsStarted = false;
    private long mBaseTimeUs = 0L;
    private long mQueuedFrames = 0L;

    @Override
    public synchronized void setEncoderFormat(int sampleRate, int channelCount, int bitRate) {
        mSampleRate = sampleRate;
        mChannelCount = channelCount;
        mBitRate = bitRate;
    }

    @Override
    public synchronized boolean initEncoder() {
        try {
            MediaFormat format = MediaFormat.createAudioFormat(MIME_TYPE, mSampleRate, mChannelCount);
            format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            format.setInteger(MediaFormat.KEY_BIT_RATE, mBitRate);
            // 20 ms of 16-bit PCM per input buffer at least
            format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, mSampleRate * mChannelCount * 2 / 50);
            mMediaCodec = MediaCodec.createEncoderByType(MIME_TYPE);
            mMediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            RLog.d(TAG, "initEncoder, sampleRate: " + mSampleRate + ", channels: " + mChannelCount
                    + ", bitrate: " + mBitRate);
            return true;
        } catch (Exception e) {
            RLog.e(TAG, "initEncoder error: " + e);
            // configure can throw after createEncoderByType has succeeded. The half-made codec is
            // then freed and mMediaCodec is left null, which makes startEncode refuse to run.
            if (mMediaCodec != null) {
                mMediaCodec.release();
                mMediaCodec = null;
            }
            return false;
        }
    }

    @Override
    public synchronized void setIAudioDataEncode(IAudioDataEncode audioDataEncode) {
        mAudioDataEncode = audioDataEncode;
    }

    @Override
    public synchronized void receiveData(byte[] data) {
        // Chunks that arrive before startEncode, or after stopEncode or releaseEncode, are dropped
        // without an error.
        if (!mIsStarted || mMediaCodec == null || data == null) {
            return;
        }
        int bytesPerFrame = mChannelCount * 2;
        // On the first chunk after a start, its first sample is taken to have been recorded one
        // chunk duration ago. For example, 3840 bytes of 48 kHz stereo is 960 frames, so the base
        // is now minus 20000 µs.
        if (mBaseTimeUs == 0L) {
            mBaseTimeUs = System.nanoTime() / 1000L
                    - data.length / bytesPerFrame * 1000000L / mSampleRate;
        }
        try {
            int offset = 0;
            int retries = 0;
            while (offset < data.length) {
                // A chunk larger than one input buffer is spread over several buffers. While no
                // buffer is free, pending output is drained so the codec can give input buffers
                // back, and then the request is tried again.
                int index = mMediaCodec.dequeueInputBuffer(DEQUEUE_TIMEOUT_US);
                if (index < 0) {
                    drainOutput();
                    // After more than MAX_INPUT_RETRIES failed requests (11 tries in all), the
                    // rest of the chunk is given up.
                    if (++retries > MAX_INPUT_RETRIES) {
                        RLog.e(TAG, "no input buffer, drop " + (data.length - offset) + " bytes");
                        // 丢弃的数据也计入时间，保持后续时间戳连续
                        mQueuedFrames += (data.length - offset) / bytesPerFrame;
                        break;
                    }
                    continue;
                }
                ByteBuffer input = mMediaCodec.getInputBuffer(index);
                input.clear();
                int count = Math.min(input.remaining(), data.length - offset);
                input.put(data, offset, count);
                // This is the time of the buffer's first sample. For example, with 1920 frames
                // already queued at 48 kHz it is the base plus 40000 µs. Only whole frames advance
                // the count.
                long ptsUs = mBaseTimeUs + mQueuedFrames * 1000000L / mSampleRate;
                mMediaCodec.queueInputBuffer(index, 0, count, ptsUs, 0);
                mQueuedFrames += count / bytesPerFrame;
                offset += count;
            }
            // This collects any output the codec finished while the chunk was being queued. Output
            // that is not ready yet is picked up on the next call.
            drainOutput();
        } catch (IllegalStateException e) {
            RLog.e(TAG, "receiveData error: " + e);
        }
    }

    /**
     * Pulls each finished output buffer without waiting (timeout 0) and returns as soon as the
     * codec reports that none is ready.
     */
    private void drainOutput() {
        while (true) {
            int index = mMediaCodec.dequeueOutputBuffer(mBufferInfo, 0);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                return;
            }
            if (index < 0) {
                // INFO_OUTPUT_FORMAT_CHANGED 等
                continue;
            }
            // The codec-config buffer is skipped, because the ADTS header in front of every packet
            // already carries the profile, rate and channels.
            boolean isConfig = (mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
            if (!isConfig && mBufferInfo.size > 0) {
                ByteBuffer output = mMediaCodec.getOutputBuffer(index);
                // The ADTS frame length counts the 7 header bytes too, so a 371-byte AAC frame
                // gives 378.
                int packetSize = mBufferInfo.size + ADTS_HEADER_SIZE;
                byte[] packet = new byte[packetSize];
                writeAdtsHeader(packet, packetSize);
                output.position(mBufferInfo.offset);
                output.get(packet, ADTS_HEADER_SIZE, mBufferInfo.size);
                IAudioDataEncode audioDataEncode = mAudioDataEncode;
                if (audioDataEncode != null) {
                    audioDataEncode.onAudioDataEncode(packet, packetSize, mBufferInfo.presentationTimeUs);
                }
            }
            // Every dequeued buffer goes back to the codec so it can be reused, including config
            // buffers and empty ones.
            mMediaCodec.releaseOutputBuffer(index, false);
        }
    }

    /**
     * ADTS header for one AAC-LC frame, no CRC.
     */
    private void writeAdtsHeader(byte[] packet, int packetSize) {
        // AACObjectLC is 2, and the header stores the profile minus one.
        int profile = MediaCodecInfo.CodecProfileLevel.AACObjectLC;
        // The index of 48000 is used when the rate is not in the table.
        int freqIndex = 3;
        for (int i = 0; i < ADTS_SAMPLE_RATES.length; i++) {
            if (ADTS_SAMPLE_RATES[i] == mSampleRate) {
                freqIndex = i;
                break;
            }
        }
        // For mono and stereo, the MPEG-4 channel configuration equals the channel count.
        int channelConfig = mChannelCount;
        // Bytes 0 and 1 hold the 12-bit sync word, MPEG-4, layer 0 and the no-CRC flag. The 13-bit
        // frame length is split across bytes 3 to 5. Buffer fullness is all ones, and the last two
        // bits mean one raw data block.
        packet[0] = (byte) 0xFF;
        packet[1] = (byte) 0xF1;
        packet[2] = (byte) (((profile - 1) << 6) | (freqIndex << 2) | (channelConfig >> 2));
        packet[3] = (byte) (((channelConfig & 3) << 6) | (packetSize >> 11));
        packet[4] = (byte) ((packetSize & 0x7FF) >> 3);
        packet[5] = (byte) (((packetSize & 7) << 5) | 0x1F);
        packet[6] = (byte) 0xFC;
    }

    @Override
    public synchronized void startEncode() {
        RLog.d(TAG, "startEncode");
        if (mMediaCodec == null) {
            RLog.e(TAG, "startEncode fail, encoder is not initialized");
            return;
        }
        try {
            mMediaCodec.start();
            // Timing restarts with every start, so the next receiveData sets a new base.
            mBaseTimeUs = 0L;
            mQueuedFrames = 0L;
            mIsStarted = true;
        } catch (IllegalStateException e) {
            RLog.e(TAG, "startEncode error: " + e);
        }
    }

    @Override
    public synchronized void stopEncode() {
        RLog.d(TAG, "stopEncode");
        if (!mIsStarted) {
            return;
        }
        // The flag is cleared even if stop throws, so later chunks are ignored either way.
        mIsStarted = false;
        try {
            mMediaCodec.stop();
        } catch (IllegalStateException e) {
            RLog.e(TAG, "stopEncode error: " + e);
        }
    }

    @Override
    public synchronized void releaseEncode() {
        RLog.d(TAG, "releaseEncode");
        // After a release, initEncoder must run again before startEncode can succeed.
        mIsStarted = false;
        if (mMediaCodec != null) {
            mMediaCodec.release();
            mMediaCodec = null;
        }
    }
}
