package com.calbetro.cameralib.camera.camera2

import android.util.Size
import kotlin.math.max
import kotlin.math.min

/**
 * Class meant to group width and height arguments into a single variable
 */
class SmartSize(width: Int, height: Int) {
    var size: Size = Size(width, height)
    /**
     * long and short are fixed at construction, so Size(1080, 1920) gives long 1920 and short
     * 1080; reassigning size does not update them.
     */
    var long: Int = max(size.width, size.height) //长边
    var short: Int = min(size.width, size.height) //短边

    override fun toString() = "SmartSize(${long}x${short})"
}
