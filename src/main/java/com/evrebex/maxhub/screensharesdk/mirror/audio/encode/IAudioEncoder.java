package com.evrebex.maxhub.screensharesdk.mirror.audio.encode;

/**
 * 音频编码接口
 * Takes 16-bit little-endian interleaved PCM from the recorder and hands encoded packets to
 * IAudioDataEncode.
 */
public interface IAudioEncoder {

    interface IAudioDataEncode {
        /**
         * @param data               one encoded packet, data.length may exceed size
         * @param size               bytes of the packet
         * @param presentationTimeUs time of the packet's first sample, µs on System.nanoTime()
         */
        void onAudioDataEncode(byte[] data, int size, long presentationTimeUs);
    }

    void setEncoderFormat(int sampleRate, int channelCount, int bitRate);

    /**
     * @return false when the encoder can't be made with the format set
     */
    boolean initEncoder();

    void setIAudioDataEncode(IAudioDataEncode audioDataEncode);

    /**
     * PCM of any length; whole frames are encoded as they fill up. Ignored unless started.
     */
    void receiveData(byte[] data);

    void startEncode();

    void stopEncode();

    void releaseEncode();
}
