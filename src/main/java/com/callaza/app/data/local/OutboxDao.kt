/*
 * Treats the outbox table as a queue: enqueue replaces by localId, peekOldest reads the oldest row
 * without removing it, and remove drops it by localId.
 */
package com.callaza.app.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface OutboxDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun enqueue(msg: QueuedMessage)

    /** Oldest queued message first. */
    @Query("SELECT * FROM outbox ORDER BY createdAt ASC LIMIT 1")
    suspend fun peekOldest(): QueuedMessage?

    @Query("DELETE FROM outbox WHERE localId = :localId")
    suspend fun remove(localId: String)

    @Query("SELECT COUNT(*) FROM outbox")
    suspend fun count(): Int
}
