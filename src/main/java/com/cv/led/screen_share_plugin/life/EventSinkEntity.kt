/*
 * Pairs an event channel with the sink Dart is currently listening through.
 */
package com.cv.led.screen_share_plugin.life

import io.flutter.plugin.common.EventChannel

data class EventSinkEntity(
    var eventChannel: EventChannel,
    var eventSink: EventChannel.EventSink?
)
