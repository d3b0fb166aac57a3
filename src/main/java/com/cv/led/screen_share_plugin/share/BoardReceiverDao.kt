/*
 * Room DAO for reading, upserting and removing saved receivers, implemented by Room from these
 * annotations.
 */
package com.cv.led.screen_share_plugin.share

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface BoardReceiverDao {
    /**
     * Most recently connected come first; SQLite sorts rows with null lastConnectData last in
     * descending order.
     */
    @Query("SELECT * FROM BoardReceiver order by lastConnectData desc")
    fun getAll(): List<BoardReceiver>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(vararg boardReceivers: BoardReceiver)

    @Query("select * from BoardReceiver where ssid = :ssid")
    fun findBySSid(ssid: String): BoardReceiver?

    @Query("delete from BoardReceiver where ssid = :ssid")
    fun deleteBySSid(ssid: String)

    @Delete
    fun delete(boardReceivers: BoardReceiver)
}
