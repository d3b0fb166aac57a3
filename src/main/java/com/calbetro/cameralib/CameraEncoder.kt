/*
 * Ties a camera to a video encoder. createDefaultCameraEncoder builds a hardware encoder and a
 * Camera1-based capture object, then hands the encoder and its colour format to the camera, and
 * the other calls open, start, stop and close the pair. startEncoder needs a camera set first and
 * sizes the encoder from the camera's preview. closeCamera releases the encoder before it closes
 * the camera.
 */
package com.calbetro.cameralib

import android.app.Activity
import android.view.TextureView

import com.calbetro.cameralib.camera.BaseCameraImpl
import com.calbetro.cameralib.camera.camera1.CameraImpl
import com.calbetro.cameralib.codec.IEncodeListener
import com.calbetro.cameralib.codec.IEncoder
import com.calbetro.cameralib.codec.hard.HardEncoder

class CameraEncoder(
    var activity: Activity,
    var textureView: TextureView
) {
    private var iEncoder: IEncoder? = null
    private var baseCameraImpl: BaseCameraImpl? = null


    fun createDefaultCameraEncoder(encodeListener: IEncodeListener) {
        this.iEncoder = HardEncoder(encodeListener)
       iEncoder?.initEncoder(1280,720)
        baseCameraImpl = CameraImpl(activity, textureView)
        baseCameraImpl?.apply {
            setDefaultResolution(1280,720)
            initEncoder(iEncoder!!)
            initColorFormat(iEncoder!!.getEncoderSupportColorFormat())
        }
    }

    fun initCameraEncoder(cameraImpl: BaseCameraImpl, encoder: IEncoder) {
        this.baseCameraImpl = cameraImpl
        this.iEncoder = encoder

    }

    fun openCamera() {
        baseCameraImpl?.openCamera()
    }


    fun closeCamera() {
        stopEncoder()
        baseCameraImpl?.closeCamera()
    }


    fun switchCamera(){
        baseCameraImpl?.switchCamera()
    }

    fun startEncoder() {
        if (baseCameraImpl == null ) {
            throw RuntimeException("camera not init ")
        }
        // Width and height are swapped because CameraImpl rotates each frame by 90 or 270 degrees,
        // so a 1280x720 preview gives a 720x1280 encoder.
        iEncoder?.let {
            it.initEncoder(
                baseCameraImpl!!.getPreviewSize().height,
                baseCameraImpl!!.getPreviewSize().width
            )
            it.startEncoder()
        }
    }


    fun stopEncoder() {
        iEncoder?.releaseEncoder()

    }

    fun requestKeyFrame(){
        iEncoder?.requestKeyFrame()
    }

}
