package com.callaza.app.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A message waiting in the outbox to be sent.
 */
@Entity(tableName = "outbox")
data class QueuedMessage(
    @PrimaryKey val localId: String,
    val roomId: String,
    val body: String,
    val createdAt: Long,
)
