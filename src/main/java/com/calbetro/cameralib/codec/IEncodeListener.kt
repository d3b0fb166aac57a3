package com.calbetro.cameralib.codec

/**
 * 编码数据回调
 */
interface IEncodeListener {

    /**
     * @param data      one H.264 output buffer (SPS/PPS or a frame), exactly size bytes
     * @param size      bytes of data
     * @param timeStamp presentation time in ms since the encoder started
     */
    fun onEncodeData(data: ByteArray, size: Int, timeStamp: Int)
}
