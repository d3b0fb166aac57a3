/*
 * Room entity storing one remembered receiver's connection details and its last connect time.
 */
package com.cv.led.screen_share_plugin.share

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The unique ssid index makes a REPLACE insert swap out any row with the same ssid.
 */
@Entity(
    tableName = "BoardReceiver",
    indices = [Index(value = ["ssid"], unique = true)],
)
data class BoardReceiver constructor(
    @PrimaryKey(autoGenerate = true)
    val _id: Long? = null,
    val ssid: String,
    val type: Int,
    val version: String,
    val qrCode: String,
    val password: String? = null,
    val apIp: String? = null,
    val ip: String? = null,
    val port: Int? = null,
    val lastConnectData: Long? = null
)
