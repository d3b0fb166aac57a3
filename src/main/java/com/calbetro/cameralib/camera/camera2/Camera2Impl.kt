/*
 * Runs the camera2 pipeline on a HandlerThread of its own. onOpenCamera chooses a lens by isFront,
 * reads its sensor orientation, a YUV output size near the default resolution and an autofocus
 * mode, then creates the thread and an ImageReader and opens the device asynchronously. onOpened
 * leads to createCaptureSession, whose repeating request feeds both the TextureView surface and
 * the reader, and every frame then passes onImageAvailable, imageToNv21 and YuvUtil before
 * reaching encoder.addFrame. isOpen and the nullable device, session and reader fields are checked
 * inside the callbacks, because onCloseCamera may clear them from another thread while callbacks
 * are still queued on the camera thread.
 */
package com.calbetro.cameralib.camera.camera2

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.media.Image
import android.media.ImageReader
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import android.util.Size
import android.view.Surface
import android.view.TextureView

import com.calbetro.cameralib.camera.BaseCameraImpl
import com.calbetro.cameralib.camera.CameraInfo
import com.calbetro.yuvlib.YuvUtil

/**
 * Camera2 实现
 * Shows the preview on the TextureView and reads the same frames as YUV_420_888 through an
 * ImageReader; each frame is turned upright (mirrored for the front camera), converted to the
 * encoder's color format and handed to the encoder.
 */
class Camera2Impl(activity: Activity, textureView: TextureView) : BaseCameraImpl(activity, textureView) {

    private val cameraManager = activity.getSystemService(Context.CAMERA_SERVICE) as CameraManager

    /**
     * Created per open and quit on close; device, session, image and focus work all run on its
     * looper.
     */
    private var cameraThread: HandlerThread? = null
    @Volatile
    private var cameraHandler: Handler? = null
    @Volatile
    private var cameraDevice: CameraDevice? = null
    @Volatile
    private var captureSession: CameraCaptureSession? = null
    private var requestBuilder: CaptureRequest.Builder? = null
    @Volatile
    private var imageReader: ImageReader? = null
    private var previewSurface: Surface? = null

    /**
     * The wanted facing before an open; after one, it is rewritten to the facing of the lens
     * actually chosen.
     */
    @Volatile
    private var isFront = false
    @Volatile
    private var isOpen = false
    /**
     * Holds 90 until a camera is opened; onImageAvailable derives the frame rotation from it.
     */
    private var sensorOrientation = 90
    /**
     * Set per camera by chooseAfMode; startAutoFocus picks its trigger from it.
     */
    private var afMode = CaptureRequest.CONTROL_AF_MODE_OFF
    /**
     * The default resolution until onOpenCamera picks a real output size.
     */
    private var previewSize = Size(defaultCameraWidth, defaultCameraHeight)

    /**
     * Frame buffers reused across frames and reallocated only when the frame size changes; only
     * onImageAvailable touches them, on the camera thread.
     */
    private var nv21Data: ByteArray? = null
    private var encodeData: ByteArray? = null

    override fun onSurfaceAvailable(width: Int, height: Int) {
        Log.d(TAG, "Camera2 surface available $width x $height")
    }

    override fun getPreviewSize(): Size {
        return previewSize
    }

    @SuppressLint("MissingPermission")
    override fun onOpenCamera() {
        // Calls while already open do nothing; switchCamera closes first so its reopen gets
        // through.
        if (isOpen) return
        try {
            val cameraId = findCameraId(isFront) ?: run {
                Log.e(TAG, "openCamera fail, no camera")
                return
            }
            val characteristics = cameraManager.getCameraCharacteristics(cameraId)
            // Read from the lens rather than kept from the request, since findCameraId falls back
            // to the first camera when none faces the wanted way.
            isFront = characteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT
            sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 90
            val map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
            previewSize = chooseSize(map?.getOutputSizes(ImageFormat.YUV_420_888))
            afMode = chooseAfMode(characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES))

            val thread = HandlerThread("Camera2").apply { start() }
            val handler = Handler(thread.looper)
            cameraThread = thread
            cameraHandler = handler
            // Two images let acquireLatestImage drop an older frame while a newer one waits.
            imageReader = ImageReader.newInstance(
                previewSize.width, previewSize.height, ImageFormat.YUV_420_888, 2
            ).apply {
                setOnImageAvailableListener({ onImageAvailable(it) }, handler)
            }
            // Set before the asynchronous open so onOpened, which discards the device when isOpen
            // is false, keeps it.
            isOpen = true
            cameraManager.openCamera(cameraId, deviceStateCallback, handler)
            Log.d(TAG, "openCamera $cameraId, front $isFront, size $previewSize, orientation $sensorOrientation")
        } catch (e: Exception) {
            Log.e(TAG, "openCamera error: $e")
            // A failure part way through tears down whatever was already created, including the
            // thread and the reader.
            onCloseCamera()
        }
    }

    override fun onCloseCamera() {
        // Cleared first so a device that finishes opening after this is closed in onOpened, and a
        // session configured after it is closed in onConfigured because cameraDevice is null.
        isOpen = false
        try {
            captureSession?.close()
        } catch (e: Exception) {
            Log.e(TAG, "close session error: $e")
        }
        captureSession = null
        requestBuilder = null
        cameraDevice?.close()
        cameraDevice = null
        // Image callbacks still queued after this get an IllegalStateException from
        // acquireLatestImage, which onImageAvailable treats as no image.
        imageReader?.close()
        imageReader = null
        previewSurface?.release()
        previewSurface = null
        // quitSafely lets messages already queued finish before the looper stops.
        cameraThread?.quitSafely()
        cameraThread = null
        cameraHandler = null
        Log.d(TAG, "closeCamera")
    }

    override fun switchCamera() {
        // While closed only the flag flips, and the next onOpenCamera uses it.
        isFront = !isFront
        if (isOpen) {
            onCloseCamera()
            onOpenCamera()
        }
        Log.d(TAG, "switchCamera, front $isFront")
    }

    override fun startAutoFocus() {
        val handler = cameraHandler ?: return
        // Posted so the trigger is sent on the thread that sets captureSession and requestBuilder.
        handler.post {
            val session = captureSession ?: return@post
            val builder = requestBuilder ?: return@post
            try {
                // AUTO: 触发一次对焦；连续对焦模式: 取消锁定以重新扫描
                val trigger = if (afMode == CaptureRequest.CONTROL_AF_MODE_AUTO) {
                    CaptureRequest.CONTROL_AF_TRIGGER_START
                } else {
                    CaptureRequest.CONTROL_AF_TRIGGER_CANCEL
                }
                builder.set(CaptureRequest.CONTROL_AF_TRIGGER, trigger)
                // One capture carries the trigger; the repeating request keeps running without it.
                session.capture(builder.build(), null, handler)
                // Reset so later requests built from this builder don't carry the trigger again.
                builder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE)
            } catch (e: Exception) {
                Log.e(TAG, "startAutoFocus error: $e")
            }
        }
    }

    override fun isFrontCamera(): Boolean {
        return isFront
    }

    override fun getAvaliableCameras(): MutableList<CameraInfo>? {
        return try {
            // Unlike onOpenCamera, a missing sensor orientation is reported as 0 here; any error
            // returns null rather than a partial list.
            cameraManager.cameraIdList.map { id ->
                val characteristics = cameraManager.getCameraCharacteristics(id)
                CameraInfo(
                    id,
                    characteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT,
                    characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 0
                )
            }.toMutableList()
        } catch (e: Exception) {
            Log.e(TAG, "getAvaliableCameras error: $e")
            null
        }
    }

    private val deviceStateCallback = object : CameraDevice.StateCallback() {
        override fun onOpened(camera: CameraDevice) {
            // The camera was closed while this one was opening, so the new device is not kept.
            if (!isOpen) {
                camera.close()
                return
            }
            cameraDevice = camera
            createCaptureSession(camera)
        }

        // Only the device is dropped here; session, reader and thread stay until onCloseCamera.
        override fun onDisconnected(camera: CameraDevice) {
            Log.d(TAG, "camera disconnected")
            camera.close()
            cameraDevice = null
        }

        override fun onError(camera: CameraDevice, error: Int) {
            Log.e(TAG, "camera error $error")
            camera.close()
            cameraDevice = null
        }
    }

    private fun createCaptureSession(camera: CameraDevice) {
        val texture = textureView.surfaceTexture
        val reader = imageReader
        // Without the TextureView's surface texture the device stays open with no session.
        if (texture == null || reader == null) {
            Log.e(TAG, "createCaptureSession fail, surface not ready")
            return
        }
        try {
            // Sizes the TextureView's buffers to the chosen output size so the preview and the
            // reader get frames of one size.
            texture.setDefaultBufferSize(previewSize.width, previewSize.height)
            val surface = Surface(texture)
            previewSurface = surface
            // Both surfaces are targets, so each repeating capture delivers a frame to the preview
            // and to the reader.
            val builder = camera.createCaptureRequest(CameraDevice.TEMPLATE_RECORD).apply {
                addTarget(surface)
                addTarget(reader.surface)
                set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO)
                set(CaptureRequest.CONTROL_AF_MODE, afMode)
            }
            requestBuilder = builder
            @Suppress("DEPRECATION")
            camera.createCaptureSession(listOf(surface, reader.surface),
                object : CameraCaptureSession.StateCallback() {
                    override fun onConfigured(session: CameraCaptureSession) {
                        // cameraDevice is null when the device was closed or lost while the
                        // session was configuring.
                        if (cameraDevice == null) {
                            session.close()
                            return
                        }
                        captureSession = session
                        try {
                            session.setRepeatingRequest(builder.build(), null, cameraHandler)
                        } catch (e: Exception) {
                            Log.e(TAG, "setRepeatingRequest error: $e")
                        }
                    }

                    override fun onConfigureFailed(session: CameraCaptureSession) {
                        Log.e(TAG, "capture session configure failed")
                    }
                }, cameraHandler)
        } catch (e: Exception) {
            Log.e(TAG, "createCaptureSession error: $e")
        }
    }

    private fun onImageAvailable(reader: ImageReader) {
        val image = try {
            // Takes the newest image and discards older ones; it throws once the reader is closed.
            reader.acquireLatestImage()
        } catch (e: IllegalStateException) {
            null
        } ?: return
        try {
            // Without an encoder the frame is dropped, and finally still closes the image so the
            // reader keeps delivering.
            val encoder = encoder ?: return
            val width = image.width
            val height = image.height
            // 1280 x 720 gives 1280 * 720 * 3 / 2 = 1382400 bytes, the size of both the NV21 and
            // the encoder frame.
            val frameSize = width * height * 3 / 2
            val nv21 = nv21Data?.takeIf { it.size == frameSize } ?: ByteArray(frameSize).also { nv21Data = it }
            val out = encodeData?.takeIf { it.size == frameSize } ?: ByteArray(frameSize).also { encodeData = it }
            imageToNv21(image, nv21)
            // 帧转为竖直方向（与CameraEncoder中交换的宽高一致），前置摄像头镜像
            val rotation = if (sensorOrientation == 90 || sensorOrientation == 270) {
                sensorOrientation
            } else if (isFront) 270 else 90
            // Sensor orientations 90 and 270 are used as the clockwise rotation, any other falls
            // back to 270 for front and 90 for back; a back sensor at 90 turns a 1280 x 720 frame
            // into 720 x 1280.
            YuvUtil.nv21DataToEncoderData(nv21, width, height, out, rotation, isFront, colorFormat)
            encoder.addFrame(out, out.size)
        } catch (e: Exception) {
            Log.e(TAG, "convert frame error: $e")
        } finally {
            image.close()
        }
    }

    /**
     * YUV_420_888 (any row and pixel stride) to NV21
     */
    private fun imageToNv21(image: Image, out: ByteArray) {
        val width = image.width
        val height = image.height
        val planes = image.planes
        val yBuffer = planes[0].buffer
        val yRowStride = planes[0].rowStride
        val yPixelStride = planes[0].pixelStride
        var pos = 0
        // Rows are copied one at a time so padding between width and yRowStride is skipped.
        for (row in 0 until height) {
            if (yPixelStride == 1) {
                // Packed rows are copied in bulk; the position is set per row because the relative
                // get advances it.
                yBuffer.position(row * yRowStride)
                yBuffer.get(out, pos, width)
                pos += width
            } else {
                for (col in 0 until width) {
                    out[pos++] = yBuffer.get(row * yRowStride + col * yPixelStride)
                }
            }
        }
        val uBuffer = planes[1].buffer
        val vBuffer = planes[2].buffer
        val uRowStride = planes[1].rowStride
        val uPixelStride = planes[1].pixelStride
        val vRowStride = planes[2].rowStride
        val vPixelStride = planes[2].pixelStride
        // Each sample of the half-size chroma planes is written V then U, NV21's order; absolute
        // gets ignore buffer positions and follow any pixel stride. For 1280 x 720 this writes 640
        // * 360 pairs after the 921600 luma bytes.
        for (row in 0 until height / 2) {
            for (col in 0 until width / 2) {
                out[pos++] = vBuffer.get(row * vRowStride + col * vPixelStride)
                out[pos++] = uBuffer.get(row * uRowStride + col * uPixelStride)
            }
        }
    }

    private fun findCameraId(front: Boolean): String? {
        val ids = cameraManager.cameraIdList
        val wanted = if (front) CameraCharacteristics.LENS_FACING_FRONT else CameraCharacteristics.LENS_FACING_BACK
        // Falls back to the first listed camera; null only when the device lists none.
        return ids.firstOrNull {
            cameraManager.getCameraCharacteristics(it).get(CameraCharacteristics.LENS_FACING) == wanted
        } ?: ids.firstOrNull()
    }

    /**
     * The size matching the default resolution, else the largest one within it, else the nearest.
     */
    private fun chooseSize(sizes: Array<Size>?): Size {
        val target = SmartSize(defaultCameraWidth, defaultCameraHeight)
        // Without a size list the default resolution is used, long side first.
        if (sizes.isNullOrEmpty()) return Size(target.long, target.short)
        val smartSizes = sizes.map { SmartSize(it.width, it.height) }
        smartSizes.firstOrNull { it.long == target.long && it.short == target.short }?.let { return it.size }
        // With a 1280 x 720 default and sizes 1920 x 1080, 960 x 540 and 640 x 480 there is no
        // exact match, and the largest area within the default is 960 x 540.
        smartSizes.filter { it.long <= target.long && it.short <= target.short }
            .maxByOrNull { it.long * it.short }?.let { return it.size }
        // Reached only when every size exceeds the default on some side; the list is non-empty
        // here, so a size is found.
        return smartSizes.minByOrNull {
            Math.abs(it.long - target.long) + Math.abs(it.short - target.short)
        }!!.size
    }

    private fun chooseAfMode(modes: IntArray?): Int {
        return when {
            modes == null -> CaptureRequest.CONTROL_AF_MODE_OFF
            // Continuous video is preferred here, unlike CameraUtil, which prefers AUTO; no mode
            // list means OFF.
            modes.contains(CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO) -> CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO
            modes.contains(CaptureRequest.CONTROL_AF_MODE_AUTO) -> CaptureRequest.CONTROL_AF_MODE_AUTO
            else -> CaptureRequest.CONTROL_AF_MODE_OFF
        }
    }
}
