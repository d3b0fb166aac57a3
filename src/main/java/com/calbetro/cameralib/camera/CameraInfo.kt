package com.calbetro.cameralib.camera

/**
 * 相机信息
 *
 * @param cameraId          the id the camera API opens it by
 * @param isFront           whether it faces the user
 * @param sensorOrientation clockwise degrees the frames need to be upright
 */
data class CameraInfo(val cameraId: String, val isFront: Boolean, val sensorOrientation: Int)
