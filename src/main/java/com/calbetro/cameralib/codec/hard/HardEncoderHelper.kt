package com.calbetro.cameralib.codec.hard

import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import android.util.Log

/**
 * 硬编码辅助类
 * Picks the YUV 4:2:0 layout the device's H.264 encoder takes from byte buffers: planar (I420)
 * or semi-planar (NV12).
 */
object HardEncoderHelper {
    private const val TAG = "HardEncoderHelper"

    /**
     * Used when no H.264 encoder lists a byte-buffer YUV format; NV12 is what most hardware
     * encoders take.
     */
    private const val DEFAULT_COLOR_FORMAT =
        MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar

    @Volatile
    private var supportColorFormat = 0

    /**
     * 返回H.264编码器支持的颜色格式：COLOR_FormatYUV420Planar 或 COLOR_FormatYUV420SemiPlanar
     */
    @JvmStatic
    fun getSupportColorFormat(): Int {
        if (supportColorFormat == 0) {
            supportColorFormat = findSupportColorFormat()
            Log.d(TAG, "support color format: $supportColorFormat")
        }
        return supportColorFormat
    }

    /**
     * NV12 (interleaved U/V) formats; everything else is fed as planar I420.
     */
    @JvmStatic
    fun isNv12ColorFormat(colorFormat: Int): Boolean {
        return colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar
                || colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar
    }

    private fun findSupportColorFormat(): Int {
        try {
            val codecInfos = MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos
            for (codecInfo in codecInfos) {
                if (!codecInfo.isEncoder) continue
                if (codecInfo.supportedTypes.none { it.equals(MediaFormat.MIMETYPE_VIDEO_AVC, true) }) continue
                val colorFormats = codecInfo.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC).colorFormats
                for (colorFormat in colorFormats) {
                    if (colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar
                        || colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar
                    ) {
                        Log.d(TAG, "encoder ${codecInfo.name} takes color format $colorFormat")
                        return colorFormat
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "findSupportColorFormat error: $e")
        }
        return DEFAULT_COLOR_FORMAT
    }
}
