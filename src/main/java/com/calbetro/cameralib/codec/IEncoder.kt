package com.calbetro.cameralib.codec

/**
 * 编码器接口
 * Takes camera frames already converted to the color format that getEncoderSupportColorFormat
 * names and encodes them to H.264.
 */
interface IEncoder {

    fun initEncoder(width: Int, height: Int)

    fun initEncoder(width: Int, height: Int, bitRate: Int, frameRate: Int)

    fun startEncoder()

    fun requestKeyFrame()

    /**
     * MediaCodecInfo.CodecCapabilities color format of the frames addFrame expects.
     */
    fun getEncoderSupportColorFormat(): Int

    fun addFrame(byteArray: ByteArray, length: Int)

    fun releaseEncoder()
}
