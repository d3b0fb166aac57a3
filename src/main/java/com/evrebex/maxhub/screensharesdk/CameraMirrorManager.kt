/*
 * Streams the device camera as a mirror source. Camera frames are encoded, and each encoded packet
 * is pushed into the shared DataSource data controller, while the MirrorManager base runs the
 * connection. initCamera must be called before openCamera or encoding, because every camera call
 * goes through mCameraEncoder with ?. and does nothing while it is null. When the base reports
 * success, the status switches to CAMERA_MIRRORING, which is the state isMirroring checks. destroy
 * closes the camera, tears down the mirror and removes listeners.
 */
package com.evrebex.maxhub.screensharesdk

import android.app.Activity
import android.os.Build
import android.util.Log
import android.view.TextureView
import com.evrebex.maxhub.mobile.protocol.newprotocol.mirror.MirrorProtocolService
import com.evrebex.maxhub.mobile.protocol.newprotocol.mirror.projection.DataSource
import com.evrebex.maxhub.screensharesdk.status.MirrorStatus
import com.calbetro.cameralib.CameraEncoder
import com.calbetro.cameralib.camera.camera2.Camera2Impl
import com.calbetro.cameralib.codec.IEncodeListener
import com.calbetro.cameralib.codec.hard.HardEncoder

/**
 * 摄像头录制镜像
 * 采用 tdcqcamera 以使用不同编码方式（硬编、软编）
 */
class CameraMirrorManager : MirrorManager() {
    companion object {
        private const val TAG = "CameraMirrorManager"
        // 设置采集分辨率
        private const val DEFAULT_CAMERA_RECORD_WIDTH = 1280
        private const val DEFAULT_CAMERA_RECORD_HEIGHT = 720
    }

    /**
     * Created only by initCamera; null until then.
     */
    private var mCameraEncoder: CameraEncoder? = null

    override fun isMirroring(): Boolean {
        return isCameraMirroring()
    }

    fun isCameraMirroring(): Boolean {
        return mStatus == MirrorStatus.CAMERA_MIRRORING
    }

    /**
     * 停止摄像头镜像
     */
    fun destroyCameraMirror() {
        closeCamera()
        super.destroyMirror()
    }

    /**
     * 监听分辨率变化
     */
    override fun onResolutionChange(width: Int, height: Int) {
        Log.d(TAG, "onResolutionChange $width  $height")
    }


    /**
     * 停止编码
     */
    override fun onMirrorStopEncode() {
        super.onMirrorStopEncode()
        mCameraEncoder?.stopEncoder()
    }

    /**
     * 开始编码
     */
    override fun onMirrorStartEncode() {
        super.onMirrorStartEncode()
        mCameraEncoder?.startEncoder()
    }


    /**
     * 监听缓存区变化
     */
    override fun onBufferCountFeedback(dataNum: Int) {
        Log.d(TAG, "onBufferCountFeedback")
    }

    /**
     * 监听缓存区是否满
     */
    override fun onBufferIsFull(isFull: Boolean) {
    }


    /**
     * 镜像成功回调
     */
    override fun mirrorSuccess() {
        ScreenShare.getInstance().setStatus(ScreenShareStatus.CAMERA_MIRRORING)
        // Both statuses are set before super.mirrorSuccess() runs, so isCameraMirroring() already
        // returns true inside it.
        mStatus = MirrorStatus.CAMERA_MIRRORING
        super.mirrorSuccess()
        Log.d(TAG, "onMirrorSuccess ")
    }


    fun startCameraMirror() {
        if (mService == null) {
            // Created once and reused by later starts.
            mService = MirrorProtocolService(this)
        }
        super.startMirror()
    }

    override fun stopMirror() {
        super.stopMirror()
        Log.d(TAG, "stopMirror ")
    }

    fun initCamera(cameraMirrorActivity: Activity, textureView: TextureView) {
        // On API 25 and up, a hardware encoder is wired to a Camera2 camera by hand at 1280x720.
        // Older versions fall back to the library's default encoder choice.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            val encoder = HardEncoder(object : IEncodeListener {
                override fun onEncodeData(data: ByteArray, size: Int, timeStamp: Int) {
                    // The encoder's own timeStamp is not used; the packet time is the monotonic
                    // clock in microseconds, e.g. 3_000_000_000 ns becomes 3_000_000.
                    DataSource.getInstance().getDataController().addPackage(data, size, System.nanoTime()/1000);
                }
            })
            encoder.initEncoder(DEFAULT_CAMERA_RECORD_WIDTH, DEFAULT_CAMERA_RECORD_HEIGHT)
            // 创建相机并设置预览控件
            val camera = Camera2Impl(cameraMirrorActivity, textureView)
            // 保证使用相机的默认尺寸
            camera.setDefaultResolution(DEFAULT_CAMERA_RECORD_WIDTH, DEFAULT_CAMERA_RECORD_HEIGHT)
            // 设置对应编码器
            camera.initEncoder(encoder)
            // The camera is told which color format the encoder accepts, so frames are produced in
            // a format the encoder supports.
            camera.initColorFormat(encoder.getEncoderSupportColorFormat())
            mCameraEncoder = CameraEncoder(cameraMirrorActivity, textureView)
            // 将相机和编码器设置给相机编码器
            mCameraEncoder!!.initCameraEncoder(camera, encoder)
        } else {
            mCameraEncoder = CameraEncoder(cameraMirrorActivity, textureView)
            // 使用默认的软硬模式
            mCameraEncoder!!.createDefaultCameraEncoder(object : IEncodeListener {
                override fun onEncodeData(data: ByteArray, size: Int, timeStamp: Int) {
                    DataSource.getInstance().getDataController().addPackage(data, size, System.nanoTime()/1000);
                }
            })
        }
    }

    fun openCamera() {
        Log.d(TAG, "openCamera ")
        mCameraEncoder?.openCamera()
    }

    fun switchCamera() {
        mCameraEncoder?.switchCamera()
        Log.d(TAG, "switchCamera ")
    }


    fun closeCamera() {
        // Does nothing when initCamera was never called.
        mCameraEncoder?.stopEncoder()
        mCameraEncoder?.closeCamera()
        Log.d(TAG, "closeCamera ")
    }


    override fun destroy() {
        // Order: base teardown first, then camera close and destroyMirror, then listener removal.
        super.destroy()
        destroyCameraMirror()
        removeAllListener()
    }
}
