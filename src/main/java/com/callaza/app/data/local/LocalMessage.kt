package com.callaza.app.data.local

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Cached message row.
 * [syncState] is null for confirmed messages and `"pending"` for ones optimistically shown
 * while still in the outbox.
 */
@Entity(
    tableName = "messages",
    indices = [Index(value = ["roomId", "createdAt"])],
)
/**
 * The (roomId, createdAt) index serves the per-room queries that filter by room and sort by
 * creation time.
 */
data class LocalMessage(
    @PrimaryKey val id: String,
    val roomId: String,
    val userId: String,
    val senderName: String,
    val body: String?,
    val type: String,
    val createdAt: Long,
    val syncState: String? = null,
    val attachmentUrl: String? = null,
    val attachmentMeta: String? = null,
)
