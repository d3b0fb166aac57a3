package com.cv.led.screen_share_plugin.share

import io.flutter.plugin.common.EventChannel

/**
 * event channel and sink
 **/
data class EventSinkEntity(
    var eventChannel: EventChannel? = null,
    var eventSink: EventChannel.EventSink? = null
)
