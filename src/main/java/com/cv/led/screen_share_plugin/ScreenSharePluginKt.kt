/*
 * Request codes that tell apart activity and permission results in callbacks.
 */
@file:JvmName("ScreenSharePluginKt")

package com.cv.led.screen_share_plugin

const val REQ_START_SCAN = 100

const val REQ_CAMERA_PERMISSION = 200

const val REQ_SCREEN_PROJECTION = 300

const val REQ_PERMISSION = 400
