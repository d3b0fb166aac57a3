package com.evrebex.maxhub.screensharesdk.mirror.audio.recoder;

import android.media.projection.MediaProjection;

/**
 * 录音接口
 * Records what the phone plays as 16-bit interleaved PCM.
 */
public interface IAudioRecorder {

    interface AudioDataCallback {
        /**
         * @param data     a PCM chunk of exactly dataSize bytes, owned by the receiver
         * @param dataSize bytes read
         */
        void onAudioData(byte[] data, int dataSize);
    }

    void setAudioFormat(int sampleRate, int channelCount);

    void prepare(MediaProjection mediaProjection);

    void setAudioDataCallback(AudioDataCallback callback);

    void startAudioRecord();

    void stopAudioRecord();

    void release();
}
