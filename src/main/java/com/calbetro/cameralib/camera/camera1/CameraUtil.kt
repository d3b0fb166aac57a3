/*
 * Drives the legacy android.hardware.Camera API for one camera at a time. openCamera releases any
 * open camera, resolves the current facing to an id, opens it and sets an NV21 preview size close
 * to the request, a focus mode and the display orientation. handleCameraStartPreview must follow
 * to bind the TextureView, size the frame buffer and start frames flowing. The facing, the last
 * request and the measured preview size persist across calls so switchCamera can reopen with the
 * other facing, and every reopen tears down through releaseCamera.
 */
package com.calbetro.cameralib.camera.camera1

import android.app.Activity
import android.graphics.ImageFormat
import android.hardware.Camera
import android.util.Log
import android.view.Surface
import android.view.TextureView
import kotlin.math.abs

/**
 * Camera1 工具类
 * Opens the back or front camera with the NV21 preview size nearest to the one asked for, shows
 * the preview on a TextureView and hands frames to a PreviewCallback through one reused buffer.
 */
@Suppress("DEPRECATION")
class CameraUtil {
    private val TAG = "CameraUtil"

    /**
     * Read only for the screen rotation in getDisplayOrientation; while unset, the rotation counts
     * as 0.
     */
    private var mActivity: Activity? = null
    private var mCamera: Camera? = null
    /**
     * Id of the opened camera, while mFacing is the wanted facing; findCameraId can rewrite
     * mFacing when no camera has it.
     */
    private var mCameraId = Camera.CameraInfo.CAMERA_FACING_BACK
    private var mFacing = Camera.CameraInfo.CAMERA_FACING_BACK
    private var mCameraWidth = 0
    private var mCameraHeight = 0
    /**
     * Last size passed to openCamera, kept so switchCamera reopens with the same request.
     */
    private var mRequestWidth = 1280
    private var mRequestHeight = 720
    /**
     * One preview frame buffer, reused across preview starts while its size still matches the
     * preview.
     */
    private var mBuffer: ByteArray? = null
    /**
     * True only when FOCUS_MODE_AUTO was set; startAutoFocus does nothing otherwise.
     */
    private var mIsAutoFocusMode = false

    fun initActivity(activity: Activity) {
        mActivity = activity
    }

    /**
     * 打开当前朝向的相机，预览尺寸取最接近 width x height 的
     */
    fun openCamera(width: Int, height: Int) {
        // Releasing first means a reopen never holds two cameras; if the open then fails, mCamera
        // stays null.
        releaseCamera()
        mRequestWidth = width
        mRequestHeight = height
        mCameraId = findCameraId(mFacing)
        val camera = try {
            Camera.open(mCameraId)
        } catch (e: RuntimeException) {
            Log.e(TAG, "open camera $mCameraId error: $e")
            return
        } ?: return
        mCamera = camera
        try {
            val parameters = camera.parameters
            // Matching ignores orientation, so a 720 x 1280 request picks a 1280 x 720 preview
            // size.
            val size = chooseSize(parameters.supportedPreviewSizes, width, height)
            if (size != null) {
                parameters.setPreviewSize(size.width, size.height)
            }
            parameters.previewFormat = ImageFormat.NV21
            val focusModes = parameters.supportedFocusModes ?: emptyList<String>()
            mIsAutoFocusMode = false
            // AUTO wins over continuous video because only AUTO lets startAutoFocus trigger scans;
            // with neither, the camera's default focus mode stays.
            when {
                // 由BaseCameraImpl在设备移动时触发对焦
                focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO) -> {
                    parameters.focusMode = Camera.Parameters.FOCUS_MODE_AUTO
                    mIsAutoFocusMode = true
                }
                focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO) ->
                    parameters.focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO
            }
            camera.parameters = parameters
            // Read back after applying the parameters, so the width and height are what the camera
            // accepted, and the buffer size depends on them.
            val previewSize = camera.parameters.previewSize
            mCameraWidth = previewSize.width
            mCameraHeight = previewSize.height
            camera.setDisplayOrientation(getDisplayOrientation())
            Log.d(TAG, "openCamera $mCameraId, preview $mCameraWidth x $mCameraHeight")
        } catch (e: RuntimeException) {
            Log.e(TAG, "set camera parameters error: $e")
        }
    }

    /**
     * 设置预览控件和帧回调，开始预览
     */
    fun handleCameraStartPreview(textureView: TextureView, previewCallback: Camera.PreviewCallback) {
        val camera = mCamera ?: run {
            Log.e(TAG, "handleCameraStartPreview fail, camera is not open")
            return
        }
        try {
            camera.setPreviewTexture(textureView.surfaceTexture)
            // NV21: 12 bits per pixel
            val bufferSize = mCameraWidth * mCameraHeight * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8
            // For a 1280 x 720 preview the buffer is 1280 * 720 * 12 / 8 = 1382400 bytes; a new
            // array is made only when that size changes.
            if (mBuffer?.size != bufferSize) {
                mBuffer = ByteArray(bufferSize)
            }
            // Only this one buffer is queued, so frames arrive only while it is queued; getmBuffer
            // returns the same array.
            camera.addCallbackBuffer(mBuffer)
            camera.setPreviewCallbackWithBuffer(previewCallback)
            camera.startPreview()
        } catch (e: Exception) {
            Log.e(TAG, "start preview error: $e")
        }
    }

    fun releaseCamera() {
        val camera = mCamera ?: return
        mCamera = null
        try {
            camera.setPreviewCallbackWithBuffer(null)
            camera.stopPreview()
        } catch (e: RuntimeException) {
            Log.e(TAG, "stop preview error: $e")
        }
        // Released even when stopPreview threw, so the camera is freed either way.
        camera.release()
        Log.d(TAG, "releaseCamera")
    }

    /**
     * 切换前后摄像头，以原尺寸重新打开；预览需再调用 handleCameraStartPreview
     */
    fun switchCamera() {
        // Only the facing flips here; the reopened camera shows nothing until
        // handleCameraStartPreview runs again.
        mFacing = if (mFacing == Camera.CameraInfo.CAMERA_FACING_BACK) {
            Camera.CameraInfo.CAMERA_FACING_FRONT
        } else {
            Camera.CameraInfo.CAMERA_FACING_BACK
        }
        openCamera(mRequestWidth, mRequestHeight)
    }

    fun isCameraFrontOrientation(): Boolean {
        return mFacing == Camera.CameraInfo.CAMERA_FACING_FRONT
    }

    fun startAutoFocus() {
        val camera = mCamera ?: return
        if (!mIsAutoFocusMode) return
        try {
            // Cancelling first restarts a scan still in progress instead of stacking a second
            // request.
            camera.cancelAutoFocus()
            camera.autoFocus(null)
        } catch (e: RuntimeException) {
            Log.e(TAG, "autoFocus error: $e")
        }
    }

    fun getmCameraWidth(): Int = mCameraWidth

    fun getmCameraHeight(): Int = mCameraHeight

    fun getmBuffer(): ByteArray? = mBuffer

    private fun findCameraId(facing: Int): Int {
        val info = Camera.CameraInfo()
        for (id in 0 until Camera.getNumberOfCameras()) {
            Camera.getCameraInfo(id, info)
            if (info.facing == facing) return id
        }
        // 没有该朝向的相机时用第一个
        if (Camera.getNumberOfCameras() > 0) {
            // Falls back to id 0 and records its facing, so isCameraFrontOrientation reports the
            // camera actually opened.
            Camera.getCameraInfo(0, info)
            mFacing = info.facing
        }
        return 0
    }

    private fun chooseSize(sizes: List<Camera.Size>?, width: Int, height: Int): Camera.Size? {
        if (sizes.isNullOrEmpty()) return null
        // Sides are compared long to short so the request's orientation doesn't matter.
        val longSide = maxOf(width, height)
        val shortSide = minOf(width, height)
        sizes.firstOrNull { maxOf(it.width, it.height) == longSide && minOf(it.width, it.height) == shortSide }
            ?.let { return it }
        // Nearest by summed side difference: for a 1280 x 720 request, 960 x 720 scores 320 and
        // beats 1920 x 1080 at 1000.
        return sizes.minByOrNull {
            abs(maxOf(it.width, it.height) - longSide) + abs(minOf(it.width, it.height) - shortSide)
        }
    }

    private fun getDisplayOrientation(): Int {
        val info = Camera.CameraInfo()
        Camera.getCameraInfo(mCameraId, info)
        val degrees = when (mActivity?.windowManager?.defaultDisplay?.rotation) {
            Surface.ROTATION_90 -> 90
            Surface.ROTATION_180 -> 180
            Surface.ROTATION_270 -> 270
            else -> 0
        }
        // Front sensors get the mirrored form: sensor 270 at rotation 0 gives (360 - 270) % 360 =
        // 90; a back sensor at 90 on a display rotated 90 gives (90 - 90 + 360) % 360 = 0.
        return if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            (360 - (info.orientation + degrees) % 360) % 360
        } else {
            (info.orientation - degrees + 360) % 360
        }
    }
}
