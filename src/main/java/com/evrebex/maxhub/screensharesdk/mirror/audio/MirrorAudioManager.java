/*
 * Records device audio from a MediaProjection, encodes it and streams the packets through a
 * MirrorAudioClient registered with crcp, using one lazily created instance. registerServer must
 * run first: it builds the shared audio source and the client, and prepareAudioRecorder later
 * starts that client. prepareAudioRecorder builds the encoder and the recorder. When the client
 * starts the source, recording and encoding begin, PCM from the recorder flows into the encoder,
 * and encoded chunks go to the client's output. The source's stop releases both and sets the state
 * back to stopped.
 */
package com.evrebex.maxhub.screensharesdk.mirror.audio;

import android.media.projection.MediaProjection;
import android.os.Build;

import com.evrebex.maxhub.crcp.Crcp;
import com.evrebex.maxhub.crcp.audio.client.IAudioSource;
import com.evrebex.maxhub.crcp.audio.client.IAudioSourceFactory;
import com.evrebex.maxhub.crcp.audio.client.MirrorAudioClient;
import com.evrebex.maxhub.screensharesdk.ScreenShare;
import com.evrebex.maxhub.screensharesdk.common.utils.RLog;
import com.evrebex.maxhub.screensharesdk.common.utils.SystemUtil;
import com.evrebex.maxhub.screensharesdk.mirror.audio.encode.IAudioEncoder;
import com.evrebex.maxhub.screensharesdk.mirror.audio.encode.MediaCodecAudioEncoder;
import com.evrebex.maxhub.screensharesdk.mirror.audio.encode.OpusAudioEncoder;
import com.evrebex.maxhub.screensharesdk.mirror.audio.recoder.AudioRecorder;
import com.evrebex.maxhub.screensharesdk.mirror.audio.recoder.IAudioRecorder;

public class MirrorAudioManager {
    public static final String TAG = "AudioManager";

    /**
     * 48000 Hz stereo; 960 frames per packet is 20 ms of audio at this rate (960 / 48000 = 0.02
     * s).
     */
    public static final int AUDIO_CONFIG_SIMPLE_RATE = 48000;
    public static final int AUDIO_CONFIG_CHANNEL_COUNT = 2;
    public static final int AUDIO_CONFIG_PACKET_FRAME = 960;
    /**
     * Encoder bitrate in bits per second, 128 kbit/s.
     */
    private static final int AUDIO_CONFIG_BITRATE = 128000;

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built instance.
     */
    private volatile static MirrorAudioManager sInstance;
    /***** 音频编码器，录音回调的数据进入该编码器 ****/
    private IAudioEncoder mAudioEncoder;
    /***** 录音机 ****/
    private IAudioRecorder mAudioRecorder;

    private static final int STATE_STOP = 0;
    private static final int STATE_START = 1;
    private static final int STATE_PREPARE = 2;

    /**
     * Goes from STOP to PREPARE in prepareAudioRecorder, to START when the client starts the
     * source, and back to STOP in the source's stop.
     */
    private int mState = STATE_STOP;

    /***** 初始化，并且作为AudioClient服务的audio source 提供数据源 ****/
    private IAudioSource mAudioSource;
    /***** 音频客户端服务 ****/
    private MirrorAudioClient mMirrorAudioClient;

    /***** mAudioSource 调用mAudioSource.setOutput存入到内部mOutput变量中 *****/
    private IAudioSource.Output mOutput;



    public static MirrorAudioManager getInstance() {
        if (sInstance == null) {
            synchronized (MirrorAudioManager.class) {
                if (sInstance == null) {
                    sInstance = new MirrorAudioManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * Needs the config flag plus either Android Q or later or a system app; on older versions an
     * ordinary app gets false.
     */
    public static boolean isNeedRecordAudio() {
        return ScreenShare.getInstance().getConfig().isNeedRecordAudio() && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || SystemUtil.isSystemApp(ScreenShare.getInstance().getContext()));
    }

    /**
     * 1. 新建音频客户端服务 MirrorAudioClient 并注册到 crcp
     * 2. 实现IAudioSourceFactory方法createAudioSource(String codec)，返回 mAudioSource 作为数据源
     */
    public void registerServer(Crcp crcp) {
        initAudioSource();
        initMirrorAudioClient(crcp);
    }

    /**
     * 把 MediaProjection 注入，准备好音频编码器和录音机.
     */
    public void prepareAudioRecorder(MediaProjection mediaProjection) {
        RLog.d(TAG, "prepare Audio Recorder");
        // A running session is left alone; from STOP or PREPARE, the encoder and recorder are
        // built again.
        if (mState == STATE_START) {
            return;
        }
        mState = STATE_PREPARE;
        // 编码器准备好
        initAudioEncoder();
        // 录音机准备好
        initAudioRecorder(mediaProjection);
        /***** 启动音频客户端 *****/
        mMirrorAudioClient.start(MirrorAudioClient.MODE_JOIN);
    }

    private void initAudioRecorder(MediaProjection mediaProjection) {
        RLog.d(TAG, "mirror Audio initAudioRecorder ");
        mAudioRecorder = new AudioRecorder();
        mAudioRecorder.setAudioFormat(AUDIO_CONFIG_SIMPLE_RATE, AUDIO_CONFIG_CHANNEL_COUNT);
        mAudioRecorder.prepare(mediaProjection);
        mAudioRecorder.setAudioDataCallback((data, dataSize) -> {
            // Reads the field once, so a concurrent stop that nulls it cannot strike between the
            // check and the call.
            IAudioEncoder audioEncoder = mAudioEncoder;
            if (audioEncoder != null) {
                audioEncoder.receiveData(data);
            }
        });
    }

    private void initAudioEncoder() {
        RLog.d(TAG, "mirror Audio initAudioEncoder ");
        boolean forceMediaCodec = ScreenShare.getInstance().getConfig().isForceEncodeAudioByMediaCodec();
        // With forceMediaCodec false the condition short-circuits before touching mAudioEncoder,
        // which may still be null; with it true, a failed initEncoder switches to Opus.
        if (forceMediaCodec) {
            mAudioEncoder = new MediaCodecAudioEncoder();
            mAudioEncoder.setEncoderFormat(AUDIO_CONFIG_SIMPLE_RATE, AUDIO_CONFIG_CHANNEL_COUNT, AUDIO_CONFIG_BITRATE);
        }
        // MediaCodec 编码器初始化失败时回退到 Opus
        if (!forceMediaCodec || !mAudioEncoder.initEncoder()) {
            mAudioEncoder = new OpusAudioEncoder();
            mAudioEncoder.setEncoderFormat(AUDIO_CONFIG_SIMPLE_RATE, AUDIO_CONFIG_CHANNEL_COUNT, AUDIO_CONFIG_BITRATE);
            mAudioEncoder.initEncoder();
        }

        mAudioEncoder.setIAudioDataEncode((outputBuffer, chunkSize, flags) -> {
            try {
                // Locks the manager so this send and the state change in the source's stop cannot
                // interleave; chunks are dropped unless the state is started and an output is set.
                synchronized (MirrorAudioManager.this) {
                    // 避免多线程的情况下 Output 为空的情况
                    if (mState == STATE_START && mOutput != null) {
                        // With Bluetooth enabled and a device connected, chunks are still encoded
                        // but are not sent.
                        if (!ScreenShare.getInstance().getConfig().isEnableBluetooth() || !ScreenShare.getInstance().getBtManager().isConnectedByStatus()) {
                            mOutput.send(outputBuffer, chunkSize, flags);
                        }
                    }
                }
            } catch (Exception e) {
                // Send errors are logged instead of being thrown back into the encoder callback.
                RLog.e(TAG, "initAudioEncoder: " + e);
                e.printStackTrace();
            }
        });
    }

    private void initMirrorAudioClient(Crcp crcp) {
        RLog.d(TAG, "mirror Audio client register");
        // The client is offered only opus, and it gets the same shared source for any codec it
        // asks for.
        mMirrorAudioClient = new MirrorAudioClient(new IAudioSourceFactory() {
            @Override
            public String[] getCodecList() {
                return new String[]{"opus"};
            }

            @Override
            public IAudioSource createAudioSource(String codec) {
                return mAudioSource;
            }
        });
        crcp.addService(mMirrorAudioClient);
    }

    private void initAudioSource() {
        mAudioSource = new IAudioSource() {
            @Override
            public void start() {
                // The state is set before the null check, so a start without a prepared recorder
                // and encoder still counts as started.
                mState = STATE_START;
                RLog.d(TAG, "mirror Audio client start");
                if (mAudioRecorder != null && mAudioEncoder != null) {
                    mAudioRecorder.startAudioRecord(); // 开始录音
                    mAudioEncoder.startEncode(); // 开始编码
                }
            }

            @Override
            public void stop() {
                // Written under the lock so the encoder callback sees STOP before resources are
                // released.
                synchronized (MirrorAudioManager.this) {
                    mState = STATE_STOP;
                }
                RLog.d(TAG, "mirror Audio client stop");
                // The recorder stops before the encoder so no new PCM reaches an encoder being
                // released; nulling the fields makes a later start do nothing until prepare runs
                // again.
                if (mAudioRecorder != null) {
                    mAudioRecorder.stopAudioRecord(); // 停止操作
                    mAudioRecorder.release(); // 释放
                    mAudioRecorder = null;
                }
                if (mAudioEncoder != null) {
                    mAudioEncoder.stopEncode();
                    mAudioEncoder.releaseEncode();
                    mAudioEncoder = null;
                }
            }

            @Override
            public void setOutput(Output output) {
                RLog.d(TAG, "mirror Audio client setOutput");
                mOutput = output;
            }

            @Override
            public int getChannelCount() {
                return AUDIO_CONFIG_CHANNEL_COUNT;
            }

            @Override
            public int getFrameCountPerPacket() {
                return AUDIO_CONFIG_PACKET_FRAME;
            }

            @Override
            public int getSampleRate() {
                return AUDIO_CONFIG_SIMPLE_RATE;
            }
        };
    }

    public void stop() {
        RLog.d(TAG, "Current state is " + mState);
        // Does nothing when already stopped; otherwise it asks the client to stop, and the state
        // changes only in the source's stop.
        if (mState == STATE_STOP) {
            return;
        }
        if (mMirrorAudioClient != null) {
            RLog.d(TAG, "stop audio");
            mMirrorAudioClient.stop();
        }
    }
}
