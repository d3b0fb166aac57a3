/*
 * Records system playback as 16-bit PCM and pushes it, 20 ms at a time, to the AudioDataCallback
 * from its own read thread. Callers set the format, then call prepare with the MediaProjection,
 * then start. prepare builds the AudioRecord and keeps it only if it initialized. start launches
 * the read thread, which loops until mIsRecording is cleared or a read fails. stopAudioRecord ends
 * the thread and the recording, release also frees the AudioRecord, and prepare releases any
 * earlier one first. stopAudioRecord may also be called on the read thread itself, for example
 * from the callback.
 */
package com.evrebex.maxhub.screensharesdk.mirror.audio.recoder;

import android.annotation.SuppressLint;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.os.Build;

import com.evrebex.maxhub.screensharesdk.common.utils.RLog;

import java.util.Arrays;

/**
 * 录音机
 * Captures what other apps play: on Android 10+ through AudioPlaybackCapture on the mirroring
 * MediaProjection, below it through the remote submix source (system apps only). A read thread
 * hands each PCM chunk (16-bit, interleaved) to the callback.
 */
public class AudioRecorder implements IAudioRecorder {
    private static final String TAG = "AudioRecorder";

    /**
     * One read is 20 ms of PCM, an Opus frame.
     */
    private static final int READ_DURATION_MS = 20;

    /**
     * The format is used by the next prepare, and changing it afterwards does not affect a record
     * already built.
     */
    private int mSampleRate = 48000;
    private int mChannelCount = 2;

    private volatile AudioRecord mAudioRecord;
    /**
     * The read thread reads the callback before each delivery, so a callback set while recording
     * takes effect with the next chunk.
     */
    private volatile AudioDataCallback mAudioDataCallback;
    /**
     * The read thread polls this flag, and clearing it ends the loop after the current read.
     */
    private volatile boolean mIsRecording = false;
    private Thread mReadThread;

    @Override
    public void setAudioFormat(int sampleRate, int channelCount) {
        mSampleRate = sampleRate;
        mChannelCount = channelCount;
    }

    @SuppressLint("MissingPermission")
    @Override
    public synchronized void prepare(MediaProjection mediaProjection) {
        // Frees any earlier AudioRecord, stopping it first if it is recording, so repeated prepare
        // calls keep only one.
        release();
        // Any channel count other than 1 records in stereo.
        int channelMask = mChannelCount == 1 ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO;
        int minBufferSize = AudioRecord.getMinBufferSize(mSampleRate, channelMask, AudioFormat.ENCODING_PCM_16BIT);
        // The buffer is twice the larger of the platform minimum and one 20 ms read, so it holds
        // at least two reads. For example, 3840 bytes at 48 kHz stereo gives at least 7680.
        int bufferSize = Math.max(minBufferSize, readSize()) * 2;
        try {
            AudioRecord audioRecord;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Playback capture needs the projection. Without it, nothing is prepared and
                // mAudioRecord stays null.
                if (mediaProjection == null) {
                    RLog.e(TAG, "prepare fail, mediaProjection is null");
                    return;
                }
                // Only playback tagged with the media, game or unknown usage is captured.
                AudioPlaybackCaptureConfiguration captureConfig =
                        new AudioPlaybackCaptureConfiguration.Builder(mediaProjection)
                                .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
                                .addMatchingUsage(AudioAttributes.USAGE_GAME)
                                .addMatchingUsage(AudioAttributes.USAGE_UNKNOWN)
                                .build();
                AudioFormat audioFormat = new AudioFormat.Builder()
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setSampleRate(mSampleRate)
                        .setChannelMask(channelMask)
                        .build();
                audioRecord = new AudioRecord.Builder()
                        .setAudioFormat(audioFormat)
                        .setBufferSizeInBytes(bufferSize)
                        .setAudioPlaybackCaptureConfig(captureConfig)
                        .build();
            } else {
                audioRecord = new AudioRecord(MediaRecorder.AudioSource.REMOTE_SUBMIX, mSampleRate,
                        channelMask, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            }
            // Construction can give back an uninitialized record instead of throwing. Like an
            // exception, this leaves mAudioRecord null, so startAudioRecord refuses to run.
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                RLog.e(TAG, "prepare fail, AudioRecord is not initialized");
                audioRecord.release();
                return;
            }
            mAudioRecord = audioRecord;
            RLog.d(TAG, "prepare, sampleRate: " + mSampleRate + ", channels: " + mChannelCount
                    + ", buffer: " + bufferSize);
        } catch (Exception e) {
            RLog.e(TAG, "prepare AudioRecord error: " + e);
        }
    }

    @Override
    public void setAudioDataCallback(AudioDataCallback callback) {
        mAudioDataCallback = callback;
    }

    @Override
    public synchronized void startAudioRecord() {
        // The record is held in a final local so the read thread keeps using this same instance.
        final AudioRecord audioRecord = mAudioRecord;
        if (audioRecord == null) {
            RLog.e(TAG, "startAudioRecord fail, AudioRecord is not prepared");
            return;
        }
        // A second start while recording does not launch another read thread.
        if (mIsRecording) {
            return;
        }
        try {
            audioRecord.startRecording();
        } catch (IllegalStateException e) {
            RLog.e(TAG, "startRecording error: " + e);
            return;
        }
        // The flag is set only after startRecording has succeeded, so a failed start leaves the
        // recorder not recording.
        mIsRecording = true;
        final int readSize = readSize();
        mReadThread = new Thread(() -> {
            byte[] buffer = new byte[readSize];
            while (mIsRecording) {
                // This call blocks until it returns a full read, fewer bytes or an error code, and
                // stop() wakes it.
                int read = audioRecord.read(buffer, 0, buffer.length);
                if (read > 0) {
                    AudioDataCallback callback = mAudioDataCallback;
                    if (callback != null) {
                        // Each chunk is a fresh copy of exactly the bytes read, so the receiver
                        // can keep it while buffer is reused.
                        callback.onAudioData(Arrays.copyOf(buffer, read), read);
                    }
                } else if (read < 0) {
                    // A negative value is an AudioRecord error code and ends the thread.
                    RLog.e(TAG, "AudioRecord read error: " + read);
                    break;
                } else {
                    // After a zero-byte read, the thread waits half a read period (10 ms) before
                    // trying again.
                    try {
                        Thread.sleep(READ_DURATION_MS / 2);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            }
            RLog.d(TAG, "audio read thread end");
        }, "AudioRecorder");
        mReadThread.start();
        RLog.d(TAG, "startAudioRecord");
    }

    @Override
    public synchronized void stopAudioRecord() {
        // The flag is cleared first, so the read loop exits once stop() wakes its blocking read.
        mIsRecording = false;
        AudioRecord audioRecord = mAudioRecord;
        if (audioRecord != null) {
            try {
                // stop() also wakes a blocking read
                audioRecord.stop();
            } catch (IllegalStateException e) {
                RLog.e(TAG, "stop AudioRecord error: " + e);
            }
        }
        Thread readThread = mReadThread;
        mReadThread = null;
        // The join is skipped when called on the read thread itself, for example from the
        // callback, because joining itself would only use up the timeout. Otherwise it waits at
        // most 500 ms.
        if (readThread != null && readThread != Thread.currentThread()) {
            try {
                readThread.join(500);
            } catch (InterruptedException e) {
                // This keeps the caller's interrupt status for the code above it.
                Thread.currentThread().interrupt();
            }
        }
        RLog.d(TAG, "stopAudioRecord");
    }

    @Override
    public synchronized void release() {
        // The read thread is stopped before the record it reads from is released.
        if (mIsRecording) {
            stopAudioRecord();
        }
        AudioRecord audioRecord = mAudioRecord;
        mAudioRecord = null;
        if (audioRecord != null) {
            audioRecord.release();
            RLog.d(TAG, "release");
        }
    }

    /**
     * This is the number of bytes in 20 ms: 48000 × 20 / 1000 = 960 frames × 2 channels × 2 bytes
     * = 3840.
     */
    private int readSize() {
        return mSampleRate * READ_DURATION_MS / 1000 * mChannelCount * 2;
    }
}
