package com.evrebex.maxhub.screensharesdk.mirror.video.framecontrol;

import android.view.Surface;

import com.evrebex.maxhub.screensharesdk.common.codec.Resolution;

/**
 * 帧控制策略
 * Decides which surface the VirtualDisplay draws into and paces the frames that reach the encoder.
 * MirrorVideoThread calls recordVirtualDisplay in a loop, so each call waits for the next frame
 * slot of the current frame rate before it returns.
 */
public interface IFpsControlStrategy {

    interface FpsControlListener {

        /**
         * The VirtualDisplay must be created on (or moved to) this surface.
         */
        void onCreateVirtualDisplay(Surface surface);

        /**
         * A frame has been handed to the encoder's surface.
         */
        void onDataUpdate();
    }

    /**
     * @param encoderSurface the encoder's input surface
     * @param resolution     the encode size
     * @param listener       told which surface the VirtualDisplay uses and of every new frame
     */
    void initVirtualDisplay(Surface encoderSurface, Resolution resolution, FpsControlListener listener);

    /**
     * Frames per second; 0 or less is taken as 1.
     */
    void setFrameRate(int fps);

    /**
     * Waits for the next frame slot and delivers one frame.
     */
    void recordVirtualDisplay();

    void release();
}
