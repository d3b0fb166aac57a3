/*
 * Room database declaring the receiver table and exposing its DAO.
 */
package com.cv.led.screen_share_plugin.share

import androidx.room.Database
import androidx.room.RoomDatabase

/**
 * Raising the version wipes stored receivers, because the builder uses destructive fallback.
 */
@Database(
    entities = [BoardReceiver::class], version = 2, exportSchema = false
)
abstract class ScreenShareDataBase : RoomDatabase() {
    abstract fun boardReceiverDao(): BoardReceiverDao
}
