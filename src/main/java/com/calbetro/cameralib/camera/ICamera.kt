package com.calbetro.cameralib.camera

import android.util.Size

/**
 * 相机接口
 */
interface ICamera {

    fun setDefaultResolution(width: Int, height: Int)

    fun openCamera()

    fun closeCamera()

    fun switchCamera()

    /**
     * Size of the preview frames as the sensor gives them (landscape).
     */
    fun getPreviewSize(): Size

    fun startAutoFocus()

    fun isFrontCamera(): Boolean

    fun getAvaliableCameras(): MutableList<CameraInfo>?
}
