/*
 * Camera1 back end that opens the camera through CameraUtil, starts the preview on the TextureView
 * and turns each preview frame into encoder input. Each frame from PreviewCallback is rotated,
 * mirrored for the front camera and converted to the encoder's colour format. It is then passed to
 * addFrame, and the buffer is returned to the camera.
 */
package com.calbetro.cameralib.camera.camera1

import android.app.Activity
import android.hardware.Camera
import android.util.Log
import android.util.Size
import android.view.TextureView

import com.calbetro.cameralib.camera.BaseCameraImpl
import com.calbetro.cameralib.camera.CameraInfo
import com.calbetro.cameralib.codec.hard.HardEncoderHelper
import com.calbetro.yuvlib.YuvJavaUtil
import com.calbetro.yuvlib.YuvUtil

class CameraImpl(activity: Activity, textureView: TextureView) : BaseCameraImpl(activity, textureView) {
    private var mCameraUtil = CameraUtil()
    private val previewCallback = PreviewCallback()
    override fun onSurfaceAvailable(width: Int, height: Int) {
    }

    override fun getPreviewSize(): Size {
        return Size(mCameraUtil.getmCameraWidth(), mCameraUtil.getmCameraHeight())
    }

    /**
     * The activity must be given to CameraUtil before openCamera, and the preview starts with the
     * callback that feeds the encoder.
     */
    override fun onOpenCamera() {
        Log.d(TAG, "openCamera")
        mCameraUtil.initActivity(activity)
        mCameraUtil.openCamera(defaultCameraWidth, defaultCameraHeight)
        mCameraUtil.handleCameraStartPreview(textureView, previewCallback)
    }

    override fun onCloseCamera() {
        mCameraUtil.releaseCamera()
        Log.d(TAG, "closeCamera")
    }

    override fun switchCamera() {
        mCameraUtil.switchCamera()
        // The preview is started again after switching so frames from the new camera reach the
        // same callback.
        mCameraUtil.handleCameraStartPreview(textureView, previewCallback)
        Log.d(TAG,"switchCamera")
    }


    private fun jniTest(
        data: ByteArray,
        cameraWidth: Int,
        cameraHeight: Int,
        rotation: Int,
        colorFormat: Int
    ) {

        encoder?.let {
            // A 4:2:0 frame holds one luma byte per pixel plus half as much chroma, so 1280x720
            // needs 1,382,400 bytes.
            val outData = ByteArray(cameraWidth * cameraHeight * 3 / 2)
            YuvUtil.nv21DataToEncoderData(
                data,
                cameraWidth,
                cameraHeight,
                outData,
                rotation,
                mCameraUtil.isCameraFrontOrientation(),
                colorFormat
            )
            it.addFrame(outData, outData.size)

        }

    }

    private fun javaTest(
        data: ByteArray,
        cameraWidth: Int,
        cameraHeight: Int,
        rotation: Int,
        colorFormat: Int
    ) {

        encoder?.let {
            val outData = ByteArray(cameraWidth * cameraHeight * 3 / 2)
            YuvUtil.nv21ToI420RotateAndMirror(
                data,
                cameraWidth,
                cameraHeight,
                outData,
                rotation,
                mCameraUtil.isCameraFrontOrientation()
            )
            // For NV12 encoders the rotated I420 frame is turned into semi-planar layout, with
            // height and width passed swapped to match the rotated frame. Other formats receive
            // the planar frame unchanged.
            if (HardEncoderHelper.isNv12ColorFormat(colorFormat)){
                val yuv420sp =
                    YuvJavaUtil.yuv420Toyuv420sp(outData, cameraHeight, cameraWidth)

                it.addFrame(yuv420sp, yuv420sp.size)
                return
            }
            it.addFrame(outData, outData.size)

        }

    }

    override fun startAutoFocus() {
        mCameraUtil.startAutoFocus()
        Log.d(TAG, "startAutoFocus")
    }

    override fun isFrontCamera(): Boolean {
        return mCameraUtil.isCameraFrontOrientation()
    }

    override fun getAvaliableCameras(): MutableList<CameraInfo>? {
       return null
    }

    private inner class PreviewCallback :Camera.PreviewCallback{
        override fun onPreviewFrame(data: ByteArray, camera: Camera) {

            val cameraWidth = mCameraUtil.getmCameraWidth()
            val cameraHeight = mCameraUtil.getmCameraHeight()
            // The front camera's frames are rotated 270 degrees and the back camera's 90, and
            // isCameraFrontOrientation also selects mirroring in the conversion.
            val rotation = if (mCameraUtil.isCameraFrontOrientation()) 270 else 90
            val time = System.currentTimeMillis()
            javaTest(data, cameraWidth, cameraHeight, rotation, colorFormat)
            Log.d(
                "onPreviewFrame",
                "cameraWidth $cameraWidth cameraHeight ${cameraHeight} colorFormat $colorFormat"
            )

            Log.d("onPreviewFrame", "convert data cost ${System.currentTimeMillis() - time}")

            // The buffer from CameraUtil is handed back so the camera has somewhere to write the
            // next preview frame.
            camera.addCallbackBuffer(mCameraUtil.getmBuffer())
        }
    }

}
