package com.evrebex.maxhub.screensharesdk.mirror.video.encode;

/**
 * Which H.264 encoder the screen mirror uses.
 */
public enum EncoderType {
    /**
     * The platform encoder, MediaCodecVideoEncoder.
     */
    MEDIA_CODEC,
    /**
     * The x264 software encoder, X264VideoEncoder.
     */
    X264
}
