package com.callaza.app.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface RoomDao {

    /** Rooms ordered most-recent-first, observed as a Flow so the UI updates reactively. */
    @Query("SELECT * FROM rooms ORDER BY lastMessageAt DESC")
    fun observeRooms(): Flow<List<LocalRoom>>

    /**
     * REPLACE rewrites the whole row, so unreadCount becomes whatever the passed room carries, 0
     * by default.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertRoom(room: LocalRoom)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertRooms(rooms: List<LocalRoom>)

    /**
     * Null when the room is not cached.
     */
    @Query("SELECT name FROM rooms WHERE id = :roomId")
    suspend fun getRoomName(roomId: String): String?

    /** Mark a room as read. */
    @Query("UPDATE rooms SET unreadCount = 0 WHERE id = :roomId")
    suspend fun clearUnread(roomId: String)

    /** Total unread across all rooms. */
    @Query("SELECT COALESCE(SUM(unreadCount), 0) FROM rooms")
    suspend fun totalUnread(): Int

    /** Bump a room's unread count. */
    @Query("UPDATE rooms SET unreadCount = unreadCount + 1 WHERE id = :roomId")
    suspend fun bumpUnread(roomId: String)

    /**
     * Changes nothing if the room row does not exist yet, and leaves unreadCount untouched.
     */
    @Query("UPDATE rooms SET lastMessagePreview = :preview, lastMessageAt = :at WHERE id = :roomId")
    suspend fun updatePreview(roomId: String, preview: String, at: Long)
}
