/*
 * Declares the video encoder contract: callers set a listener and parameters, start it, draw
 * frames onto its input Surface, and receive encoded data or setup and codec errors through the
 * listener.
 */
package com.evrebex.maxhub.screensharesdk.mirror.video.encode;

import android.view.Surface;

import com.evrebex.maxhub.screensharesdk.common.codec.Resolution;

/**
 * 视频编码接口
 */
public interface IVideoEncoder {

    interface VideoEncodeListener {

        void onEncodeVideoData(byte[] data, int h264Size, long presentationTimeUs);

        void onPrepareEncoderFail(String error);
    }

    void setVideoEncodeListener(VideoEncodeListener videoEncodeListener);

    void setEncoderParameter(Resolution resolution, int fps, int bitrate);

    void start();

    Surface getSurface();

    void resumeEncoding();

    void requestKeyFrame();

    void release();

    void onDateUpdate();
}
