/*
 * Builds the Room database for saved receivers and turns an SDK ConnectionInfo into a
 * BoardReceiver row for it.
 */
package com.cv.led.screen_share_plugin.share

import android.content.Context

import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteDatabase

import com.evrebex.maxhub.screensharesdk.common.utils.RLog
import com.evrebex.maxhub.screensharesdk.connection.ConnectionInfo

/**
 * Each call builds a new database instance; with no migrations given, a schema version change
 * drops and recreates the tables, losing saved receivers.
 */
fun getScreenShareDataBase(context: Context): ScreenShareDataBase {
    return Room.databaseBuilder(
        context, ScreenShareDataBase::class.java, "screen_share"
    ).addCallback(object : RoomDatabase.Callback() {
        override fun onCreate(db: SupportSQLiteDatabase) {
            super.onCreate(db)
            RLog.d("the screen_share database created.")
        }

        override fun onOpen(db: SupportSQLiteDatabase) {
            super.onOpen(db)
            RLog.d("the screen_share database opened.")
        }
    }).addMigrations().fallbackToDestructiveMigration().build()
}

/**
 * A null ssid becomes an empty string, and lastConnectData is set to now so getAll sorts this
 * receiver as the most recent.
 */
fun getReceiverFromConnectionInfo(info: ConnectionInfo, qrCode: String): BoardReceiver {
    return BoardReceiver(
        ssid = info.ssid ?: "",
        type = info.type.ordinal,
        version = info.version,
        qrCode = qrCode,
        password = info.password,
        apIp = info.apIp,
        ip = info.ip,
        port = info.port,
        lastConnectData = System.currentTimeMillis()
    )
}
