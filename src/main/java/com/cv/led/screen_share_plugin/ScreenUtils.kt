package com.cv.led.screen_share_plugin

import android.app.Activity
import android.content.res.Resources

/**
 * Screen adaptation: scales an activity's display density so that the design width (in dp) fills
 * the screen's width, and restores the system density afterwards.
 */
object ScreenUtils {
    /**
     * Width of the design drafts, in dp.
     */
    private const val DESIGN_WIDTH_DP = 360f

    /**
     * Call before setContentView (before super.onCreate) so that inflated views use the new
     * density; undo with cancelAdaptScreen.
     */
    fun adapterDesign(activity: Activity) {
        val metrics = activity.resources.displayMetrics
        val systemMetrics = Resources.getSystem().displayMetrics
        // The short side is the width of a portrait design, whatever the current orientation.
        val widthPixels = Math.min(metrics.widthPixels, metrics.heightPixels)
        if (widthPixels <= 0 || systemMetrics.density <= 0f) {
            return
        }
        val targetDensity = widthPixels / DESIGN_WIDTH_DP
        // Keeps the user's font scale.
        val targetScaledDensity = targetDensity * (systemMetrics.scaledDensity / systemMetrics.density)
        metrics.density = targetDensity
        metrics.scaledDensity = targetScaledDensity
        metrics.densityDpi = (targetDensity * 160).toInt()
    }

    /**
     * Puts the activity's density back to the system's.
     */
    fun cancelAdaptScreen(activity: Activity) {
        val metrics = activity.resources.displayMetrics
        val systemMetrics = Resources.getSystem().displayMetrics
        metrics.density = systemMetrics.density
        metrics.scaledDensity = systemMetrics.scaledDensity
        metrics.densityDpi = systemMetrics.densityDpi
    }
}
