/*
 * Runs a QR scan screen. The camera opens in onResume and is freed in onPause, and preview starts
 * once both the camera and the surface exist, in whichever order they arrive. Each preview frame
 * is handed to one background thread for zxing decoding, with one frame decoded at a time. The
 * first decoded text returns on the UI thread, which releases the camera and finishes with the
 * result.
 */
package com.cv.led.screen_share_plugin.qrcode.android

import android.content.Intent
import android.hardware.Camera
import android.os.Bundle
import android.util.Log
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import androidx.appcompat.app.AppCompatActivity
import com.cv.led.screen_share_plugin.R
import com.cv.led.screen_share_plugin.qrcode.common.ZxingConfig
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 扫码界面
 *   Shows the camera preview and decodes its frames with zxing. A decoded QR code goes back as
 *   RESULT_OK with the text in the extra CODED_CONTENT; back gives RESULT_CANCELED; a camera that
 *   cannot be opened gives RESULT_FIRST_USER.
 */
@Suppress("DEPRECATION")
class CaptureActivity : AppCompatActivity(), SurfaceHolder.Callback, Camera.PreviewCallback {
    companion object {
        private const val TAG = "CaptureActivity"
        const val INTENT_ZXING_CONFIG = "zxingConfig"
        const val CODED_CONTENT = "codedContent"
    }

    private var config = ZxingConfig()
    private var camera: Camera? = null
    private var previewWidth = 0
    private var previewHeight = 0
    private var hasSurface = false
    private lateinit var surfaceHolder: SurfaceHolder

    /** One frame is decoded at a time; frames arriving meanwhile are skipped. */
    private val decoding = AtomicBoolean(false)
    /**
     * Set by the first frame that decodes, so results from frames still queued are dropped and
     * onDecoded runs once.
     */
    private val decoded = AtomicBoolean(false)
    private val decodeExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    private val reader = QRCodeReader()
    private val hints = mapOf(DecodeHintType.TRY_HARDER to true)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.capture_activity)
        (intent.getSerializableExtra(INTENT_ZXING_CONFIG) as? ZxingConfig)?.let { config = it }
        surfaceHolder = findViewById<SurfaceView>(R.id.capture_preview)!!.holder
        surfaceHolder.addCallback(this)
    }

    override fun onResume() {
        super.onResume()
        openCamera()
    }

    override fun onPause() {
        releaseCamera()
        super.onPause()
    }

    override fun onDestroy() {
        decodeExecutor.shutdownNow()
        super.onDestroy()
    }

    override fun onBackPressed() {
        setResult(RESULT_CANCELED)
        finish()
    }

    private fun openCamera() {
        if (camera != null) {
            return
        }
        try {
            // Camera.open() gives null on a device without a back-facing camera, so camera 0,
            // whatever its facing, is tried next.
            val cam = Camera.open() ?: Camera.open(0)
            val parameters = cam.parameters
            if (parameters.supportedFocusModes?.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE) == true) {
                parameters.focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE
                cam.parameters = parameters
            }
            val size = cam.parameters.previewSize
            previewWidth = size.width
            previewHeight = size.height
            cam.setDisplayOrientation(displayOrientation())
            cam.setPreviewCallback(this)
            camera = cam
            // If the surface already exists, preview starts now; otherwise surfaceCreated starts
            // it.
            if (hasSurface) {
                startPreview()
            }
        } catch (e: Exception) {
            Log.e(TAG, "open camera failed", e)
            releaseCamera()
            setResult(RESULT_FIRST_USER)
            finish()
        }
    }

    /**
     * A back camera's sensor is mounted at 90 degrees to the phone's natural orientation.
     */
    private fun displayOrientation(): Int {
        val degrees = when (windowManager.defaultDisplay.rotation) {
            Surface.ROTATION_90 -> 90
            Surface.ROTATION_180 -> 180
            Surface.ROTATION_270 -> 270
            else -> 0
        }
        // Rotation 0 gives 90, ROTATION_90 gives 0, and ROTATION_270 gives (90 - 270 + 360) % 360
        // = 180; the + 360 keeps the result from going negative.
        return (90 - degrees + 360) % 360
    }

    private fun startPreview() {
        val cam = camera ?: return
        try {
            cam.setPreviewDisplay(surfaceHolder)
            cam.startPreview()
        } catch (e: Exception) {
            Log.e(TAG, "start preview failed", e)
        }
    }

    private fun releaseCamera() {
        camera?.let {
            // The callback is cleared first so no frame reaches onPreviewFrame after release.
            it.setPreviewCallback(null)
            it.stopPreview()
            it.release()
        }
        camera = null
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        hasSurface = true
        startPreview()
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        hasSurface = false
    }

    override fun onPreviewFrame(data: ByteArray?, cam: Camera?) {
        // A frame is skipped when it is missing, when a code was already found, or when
        // compareAndSet fails because another frame is still being decoded.
        if (data == null || decoded.get() || !decoding.compareAndSet(false, true)) {
            return
        }
        val width = previewWidth
        val height = previewHeight
        decodeExecutor.execute {
            val text = decode(data, width, height)
            // Cleared before the result is checked, so another frame may start; if both succeed,
            // decoded lets only one through.
            decoding.set(false)
            if (text != null && decoded.compareAndSet(false, true)) {
                runOnUiThread { onDecoded(text) }
            }
        }
    }

    /**
     * Decodes an NV21 frame (its Y plane is the luminance); returns null when it holds no QR code.
     */
    private fun decode(data: ByteArray, width: Int, height: Int): String? {
        // An NV21 frame begins with width * height luminance bytes, so a shorter array or an
        // unknown size gives null.
        if (width <= 0 || height <= 0 || data.size < width * height) {
            return null
        }
        // For a 1280 x 720 preview with centred scanning, side is 720 and the crop starts at
        // ((1280 - 720) / 2, 0) = (280, 0); side 0 means the whole frame.
        val side = if (config.isFullScreenScan()) 0 else Math.min(width, height)
        val source = if (side == 0) {
            PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false)
        } else {
            PlanarYUVLuminanceSource(data, width, height, (width - side) / 2, (height - side) / 2, side, side, false)
        }
        return try {
            reader.decode(BinaryBitmap(HybridBinarizer(source)), hints).text
        } catch (e: ReaderException) {
            null
        } finally {
            reader.reset()
        }
    }

    private fun onDecoded(text: String) {
        // Released before finishing so no further frames arrive while the activity closes.
        releaseCamera()
        setResult(RESULT_OK, Intent().putExtra(CODED_CONTENT, text))
        finish()
    }
}
