/*
 * Shared base for camera back ends that opens the camera once the preview TextureView has a
 * surface and starts autofocus when the device moves. It registers itself as the view's surface
 * listener at construction, so a ready surface calls onSurfaceAvailable and then openCamera.
 * Subclasses supply the open, close and focus work through the abstract hooks. While the camera is
 * open it listens to the accelerometer and compares each reading with the one before. Subclasses
 * read the encoder and colour format stored here when they push frames.
 */
package com.calbetro.cameralib.camera

import android.app.Activity
import android.content.Context
import android.graphics.SurfaceTexture
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.util.Log
import android.view.TextureView

import com.calbetro.cameralib.codec.IEncoder

import kotlin.math.abs

abstract class BaseCameraImpl(var activity: Activity, var textureView: TextureView) :
    ICamera, SensorEventListener, TextureView.SurfaceTextureListener {
    private var lastSensorValues: FloatArray? = null
    private var systemService: SensorManager? = null
    val TAG = "BaseCameraImpl"
    protected var defaultCameraWidth = 1280
    protected var defaultCameraHeight = 720

    protected var encoder: IEncoder? = null


    fun initColorFormat(colorFormat: Int) {
        this.colorFormat = colorFormat
    }

    fun initEncoder(encoder: IEncoder) {
        this.encoder = encoder
    }

    /**
     * Stays 0 until initColorFormat is called, so frames converted before then see format 0.
     */
    protected var colorFormat: Int = 0

    init {
        textureView.surfaceTextureListener = this
    }

    override fun setDefaultResolution(width: Int, height: Int) {
        this.defaultCameraWidth = width
        this.defaultCameraHeight = height
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
        Log.d(TAG, "onSurfaceTextureSizeChanged")
    }

    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
       Log.d(TAG, "onSurfaceTextureDestroyed")
        // Returning false tells TextureView not to release the SurfaceTexture itself.
        return false
    }

    override fun onSurfaceTextureAvailable(surfaceTexture: SurfaceTexture, width: Int, height: Int) {
        Log.d(TAG, "onSurfaceTextureAvailable $width $height")
        onSurfaceAvailable(width, height)
        openCamera()
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {

    }

    abstract fun onSurfaceAvailable(width: Int, height: Int)
    abstract fun onOpenCamera()
    abstract fun onCloseCamera()


    /**
     * A call made before the surface exists only logs. The camera then opens from
     * onSurfaceTextureAvailable instead, so an early call is not lost.
     */
    override fun openCamera() {
        if (textureView.isAvailable) {
            Log.d(TAG, "onSurfaceTextureAvailable openCamera")
            onOpenCamera()
            registerSensor()
        } else {
            Log.d(TAG, "onSurfaceTextureAvailable is not finish")
        }
    }

    override fun closeCamera() {
        onCloseCamera()
        unRegisterSensor()
    }

    private fun registerSensor() {
        Log.d(TAG, "registerSensor")
        // The sensor manager is kept so unRegisterSensor can remove this listener later. If
        // closeCamera runs before any open, it is still null and nothing is unregistered.
        systemService = activity.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        systemService?.let {
            it.registerListener(
                this,
                it.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_UI
            )
        }
    }

    private fun unRegisterSensor() {
        Log.d(TAG, "unRegisterSensor")
        systemService?.unregisterListener(this)

    }


    override fun onSensorChanged(event: SensorEvent?) {
        if (event == null)
            return
        // The first reading is only stored, since there is nothing yet to compare it with.
        // The system reuses the SensorEvent object, so the values are copied, not the event kept.
        val last = lastSensorValues
        if (last == null) {
            lastSensorValues = event.values.clone()
            return
        }
        val changeX = abs(last[0] - event.values[0])
        val changeY = abs(last[1] - event.values[1])
        val changeZ = abs(last[2] - event.values[2])
        // Any axis that moves more than 0.6 between readings counts as motion: x going from 0.1 to
        // 0.8 gives 0.7 and starts autofocus.
        if (changeX > 0.6 || changeY > 0.6 || changeZ > 0.6) {
            Log.d(TAG, "startAutoFocus")
            startAutoFocus()
        }
        lastSensorValues = event.values.clone()
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
        Log.d(TAG, "onAccuracyChanged")
    }
}
