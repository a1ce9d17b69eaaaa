/*
 * Room DAO for cached messages: reads a room's messages oldest-first as a Flow, writes single rows
 * with replace and server batches with ignore, and turns a pending row into its server row by
 * rewriting its primary key and clearing syncState.
 */
package com.callaza.app.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface MessageDao {

    /**
     * Ascending createdAt matches the (roomId, createdAt) index, and the Flow emits a fresh list
     * whenever the messages table changes.
     */
    @Query("SELECT * FROM messages WHERE roomId = :roomId ORDER BY createdAt ASC")
    fun observeMessages(roomId: String): Flow<List<LocalMessage>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertMessage(message: LocalMessage)

    /** Insert server rows, skipping ids that already exist so existing rows keep their
     *  sync state. */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertNewMessages(messages: List<LocalMessage>)

    /** Promote an optimistic (pending) row to its confirmed server identity. */
    @Query("UPDATE messages SET id = :serverId, syncState = NULL WHERE id = :localId")
    suspend fun markSent(localId: String, serverId: String)

    @Query("DELETE FROM messages WHERE id = :messageId")
    suspend fun deleteById(messageId: String)

    @Query("SELECT COUNT(*) FROM messages WHERE syncState = 'pending'")
    suspend fun queuedCount(): Int

    /**
     * Newest row in the room, or null if it has none.
     */
    @Query("SELECT * FROM messages WHERE roomId = :roomId ORDER BY createdAt DESC LIMIT 1")
    suspend fun latestInRoom(roomId: String): LocalMessage?

    @Query("SELECT id FROM messages WHERE roomId = :roomId")
    suspend fun idsForRoom(roomId: String): List<String>
}
