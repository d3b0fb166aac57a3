package com.calbetro.cameralib.codec.hard

import android.util.Log
import com.calbetro.cameralib.codec.IEncodeListener
import com.calbetro.cameralib.codec.IEncoder

/**
 * 硬件编码器封装
 */
class HardEncoder(var encodeListener: IEncodeListener) : IEncoder {

    private val TAG = "HardEncoder"

    protected var defaultBitRate = 6000000  //比特率
    protected var defaultFrameRate = 30 //帧率
    private var encoder: CameraVideoHardEncoder? = null //硬编类
    private var isStart = false //记录是否调用开始编码方法

    override fun initEncoder(width: Int, height: Int) {
        // The defaults are 6 Mbps and 30 fps.
        initEncoder(width, height, defaultBitRate, defaultFrameRate)
    }

    override fun initEncoder(width: Int, height: Int, bitRate: Int, frameRate: Int) {
        try {
            // A new configuration replaces the previous encoder, so its codec is released first.
            encoder?.releaseEncoder()
            encoder = null
            val newEncoder = CameraVideoHardEncoder(encodeListener) //传入编码回调
            newEncoder.initEncoder(width, height, bitRate, frameRate)
            encoder = newEncoder
            //如果已经调用过开始编码了，做个保护，开启编码器
            if (isStart) {
                encoder!!.startEncoder()
            }
        } catch (e: Exception) {
            // Init failures are only printed, so callers get no error signal; an encoder whose
            // configuration failed is not kept.
            e.printStackTrace()
        }
    }

    override fun startEncoder() {
        // isStart is set even when no encoder exists yet, so a later initEncoder starts it
        // automatically; repeated calls do nothing.
        if (isStart) return
        isStart = true
        if (encoder != null) {
            encoder!!.startEncoder()
        } else {
            Log.d(TAG, "startEncoder fail,encoder is not configured")
        }
    }

    override fun requestKeyFrame() {
        if (encoder != null) {
            encoder!!.requestKeyFrame()//请求关键帧
        }
    }

    override fun getEncoderSupportColorFormat(): Int {
        //返回支持的颜色格式
        return HardEncoderHelper.getSupportColorFormat()
    }

    override fun addFrame(byteArray: ByteArray, length: Int) { //存入编码数据
        if (encoder != null) {  //已初始化
            // Frames are dropped, with only a log line, until both initEncoder and startEncoder
            // have run.
            if (isStart) {  //已开始
                encoder!!.addFrame(byteArray, length, 0)
            } else {
                Log.d(TAG, "addFrame fail,encoder is not start")
            }
        } else {
            Log.d(TAG, "addFrame fail,encoder is not configured")
        }
    }

    override fun releaseEncoder() { //释放资源
        if (encoder != null) { //已初始化
            encoder!!.releaseEncoder()
        }
        // Clearing the flag means the next initEncoder will not auto-start, so startEncoder must
        // be called again.
        isStart = false
        Log.d(TAG, "releaseEncoder")
    }
}
